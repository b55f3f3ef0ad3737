package com.velnenor.album.cinema.common.widget;

import android.util.SparseIntArray;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ItemChoiceHelper provides choice mode(none, single or multiple).
 */
public class ItemChoiceHelper {
    public static final int INVALID_POSITION = -1;

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    @IntDef({CHOICE_MODE_NONE, CHOICE_MODE_SINGLE, CHOICE_MODE_MULTIPLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChoiceMode {}

    private int mChoiceMode = CHOICE_MODE_NONE;
    private SparseIntArray mCheckStates = new SparseIntArray();
    private RecyclerView.Adapter mAdapter;

    private final Set<Integer> mExcludeItemViewTypeSet = new HashSet<>();

    /**
     * Attach RecyclerView.Adapter for change item position.
     *
     * @param adapter {@link RecyclerView.Adapter}
     */
    public void attachToAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Detach RecyclerView.Adapter.
     */
    public void detachFromAdapter() {
        mAdapter = null;
    }

    /**
     * Set choice mode.
     *
     * @param choiceMode choice mode
     * @see #CHOICE_MODE_NONE
     * @see #CHOICE_MODE_SINGLE
     * @see #CHOICE_MODE_MULTIPLE
     */
    public void setChoiceMode(@ChoiceMode int choiceMode) {
        setChoiceMode(choiceMode, mCheckStates);
    }

    /**
     * Set choice mode and checked states.
     *
     * @param choiceMode choice mode
     * @param checkStates checked states
     * @see #CHOICE_MODE_NONE
     * @see #CHOICE_MODE_SINGLE
     * @see #CHOICE_MODE_MULTIPLE
     */
    public void setChoiceMode(@ChoiceMode int choiceMode, SparseIntArray checkStates) {
        if (choiceMode == mChoiceMode) {
            return;
        }
        mChoiceMode = choiceMode;
        mCheckStates = checkStates;

        // Fix check states
        if (choiceMode == CHOICE_MODE_NONE && mCheckStates.size() > 0) {
            // If checked items exist, clear them
            clearChoices();
        } else if (choiceMode == CHOICE_MODE_SINGLE && mCheckStates.size() > 1) {
            // If two or more checked items, clear them
            clearChoices();
        }

        if (mAdapter!= null) {
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
        }
    }

    /**
     * Get choice mode.
     *
     * @return choice mode
     * @see #CHOICE_MODE_NONE
     * @see #CHOICE_MODE_SINGLE
     * @see #CHOICE_MODE_MULTIPLE
     */
    public int getChoiceMode() {
        return mChoiceMode;
    }

    /**
     * Toggle checked state of item if choice mode is not {@link #CHOICE_MODE_NONE}.
     *
     * @param position the position of item
     * @see #setItemChecked(int, boolean)
     */
    public void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    /**
     * Set the checked state of item at the given position if choice mode is not {@link #CHOICE_MODE_NONE}.
     *
     * @param position the position of item
     * @param isChecked true if item will be checked, false otherwise
     * @see #toggleItemChecked(int)
     */
    public void setItemChecked(int position, boolean isChecked) {
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }

        if (isItemChecked(position) == isChecked) {
            return;
        }

        if (isChecked) {
            // Clear other choices in case of single selecting
            if (mChoiceMode == CHOICE_MODE_SINGLE) {
                clearChoices();
            }

            // Want to set to checked
            mCheckStates.put(position, mCheckStates.size());
            notifyItemChanged(position);
        } else {
            // If checked state of item will be changed to unchecked, decrement order after target one
            int removeItemOrder = mCheckStates.get(position);
            mCheckStates.delete(position);
            notifyItemChanged(position);
            int checkStatesCount = mCheckStates.size();
            for(int i=0 ; i < checkStatesCount ; ++i) {
                int itemOrder = mCheckStates.valueAt(i);
                if (itemOrder > removeItemOrder) {
                    int itemPosition = mCheckStates.keyAt(i);
                    mCheckStates.put(itemPosition, itemOrder - 1);
                    notifyItemChanged(itemPosition);
                }
            }
        }
    }

    /**
     * Clear all choices.
     */
    public void clearChoices() {
        List<Integer> tmp = new ArrayList<>();
        for (int i = 0, count = mCheckStates.size(); i < count; ++i) {
            tmp.add(mCheckStates.keyAt(i));
        }
        mCheckStates.clear();
        for (Integer pos : tmp) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Partial choices all items.
     * @param position item position.
     * @param reverse true is reverse, false is forward choice.
     */
    public void allChoices(int position, boolean reverse) {
        List<Integer> tmp = new ArrayList<>();
        if (reverse) {
            for (int i = position - 1; i >= 0; --i) {
                if (!mExcludeItemViewTypeSet.contains(mAdapter.getItemViewType(i))
                        && mCheckStates.get(i, INVALID_POSITION) == -1) {
                    mCheckStates.put(i, mCheckStates.size());
                    tmp.add(i);
                }
            }
        } else {
            for (int i = 0; i < position; ++i) {
                if (!mExcludeItemViewTypeSet.contains(mAdapter.getItemViewType(i))
                        && mCheckStates.get(i, INVALID_POSITION) == -1) {
                    mCheckStates.put(i, mCheckStates.size());
                    tmp.add(i);
                }
            }
        }
        for (Integer pos : tmp) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Get the checked state of item at the given position.
     *
     * @return whether item is checked or not
     */
    public boolean isItemChecked(int position) {
        return mCheckStates.get(position, INVALID_POSITION) != INVALID_POSITION;
    }

    /**
     * Get the number of checked items
     *
     * @return the number of checked items
     */
    public int getCheckedItemCount() {
        return mCheckStates.size();
    }

    /**
     * Get the checked item position if choice mode is {@link #CHOICE_MODE_SINGLE}
     *
     * @return the position of checked item or {@link #INVALID_POSITION}
     */
    public int getCheckedItemPosition() {
        if (mChoiceMode != CHOICE_MODE_SINGLE) return INVALID_POSITION;
        if (mCheckStates.size() != 1) return INVALID_POSITION;
        return mCheckStates.keyAt(0);
    }

    /**
     * Get the order of the checked item if choice mode is {@link #CHOICE_MODE_MULTIPLE}
     *
     * @param position the position of item
     * @return the order of checked item or {@link #INVALID_POSITION}
     */
    public int getCheckedItemOrder(int position) {
        if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
            return mCheckStates.get(position, INVALID_POSITION);
        }
        return INVALID_POSITION;
    }

    /**
     * Gets a copy of the current state of checked items.
     * @return a new {@link android.util.SparseIntArray} containing
     * the currently checked items
     */
    public SparseIntArray getCheckedItems() {
        return mCheckStates.clone();
    }

    private void notifyItemChanged(Integer pos) {
        if (mAdapter != null) mAdapter.notifyItemChanged(pos);
    }

    /**
     * Set ItemViewType that is unable to select.
     * @param itemViewType {@link RecyclerView.Adapter#getItemViewType(int)}
     */
    public void addExcludeItemViewType(int itemViewType) {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.add(itemViewType);
    }

    /**
     * Remove type that set with @{@link ItemChoiceHelper#addExcludeItemViewType(int)}.
     *
     * @param itemViewType {@link RecyclerView.Adapter#getItemViewType(int)}
     */
    public void removeExcludeItemViewType(int itemViewType) {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.remove(itemViewType);
    }

    /**
     * Clear the ViewTypes that set with @{@link ItemChoiceHelper#addExcludeItemViewType(int)}.
     */
    public void clearExcludeItemViewType() {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.clear();
    }
}
