/*
 * Opens DebugMenuActivity on a userdebug build, finds the spirit-level switch in the fragment held
 * in content_frame, and clicks it. It then clicks the action bar reset item, and checks the switch
 * state against DebugParameterUtils after each step. Resolving the action through the package
 * manager first also checks that the manifest routes it to DebugMenuActivity.
 */
package com.velnenor.cinemapro.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.preference.SwitchPreference;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The debug menu, opened by its intent on a debug build: a switch turned on there is what
 * DebugParameterUtils reads, and the reset action turns it off again.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    private static final String KEY = "KEY_DEBUG_SHOW_SPIRIT_LEVEL_IN_DEGREES";

    @Test
    public void switchIsReadByDebugParameterUtils() {
        // The build type is set before the intent is resolved and the activity started, so both
        // see a debug build.
        ShadowBuild.setType("userdebug");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.velnenor.cinemapro.intent.action.DEBUG_MENU");
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(resolved);
        assertEquals(DebugMenuActivity.class.getName(), resolved.activityInfo.name);
        // Gives the intent the resolved class as its explicit component before the activity is
        // built with it.
        intent.setClassName(app, resolved.activityInfo.name);

        DebugMenuActivity activity =
                Robolectric.buildActivity(DebugMenuActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // The reset action lives in the action bar.
        assertNotNull(activity.getActionBar());
        DebugMenuFragment fragment = (DebugMenuFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The switch is found by KEY. It starts unchecked, and the value DebugParameterUtils reads
        // starts off too.
        SwitchPreference preference = fragment.findPreference(KEY);
        assertFalse(preference.isChecked());
        assertFalse(DebugParameterUtils.INSTANCE.isShowSpiritLevelInDegrees(activity));

        preference.performClick();

        assertTrue(preference.isChecked());
        assertTrue(DebugParameterUtils.INSTANCE.isShowSpiritLevelInDegrees(activity));

        // Robolectric's activity shadow sends the reset as a click on the action bar item. After
        // it, both the switch and the value read through DebugParameterUtils are off again.
        shadowOf(activity).clickMenuItem(R.id.debug_fragment_actionbar_reset);

        assertFalse(preference.isChecked());
        assertFalse(DebugParameterUtils.INSTANCE.isShowSpiritLevelInDegrees(activity));
    }
}
