/*
 * Provides a fragment shell for setting dialogs. onCreateView inflates a common frame, inserts the
 * subclass's custom view, title and set-button label, and hooks up touch, tab-key and activity key
 * handling. Every close path, including OK, back, tab, a touch release on the container and
 * onPause, goes through closeDialog. closeDialog runs the onCloseDialog hook and then removes the
 * fragment. A touch-exploration listener that refocuses the title is registered while resumed, and
 * it is dropped while any other BaseDialog is attached through the same fragment manager. A
 * counter fed by lifecycle callbacks tracks those dialogs.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.KeyEventNotifier;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.util.AccessibilityUtil;

import kotlin.Unit;

/**
 * The base class of a setting dialog.
 */
public class BaseDialog extends Fragment {

    /**
     * The tag to identify this dialog.
     */
    public static final String TAG_SETTING_DIALOG = "setting_dialog";

    /**
     * Taken from the host activity in onCreateView when it implements the interface; otherwise it
     * stays null.
     */
    protected Messageable mMessageable;
    protected CameraAccessor mCameraAccessor;


    private KeyEventNotifier mKeyEventNotifier;

    /**
     * Count of BaseDialog fragments attached through this fragment manager since onCreateView
     * registered the callbacks, minus those detached since then.
     */
    private int mOpeningDialogNum = 0;

    protected static final int REQUEST_ID = 101;

    /**
     * Receives this fragment in onCreateView and is cleared in onDestroyView.
     */
    private final KeyEventListenerImpl mKeyEventListener = new KeyEventListenerImpl();

    private final AccessibilityManager.TouchExplorationStateChangeListener mTouchExplorationStateChangeListener =
            new AccessibilityManager.TouchExplorationStateChangeListener() {
                @Override
                public void onTouchExplorationStateChanged(boolean enabled) {

                    // When touch exploration turns on, watchFocused is given a callback that makes
                    // the initial focus view, the title by default, send a focused accessibility
                    // event.
                    if (enabled) {
                        // when AccessibilityService is enabled, set focus to dialog top title.
                        View viewRoot = getView().getRootView();
                        View focusTitleTop = getInitialFocusView();
                        if (viewRoot != null && focusTitleTop != null) {
                            AccessibilityUtil.INSTANCE.watchFocused(viewRoot.getRootView(), () -> {
                                focusTitleTop.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                return Unit.INSTANCE;
                            });
                        }

                    }
                }
            };

    /**
     * Attaching another BaseDialog, such as one added with showDialog, unregisters this dialog's
     * touch-exploration listener. It is re-registered only when the count falls back to zero.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {

                @Override
                public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                    super.onFragmentAttached(fm, f, context);

                    if (f instanceof BaseDialog) {
                        mOpeningDialogNum++;
                        AccessibilityUtil.INSTANCE.unregister(mTouchExplorationStateChangeListener);
                    }
                }

                @Override
                public void onFragmentDetached(FragmentManager fm, Fragment f) {
                    super.onFragmentDetached(fm, f);

                    if (f instanceof BaseDialog) {
                        mOpeningDialogNum--;
                        if (mOpeningDialogNum == 0) {
                            AccessibilityUtil.INSTANCE.register(mTouchExplorationStateChangeListener);
                        }
                    }
                }
            };


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The superclass result is discarded; the returned view is the one inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity cinemaActivity = getActivity();
        if (cinemaActivity instanceof CameraAccessor) {
            mCameraAccessor = (CameraAccessor) cinemaActivity;
        }
        if (cinemaActivity instanceof Messageable) {
            mMessageable = (Messageable) cinemaActivity;
        }

        if (cinemaActivity instanceof KeyEventNotifier) {
            mKeyEventNotifier = (KeyEventNotifier) cinemaActivity;
            // The holder must point at this fragment before registration, because onKeyEvent
            // dereferences it.
            mKeyEventListener.setFragment(this);
            mKeyEventNotifier.registerKeyEventListener(mKeyEventListener);
        }

        // Registered non-recursively, so only direct fragments of this manager are counted;
        // onDestroyView removes the callbacks.
        if (getFragmentManager() != null) {
            getFragmentManager()
                    .registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);
        }

        View dialog = inflater.inflate(R.layout.dialog_setting_base, container, false);

        FrameLayout customContent = dialog.findViewById(R.id.custom_content);
        View customView = getCustomView(inflater, container);
        if (customView != null) {
            customContent.addView(customView);
        }

        int titleId = getTitleId();
        // A NO_ID title keeps whatever text the layout already has; the same rule applies to the
        // button label below.
        if (titleId != View.NO_ID) {
            TextView titleText = dialog.findViewById(R.id.top_title);
            titleText.setText(titleId);
        }

        TextView okButton = dialog.findViewById(R.id.ok_button);
        final int setButtonTxtId = getPositiveButtonId();
        if (setButtonTxtId != View.NO_ID) {
            okButton.setText(setButtonTxtId);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOk();
            }
        });

        // Each touch reaching this container is consumed, and its release closes the dialog.
        dialog.findViewById(R.id.entire_setting_dialog).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    closeDialog();
                }
                // consume this event, not process click on dialog background.
                return true;
            }
        });

        // The root must be focusable to receive key events through this listener; releasing tab is
        // treated like back.
        dialog.setFocusable(true);
        dialog.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_UP) {
                    return onClickBack();
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a started activity returns, focus goes back to the title.
        requestFocus();
    }


    @Override
    public void onResume() {
        super.onResume();
        requestFocus();
        // Registered only while resumed; onPause unregisters it.
        AccessibilityUtil.INSTANCE.register(mTouchExplorationStateChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always closes the dialog, running onCloseDialog first.
        closeDialog();
        AccessibilityUtil.INSTANCE.unregister(mTouchExplorationStateChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the holder's reference to this fragment before the holder is unregistered from
        // the activity.
        mKeyEventListener.setFragment(null);
        if (mKeyEventNotifier != null) {
            mKeyEventNotifier.unregisterKeyEventListener(mKeyEventListener);
        }


        if (getFragmentManager() != null) {
            getFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
        }
    }


    public boolean isRecordingEnabled() {
        // Delegates to isEnabled, which reads the container's enabled flag.
        return isEnabled();
    }

    protected void requestFocus() {

        View dialog = getView();
        if (dialog == null) {
            return;
        }

        View topTitle = dialog.findViewById(R.id.top_title);
        // Making the title focusable in touch mode lets requestFocus succeed even when the device
        // is in touch mode.
        topTitle.setFocusableInTouchMode(true);
        topTitle.requestFocus();
    }

    /**
     * Handles the received key events to this dialog.
     *
     * @param code  translated {@code KeyCode}
     * @param event {@code KeyEvent}
     * @return {@code true} if the event is handled in this dialog,
     * {@code false} otherwise.
     */
    protected boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
        // Only the release of the translated BACK key is handled; everything else is left to other
        // listeners.
        if (code == KeyEventTranslator.TranslatedKeyCode.BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return onClickBack();
        }
        return false;
    }

    /**
     * Returns the resource ID of the title string.
     *
     * @return the resource ID of the title string
     */
    protected int getTitleId() {
        return View.NO_ID;
    }

    protected int getPositiveButtonId() {
        // Default label for the set button; returning NO_ID instead keeps the layout's text.
        return R.string.cinema_rec_2nd_button_set_txt;
    }

    /**
     * The listener called when the "OK" button is pressed.
     */
    protected void onClickOk() {
        closeDialog();
    }

    protected boolean onClickBack() {
        closeDialog();

        return true;
    }

    /**
     * Get the customized view in which implementation classes create original UI.
     *
     * @param inflater  the layout inflater
     * @param container the container view
     * @return the view if customized view exists, otherwise {@code null}
     */
    protected View getCustomView(final LayoutInflater inflater, final ViewGroup container) {
        return null;
    }

    /**
     * Adds the child dialog into the entire_setting_dialog container with this dialog as its
     * target, so results come back tagged with requestId. Nothing happens without a fragment
     * manager.
     */
    protected void showDialog(Fragment dialog, String tagDialog, int requestId) {

        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }


        dialog.setTargetFragment(this, requestId);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.entire_setting_dialog, dialog, tagDialog);
        transaction.commit();
    }

    /**
     * Returns the view to which the focus is initially set.
     *
     * @return the view to which the focus is initially set.
     */
    protected View getInitialFocusView() {
        View dialog = getView();
        if (dialog == null) {
            return null;
        }
        return (TextView) dialog.findViewById(R.id.top_title);
    }

    private void closeDialog() {
        // The hook runs before removal, while the view and state still exist; it runs even when no
        // manager is available to remove the fragment.
        onCloseDialog();

        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        manager.beginTransaction().remove(this).commit();
    }

    /**
     * A method called when this dialog is being closed.
     */
    protected void onCloseDialog() {
    }

    /**
     * Enables/disables all operations in this dialog.
     *
     * @param isEnabled {@code true} to enable all operations, {@code false} to
     *                  disable them
     */
    protected void changeEnabled(boolean isEnabled) {
        // Only the container's enabled flag changes; isEnabled reads the same flag back.
        View dialog = getView();
        if (dialog != null) {
            dialog.findViewById(R.id.entire_setting_dialog).setEnabled(isEnabled);
        }
    }

    /**
     * Returns whether all operations in this dialog are enabled or not.
     *
     * @return {@code true} if operations are enabled, {@code false} if not
     */
    public boolean isEnabled() {
        View dialog = getView();
        if (dialog == null) {
            // Without a view the dialog reports itself as enabled.
            return true;
        }
        return dialog.findViewById(R.id.entire_setting_dialog).isEnabled();
    }

    /**
     * Static, so the activity's listener list holds only this holder, which is pointed at a
     * fragment through setFragment.
     */
    private static class KeyEventListenerImpl implements KeyEventNotifier.KeyEventListener {
        private BaseDialog mFragment;

        void setFragment(final BaseDialog fragment) {
            mFragment = fragment;
        }

        @Override
        public boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
            // Forwards to the current fragment; it requires setFragment to have supplied a
            // non-null fragment.
            return mFragment.onKeyEvent(code, event);
        }

    }
}
