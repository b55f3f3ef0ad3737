/*
 * Decides at launch whether to hand off to the CTA consent screen or to run the first-boot flow.
 * The first-boot flow plays a splash screen, but only while KEY_REQUEST_TUTORIAL is still false,
 * and then shows a setup-wizard tutorial. When the tutorial closes, the activity may ask for the
 * notification permission; either way it ends in setupCompleted, which stores KEY_REQUEST_TUTORIAL
 * as true and starts CinemaProActivity with EXTRA_FIRST_BOOT. The splash-finish callback and the
 * window-attach listener share mIsFinishedPlaybackSplash so that the tutorial opens once both
 * steps have happened, whichever comes last.
 */
package com.velnenor.cinemapro;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sonyericsson.cameracommon.utility.CommonUtility;
import com.sonyericsson.cameracommon.utility.PermissionsUtil;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.view.LayoutDependencyResolver;
import com.velnenor.cinemapro.view.tutorial.TutorialController;
import com.velnenor.cinemapro.view.tutorial.TutorialType;
import com.velnenor.cinemapro.view.widget.SplashScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * A activity that select and execute based on the first boot or not depend on the status of each setting.
 */
public class CinemaProFirstBootActivity extends AppCompatActivity {

    /** The constant of the intent key that indicates the first boot or not. */
    public static final String EXTRA_FIRST_BOOT = "extra_first_boot";

    /**
     * Used only to match this request's result in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION = 256;

    /**
     * The same one-element array is passed to the grant check and to the request.
     */
    private static final String[] NOTIFICATION_PERMISSION = {
            Manifest.permission.POST_NOTIFICATIONS};

    /** The root view. */
    private ViewGroup mRootView = null;
    /** The class controlling the tutorial display. */
    private TutorialController mTutorial = null;
    /** The view of splash screen. */
    private SplashScreen mSplashScreen = null;
    /** The flag to judge to finished a playback of splash screen. */
    private boolean mIsFinishedPlaybackSplash = false;

    /** The listener to listen tutorial button click. */
    private final TutorialController.OnClickButtonListener mOnClickTutorialButtonListener =
            new TutorialController.OnClickButtonListener() {
                // The pages argument is not read; closing always ends the wizard.
                @Override
                public void onClose(List<TutorialType> pages) {
                    mTutorial.close();

                    // show runtime permission dialogs if not granted yet
                    if (!PermissionsUtil.arePermissionsGranted(CinemaProFirstBootActivity.this, NOTIFICATION_PERMISSION)
                            && (!CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_TUTORIAL))) {
                        // The answer arrives in onRequestPermissionsResult, which completes setup
                        // whether the permission was granted or denied.
                        requestPermissions(NOTIFICATION_PERMISSION, REQUEST_CODE_FOR_PERMISSION);
                    } else {
                        // Reached when the permission is already granted or the tutorial flag is
                        // already set, so no dialog is shown.
                        setupCompleted();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CamLog.DEBUG) {
            CamLog.d("onCreate() E");
        }
        super.onCreate(savedInstanceState);

        // Redirects only when the tutorial was never requested, the CTA step was never done and
        // the CTA package is present. CtaDataConsentActivity sets KEY_REQUEST_CTA_PERMISSION and
        // relaunches this activity, so on that return the redirect is skipped.
        if ((!CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_TUTORIAL))
                && (!CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_CTA_PERMISSION))
                && (CommonUtility.isCtaPackageInstalled(this))) {
            Intent intent = new Intent(this, CtaDataConsentActivity.class);
            startActivity(intent);
            finish();
            // Returning here skips all view setup, so mRootView and mTutorial stay null.
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_cinema_pro_first_boot);
        mRootView = (ViewGroup) findViewById(R.id.setup_wizard_root_view);
        // The cast requires the root's layout params to be margin params. Only the right margin is
        // replaced, by the navigation bar margin; the other three are kept.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRootView.getLayoutParams();
        int navHeight = LayoutDependencyResolver.getNavigationBarMargin(this);
        params.setMargins(params.leftMargin, params.topMargin, navHeight, params.bottomMargin);
        mRootView.setLayoutParams(params);

        // Setup SetupWizard
        mTutorial = new TutorialController(mRootView);
        // Set before any openTutorial call so that closing the wizard always reaches onClose.
        mTutorial.setOnClickTutorialButtonListener(mOnClickTutorialButtonListener);

        // The splash runs only on a true first pass. Once the tutorial flag is set, the wizard
        // opens at once.
        if (!CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_TUTORIAL)) {
            // Setup SplashScreen
            mSplashScreen = (SplashScreen) findViewById(R.id.splash_screen);
            mSplashScreen.setOnFinishListener(new SplashScreen.OnFinishListener() {
                @Override
                public void onFinish() {
                    // The tutorial is opened only on an attached root. If the splash ends before
                    // attachment, the flag defers the open to onWindowAttached.
                    if ((mRootView != null) && mRootView.isAttachedToWindow()) {
                        openTutorial();
                    } else {
                        mIsFinishedPlaybackSplash = true;
                    }
                }
            });
            mSplashScreen.show(true);

            mRootView.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    if (CamLog.DEBUG) {
                        CamLog.d("onWindowAttached() E");
                    }

                    // Opens the deferred tutorial when the splash already finished while the root
                    // was detached.
                    if (mIsFinishedPlaybackSplash) {
                        openTutorial();
                    }

                    if (CamLog.DEBUG) {
                        CamLog.d("onWindowAttached() X");
                    }
                }

                @Override
                public void onWindowDetached() {
                    if (CamLog.DEBUG) {
                        CamLog.d("onWindowDetached() E");
                    }

                    if (CamLog.DEBUG) {
                        CamLog.d("onWindowDetached() X");
                    }
                }
            });

        } else {
            openTutorial();
        }
        if (CamLog.DEBUG) {
            CamLog.d("onCreate() X");
        }
    }

    @Override
    protected void onResume() {
        if (CamLog.DEBUG) {
            CamLog.d("onResume() E");
        }
        // Runs on every resume so the status bar stays hidden after returning. The controller can
        // be null when the decor view has no window yet.
        WindowInsetsController windowInsetsController = getWindow().getDecorView().getWindowInsetsController();
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsets.Type.statusBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // The splash is paused and resumed with the activity, but only while it is showing.
        if ((mSplashScreen != null) && mSplashScreen.isShowing()) {
            mSplashScreen.resume();
        }

        super.onResume();
        if (CamLog.DEBUG) {
            CamLog.d("onResume() X");
        }
    }

    @Override
    protected void onPause() {
        if (CamLog.DEBUG) {
            CamLog.d("onPause() E");
        }
        if ((mSplashScreen != null) && mSplashScreen.isShowing()) {
            mSplashScreen.pause();
        }
        super.onPause();
        if (CamLog.DEBUG) {
            CamLog.d("onPause() X");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any grant result leads to completion, so a denial does not block setup.
        if (requestCode == REQUEST_CODE_FOR_PERMISSION) {
            setupCompleted();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps the wizard back a page. Default handling, which can close the activity,
        // runs only when there is no previous page.
        if (mTutorial.backToPreviousPage()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // The camera key is consumed on both down and up so that it triggers nothing during setup.
        if (keycode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyUp(keycode, event);
    }

    private void setupCompleted() {
        // Persisting true makes later launches skip the splash, the CTA redirect and the
        // permission request.
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_REQUEST_TUTORIAL, true);
        CinemaSettings.getInstance().apply();
        Intent intent = new Intent(this, CinemaProActivity.class);
        intent.putExtra(EXTRA_FIRST_BOOT, true);
        startActivity(intent);
        // Guards against finishing an activity that is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    private void openTutorial() {
        if (mTutorial != null) {
            // Opens a single-page wizard holding only CINEMA_WIZARD.
            List<TutorialType> tutorialTypeList = new ArrayList<TutorialType>();
            tutorialTypeList.add(TutorialType.CINEMA_WIZARD);
            mTutorial.open(new TutorialController.OpenType(tutorialTypeList, true), null);
        }
    }
}
