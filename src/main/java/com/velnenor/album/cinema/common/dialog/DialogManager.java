package com.velnenor.album.cinema.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnenor.album.cinema.common.util.TaskHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A manager to show dialogs.
 */
public class DialogManager {

    private final DialogManagerFragment mManager;

    private DialogManager(DialogManagerFragment manager) {
        mManager = manager;
    }

    /**
     * Returns a manager using a fragment manager.
     * @param fm The fragment manager.
     * @return The instance of the manager.
     */
    public static DialogManager from(FragmentManager fm) {
        // The fragment is looked up by its class-name tag, so every manager made from the same
        // fragment manager shares one DialogManagerFragment, with its queued requests and its
        // listener.
        DialogManagerFragment fragment =
                (DialogManagerFragment) fm.findFragmentByTag(DialogManagerFragment.class.getName());
        if (fragment == null) {
            fragment = new DialogManagerFragment();
            fm.beginTransaction().add(fragment, DialogManagerFragment.class.getName()).commit();
            // Runs the add at once, so a from() call right after this one finds the fragment
            // instead of adding a second one.
            fm.executePendingTransactions();
        }
        return new DialogManager(fragment);
    }

    /**
     * Dismisses a dialog shown by this manager.
     * @param tag The id to find the dialog.
     */
    public void dismissDialog(String tag) {
        mManager.dismissDialog(tag);
    }

    /**
     * Dismisses all dialogs shown by this manager.
     */
    public void dismissAllDialogs() {
        mManager.dismissAllDialogs();
    }

    /**
     * Dismisses transient dialogs shown by this manager.
     */
    public void dismissTransientDialog() {
        mManager.dismissTransientDialog();
    }

    /**
     * Shows a dialog.
     * @param dialog The dialog to show.
     * @param tag The id to find the dialog.
     */
    public void showDialogForResult(DialogFragment dialog, String tag) {
        mManager.showDialog(dialog, tag, false, true);
    }

    /**
     * Shows a dialog.
     * @param dialog The dialog to show.
     * @param tag The id to find the dialog.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        mManager.showDialog(dialog, tag, false, false);
    }

    /**
     * Shows a transient dialog.
     * @param dialog The dialog to show.
     * @param tag The id to find the dialog.
     */
    public void showTransientDialogForResult(DialogFragment dialog, String tag) {
        mManager.showDialog(dialog, tag, true, true);
    }

    /**
     * Shows a transient dialog.
     * @param dialog The dialog to show.
     * @param tag The id to find the dialog.
     */
    public void showTransientDialog(DialogFragment dialog, String tag) {
        mManager.showDialog(dialog, tag, true, false);
    }

    /**
     * Tries to find a dialog with the specified tag.
     * @param tag The tag of the dialog to find.
     * @param <T> The type of the dialog.
     * @return The dialog if found or {@code null} otherwise.
     */
    @SuppressWarnings("TypeParameterUnusedInFormals")
    public <T extends DialogFragment> T findDialog(String tag) {
        return mManager.findDialog(tag);
    }

    /**
     * Sets a listener to catch events from dialogs.
     * @param listener The listener.
     */
    public void setOnDialogResultListener(OnDialogResultListener listener) {
        mManager.setListener(listener);
    }

    /**
     * Returns whether a dialog is showing.
     * @param tag The id to find the dialog.
     * @return True if the dialog is showing, false otherwise.
     */
    public boolean isShowing(String tag) {
        return mManager.isShowing(tag);
    }

    /**
     * Implementation of a dialog manager.
     */
    public static final class DialogManagerFragment extends Fragment {

        /**
         * Holds show and dismiss requests made while the fragment is not resumed, to be replayed
         * in order by onResume.
         */
        private final TaskHolder mTaskHolder = new TaskHolder();

        private OnDialogResultListener mListener;

        @Override
        public void onResume() {
            super.onResume();
            // Queued requests run only after resume, when fragment transactions can be committed
            // again.
            mTaskHolder.executeAll();
        }

        /**
         * Each public request goes through runOnTime, so it either runs now or waits for the next
         * onResume.
         */
        private void dismissDialog(final String tag) {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissDialogImpl(tag);
                }
            });
        }

        private void dismissDialogImpl(String tag) {
            // An IllegalStateException drops the request; it is not queued again.
            try {
                DialogFragment dialog = findDialog(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (IllegalStateException e) {
                // silently ignore
            }
        }

        private void showDialog(
                final DialogFragment dialog, final String tag, final boolean isVolatile,
                final boolean forResult) {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    showDialogImpl(dialog, tag, isVolatile, forResult);
                }
            });
        }

        private void showDialogImpl(
                DialogFragment dialog, String tag, boolean isVolatile, boolean forResult) {
            // A transient dialog replaces every other transient dialog; a normal dialog replaces
            // only an earlier dialog with the same tag.
            if (isVolatile) {
                dismissTransientDialog();
            } else {
                dismissDialogImpl(tag);
            }
            try {
                // Flushes pending transactions, such as the dismiss above, so the loop below sees
                // the current set of dialogs.
                getChildFragmentManager().executePendingTransactions();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // Non-transient dialogs are removed in the same back-stack entry that adds the new
                // dialog, so popping that entry brings them back; transient dialogs are left
                // alone.
                for (DialogFragment f : getDialogFragments()) {
                    if (!isTransient(f)) {
                        ft.remove(f);
                    }
                }
                ft.addToBackStack(null);

                // Only a BaseDialogFragment can be marked transient or for-result; any other
                // dialog is shown but never gets those flags or the listener.
                if (isVolatile && dialog instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) dialog).markTransient();
                }
                if (forResult && dialog instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) dialog).markForResult();
                    ((BaseDialogFragment) dialog).setListener(mListener);
                }

                // show commits ft, so the removals, the back-stack entry and the new dialog are
                // applied as one transaction.
                dialog.show(ft, tag);
            } catch (IllegalStateException e) {
                // silently ignore
            }
        }

        private void dismissAllDialogs() {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissAllDialogsImpl(false);
                }
            });
        }

        private void dismissTransientDialog() {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissAllDialogsImpl(true);
                }
            });
        }

        private void dismissAllDialogsImpl(boolean transientOnly) {
            try {
                for (DialogFragment f : getDialogFragments()) {
                    // With true, only transient dialogs are dismissed; with false, every dialog
                    // is dismissed.
                    if (!transientOnly || isTransient(f)) {
                        f.dismiss();
                    }
                }
            } catch (IllegalStateException e) {
                // silently ignore
            }
        }

        @SuppressWarnings("TypeParameterUnusedInFormals")
        private <T extends DialogFragment> T findDialog(String tag) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                // A DialogFragment whose getShowsDialog is false is treated as not found.
                if (dialogFragment.getShowsDialog()) {
                    return (T) dialogFragment;
                }
            }
            return null;
        }

        private boolean isShowing(String tag) {
            DialogFragment dialogFragment = findDialog(tag);
            // Returns false while the request is still queued or the Dialog is not yet created or
            // visible.
            return dialogFragment != null
                    && dialogFragment.getDialog() != null
                    && dialogFragment.getDialog().isShowing();
        }

        private boolean isTransient(DialogFragment fragment) {
            return fragment instanceof BaseDialogFragment
                    && ((BaseDialogFragment) fragment).isTransient();
        }

        /**
         * The listener is stored for later for-result dialogs and also set on for-result dialogs
         * already present.
         */
        private void setListener(OnDialogResultListener listener) {
            mListener = listener;
            for (DialogFragment f : getDialogFragments()) {
                if (f instanceof BaseDialogFragment && ((BaseDialogFragment) f).isForResult()) {
                    ((BaseDialogFragment) f).setListener(listener);
                }
            }
        }

        private List<DialogFragment> getDialogFragments() {
            List<DialogFragment> result = new ArrayList<>();
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments == null) {
                return result;
            }
            for (Fragment f : fragments) {
                if (!(f instanceof DialogFragment)) {
                    continue;
                }
                DialogFragment df = (DialogFragment) f;
                if (df.getShowsDialog()) {
                    result.add(df);
                }
            }
            return result;
        }

        /**
         * Callers cannot tell whether the request ran now or was deferred to onResume.
         */
        private void runOnTime(Runnable runnable) {
            if (isResumed()) {
                runnable.run();
            } else {
                mTaskHolder.add(runnable);
            }
        }
    }

}
