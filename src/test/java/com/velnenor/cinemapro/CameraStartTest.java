/*
 * Starts the camera from a launcher intent on an ActivityStack and follows the first run. The path
 * goes through the first-boot wizard and the storage access screen; on a phone with the consent
 * package installed, the consent and privacy-policy dialogs come first. The stack's fields are set
 * before start to decide how permission prompts and the folder picker are answered. Tests then
 * check where the user ends up: the preview ready with default values shown, the consent settings
 * and a count of launch events in the log, or no activities left when permissions are denied.
 */
package com.velnenor.cinemapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity;
import com.velnenor.cinemapro.controller.StateMachine;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Issue 4: the camera's start from the launcher, as a new user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class CameraStartTest {

    /**
     * A new stack for each test, since JUnit makes one instance per test method.
     */
    private final ActivityStack mPhone = new ActivityStack();

    @Test
    public void firstRunGoesThroughTheWizardAndThePromptsToThePreview() {
        // These are set before start so that the prompts met during the first run get these
        // answers.
        mPhone.permissions = ActivityStack.Answer.ALLOW;
        mPhone.folderPicker = ActivityStack.Answer.ALLOW;

        assertTrue(mPhone.start(mPhone.launcherIntent()) instanceof CinemaProFirstBootActivity);
        assertTrue(mPhone.finishWizard());
        assertTrue(mPhone.top() instanceof StorageAccessPermissionActivity);
        // The positive button on the storage access screen leaves the camera as the top activity,
        // cast below.
        assertTrue(mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE));

        CinemaProActivity camera = (CinemaProActivity) mPhone.top();
        // The camera counts as ready only when the state machine reports video ready and the
        // preview is ready; both are polled until true.
        mPhone.waitFor(() -> camera.mStateMachine.getCurrentCaptureState()
                == StateMachine.CaptureState.STATE_VIDEO_READY
                && camera.mStateMachine.isPreviewStateReady());
        assertEquals(PackageManager.PERMISSION_GRANTED,
                camera.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
        // After a first run the tutorial request is set, 4K is the resolution shown, and the
        // remaining memory is filled in.
        assertTrue(CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_TUTORIAL));
        assertEquals("4K", text(camera, R.id.resolution_value));
        assertEquals("80%", text(camera, R.id.batt_value));
        assertFalse(text(camera, R.id.remaining_memory_value).isEmpty());
        assertTrue(camera.findViewById(R.id.button_video_rec).isShown());
    }

    @Test
    public void acceptedConsentLeavesUsageDataOn() {
        assertEquals(1, launchesCountedAfterConsent(DialogInterface.BUTTON_POSITIVE));
        assertTrue(CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY));
    }

    @Test
    public void declinedConsentTurnsUsageDataOff() {
        // Declining leaves the launch uncounted: 0 log events, against 1 when the policy is
        // accepted.
        assertEquals(0, launchesCountedAfterConsent(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY));
    }

    @Test
    public void deniedPermissionsCloseTheCamera() {
        mPhone.permissions = ActivityStack.Answer.DENY;

        mPhone.start(mPhone.launcherIntent());
        assertTrue(mPhone.finishWizard());

        // With permissions denied after the wizard, no activity remains on the stack and CAMERA
        // stays denied for the app.
        assertTrue(mPhone.activities().isEmpty());
        assertEquals(PackageManager.PERMISSION_DENIED,
                mPhone.app.checkSelfPermission(Manifest.permission.CAMERA));
    }

    /**
     * On a phone with the consent package, the user answers the privacy policy with the button,
     * then goes on to the camera.
     *
     * @return the launches of the camera counted in usage data
     */
    private int launchesCountedAfterConsent(int privacyPolicyAnswer) {
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        // Installing a package with this name through Robolectric's package manager shadow makes
        // the launch open the consent screen first, as asserted below.
        shadowOf(mPhone.app.getPackageManager()).installPackage(cta);
        mPhone.permissions = ActivityStack.Answer.ALLOW;
        mPhone.folderPicker = ActivityStack.Answer.ALLOW;

        assertTrue(mPhone.start(mPhone.launcherIntent()) instanceof CtaDataConsentActivity);
        // The first positive tap answers the consent dialog; the second tap is the answer under
        // test, and either way the consent permission request flag ends up set.
        assertTrue(mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(mPhone.tapDialogButton(privacyPolicyAnswer));
        assertTrue(CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_REQUEST_CTA_PERMISSION));
        assertTrue(mPhone.top() instanceof CinemaProFirstBootActivity);

        assertTrue(mPhone.finishWizard());
        // The wizard and then the storage access screen's positive button lead to the camera, as
        // in the first-run test.
        assertTrue(mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(mPhone.top() instanceof CinemaProActivity);
        int launches = 0;
        // Counts log lines tagged Idd whose message matches this text exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
            if (item.msg.equals("addEvent: CinemaProLaunched")) {
                launches++;
            }
        }
        return launches;
    }

    private static String text(CinemaProActivity camera, int id) {
        // The id must name a TextView, or the cast throws ClassCastException and fails the test.
        return ((TextView) camera.findViewById(id)).getText().toString();
    }
}
