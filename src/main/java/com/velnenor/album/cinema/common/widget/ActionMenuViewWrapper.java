/*
 * Centers an ActionMenuView in a horizontal LinearLayout by placing it between two Space views of
 * weight 1 each, so any leftover width is shared by the spaces and, once relayout has run, by the
 * menu. relayout must be called after menu items change visibility so the menu's weight follows
 * the visible item count.
 */
package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.ActionMenuView;

/**
 * ActionMenuViewWrapper restricts ActionButton position as center in Toolbar width.
 */
public class ActionMenuViewWrapper extends LinearLayout {

    private ActionMenuView mActionMenuView;
    /**
     * Kept so relayout can change the weight on the same params object the menu view was added
     * with, which requestLayout then applies.
     */
    private LayoutParams mActionMenuViewLayoutParams;

    public ActionMenuViewWrapper(Context context) {
        this(context, null);
    }

    public ActionMenuViewWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionMenuViewWrapper(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mActionMenuView = new ActionMenuView(getContext());
        // Copies the wrapper's minimum height as it is at construction; later changes to it are
        // not passed on.
        mActionMenuView.setMinimumHeight(getMinimumHeight());
        mActionMenuViewLayoutParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        // set sub views
        addView(new Space(getContext()), new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1));
        addView(mActionMenuView, mActionMenuViewLayoutParams);
        addView(new Space(getContext()), new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1));
    }

    public ActionMenuView getActionMenuView() {
        return mActionMenuView;
    }

    public void relayout() {
        Menu menu = mActionMenuView.getMenu();
        // The weight becomes the number of visible items. With 3 visible, each space gets 1/5 of
        // the leftover width and the menu 3/5. With none, the menu keeps its wrapped width in the
        // exact middle.
        mActionMenuViewLayoutParams.weight = 0;
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            if (menu.getItem(i).isVisible()) {
                mActionMenuViewLayoutParams.weight += 1;
            }
        }
        requestLayout();
    }
}
