/*
 * Shows memory-recall slots as a fixed grid of cells with divider lines between them. The adapter
 * fills each inflated item view with a MemoryRecallSlotItem's name, saved time and accessibility
 * text. Clicks go to the callback only when the entry carries a non-null slotItem.
 * DividerGridItemDecoration stretches each cell so the rows and the dividers between them fill the
 * list's height. It reserves divider space to the right of and below each cell, except in the last
 * column and row, and paints the lines over it. It expects a GridLayoutManager and an attached
 * adapter.
 */
package com.velnenor.cinemapro.mr.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.mr.setting.SlotItem

class MrSlotListAdapter(
    val context: Context,
    private val slotItemList: List<MemoryRecallSlotItem>,
    private val onSlotItemClicked: (SlotItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * The fragment passes this count to its GridLayoutManager. The decoration reads spanCount
         * back from the layout manager instead of using this constant.
         */
        const val SLOT_LIST_COLUMN_CONT = 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_memory_recall_slot_list_item, parent, false)
        return SlotItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return slotItemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.isClickable = true
        // The listener keeps the position it was bound with. Tapping an entry whose slotItem is
        // null does nothing.
        holder.itemView.setOnClickListener {
            val slotItem = slotItemList[position].slotItem
            if (slotItem != null) {
                onSlotItemClicked.invoke(slotItem)
            }
        }
        (holder as SlotItemViewHolder).bindData(slotItemList[position])
    }

    class SlotItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(item: MemoryRecallSlotItem) {
            val slotName = itemView.findViewById<TextView>(R.id.slot_name)
            slotName.text = item.slotName
            val savedTime = itemView.findViewById<TextView>(R.id.saved_time)
            savedTime.text = item.savedTime
            itemView.contentDescription = item.textForAccessibility
        }
    }

    class DividerGridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

        private val divider: Drawable? = context.getDrawable(R.drawable.memory_recall_divider)
        private val dividerWidth: Int = context.resources.getDimension(R.dimen.memory_recall_divider_width).toInt()

        override fun onDraw(
            c: Canvas, parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.onDraw(c, parent, state)
            drawHorizontal(c, parent)
            drawVertical(c, parent)
        }

        override fun getItemOffsets(
            outRect: Rect, child: View, parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, child, parent, state)

            // Rows are sized so that all rows and the dividers between them fill the list height
            val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
            // This is ceiling division, so a partial last row still counts. For example, 7 items
            // in 3 spans give (7 + 2) / 3 = 3 rows.
            val rowCount = (parent.adapter!!.itemCount + spanCount - 1) / spanCount
            val totalLandscapeViewHeight = parent.height
            val sumDividerHeight = dividerWidth * (rowCount - 1)
            // Example: a 600 px list, 6 px dividers and 3 rows give (600 - 12) / 3 = 196 px per
            // row. Integer division drops any remainder, which is left as unused space at the
            // bottom.
            val slotItemLandscapeHeight = (totalLandscapeViewHeight - sumDividerHeight) / rowCount

            val currentLayoutParams = child.layoutParams
            // The height is written into the child's layout params here because RecyclerView
            // gathers decoration offsets before it measures the child. The stretched height
            // therefore applies on the same measure pass.
            currentLayoutParams.height = slotItemLandscapeHeight
            child.layoutParams = currentLayoutParams
            // Each cell first reserves a divider on its right and bottom edges. The two checks
            // below clear these on the grid's outer edges so the cells end flush with the list.
            outRect.set(0, 0, dividerWidth, dividerWidth)

            if (isLastColumn(parent.getChildAdapterPosition(child), parent)) {
                outRect.right = 0
            }
            if (isLastRow(parent.getChildAdapterPosition(child), parent)) {
                outRect.bottom = 0
            }
        }

        /**
         * Draws a band below every visible child, spanning the full list width. The same band is
         * redrawn once per cell in a row. Under the last row it falls outside any reserved offset.
         */
        private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
            val childCount = parent.childCount

            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                val left = 0
                val top: Int = child.bottom
                val right = parent.width
                val bottom = top + dividerWidth

                if (divider != null) {
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }

        /**
         * Draws a band to the right of every visible child, matching the child's height. Cells in
         * the last column draw it as well, beyond their zero right offset.
         */
        private fun drawVertical(c: Canvas, parent: RecyclerView) {
            val childCount = parent.childCount

            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val left: Int = child.right
                val top = parent.getChildAt(i).top
                val right = left + dividerWidth
                val bottom = parent.getChildAt(i).bottom

                if (divider != null) {
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }

        private fun isLastRow(itemPosition: Int, parent: RecyclerView): Boolean {
            return if (parent.layoutManager is GridLayoutManager) {
                val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
                val itemCount = parent.adapter!!.itemCount
                // True when the item is in the final row. With 9 items and 3 spans, that is
                // positions 6 to 8.
                itemPosition / spanCount == (itemCount - 1) / spanCount
            } else {
                false
            }
        }

        /**
         * Example: with 3 spans this is true for positions 2, 5 and 8. A layout manager that is
         * not a grid reports false, so the right offset is kept.
         */
        private fun isLastColumn(itemPosition: Int, parent: RecyclerView): Boolean {
            return if (parent.layoutManager is GridLayoutManager) {
                val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
                (itemPosition + 1) % spanCount == 0
            } else {
                false
            }
        }
    }
}
