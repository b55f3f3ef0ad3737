/*
 * Hosts the debug menu: on a user build it finishes at once; otherwise it inflates the layout,
 * reserves the system bar margin on the root view and puts a DebugMenuFragment into content_frame.
 */
package com.velnenor.cinemapro.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.common.util.getActivityRootView
import com.velnenor.cinemapro.common.util.reserveSystemBarMargin
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils

/**
 * Activity of debug menu.
 * This activity does not allow running on user's build.
 */
class DebugMenuActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning right after finish keeps the layout and the fragment from being set up at all.
        if (DebugParameterUtils.isUserBuild()) {
            finish()
            return
        }

        setContentView(R.layout.activity_debug_menu)
        reserveSystemBarMargin(getActivityRootView())

        // On recreation the fragment manager restores the existing fragment, so replacing again
        // would add a second instance.
        if (savedInstanceState == null) {
            val fragment = DebugMenuFragment()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, null)
                .commit()
        }
    }
}
