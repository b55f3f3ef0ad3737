/*
 * Static shortcuts that return a new builder for the alert or single-choice dialog fragment; the
 * private constructor prevents instantiation.
 */
package com.velnenor.album.cinema.common.dialog;

import android.content.Context;

public class DialogFragments {

    private DialogFragments() {}

    public static AlertDialogFragment.Builder alert(Context context) {
        return new AlertDialogFragment.Builder(context);
    }

    public static SingleChoiceDialogFragment.Builder singleChoice(Context context) {
        return new SingleChoiceDialogFragment.Builder(context);
    }
}
