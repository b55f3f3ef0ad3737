/*
 * Feeds a fixed list of setting items into a list widget, showing each item's title and value in a
 * row that cannot be clicked. getView inflates a row only when no old row is offered for reuse,
 * and keeps that row's TextViews in its tag so later binds skip the lookups.
 */
package com.velnenor.cinemapro.mr.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velnenor.cinemapro.R

/**
 * MR menu adapter.
 * @property items MR menu items.
 */
class MrMenuItemAdapter(context: Context, private val items: List<MemoryRecallSettingItem>) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The id is just the position, so each id maps to the item at that index.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, viewHolder) = if (convertView == null) {
            val view = layoutInflater.inflate(R.layout.fragment_memory_recall_menu_item, parent, false)
            val viewHolder = ViewHolder(
                title = view.findViewById(R.id.title),
                subDescription = view.findViewById(R.id.sub_description)
            )
            view.tag = viewHolder
            Pair(view, viewHolder)
        } else {
            // A reused row is taken to be one this adapter built, and a row without a ViewHolder
            // tag would throw ClassCastException.
            Pair(convertView, convertView.tag as ViewHolder)
        }

        // Every field is set on each bind because a reused row still shows the item it held
        // before.
        viewHolder.title.text = getItem(position).titleText
        viewHolder.subDescription.text = getItem(position).valueText
        // Click is disabled.
        view.isEnabled = false
        view.contentDescription = getItem(position).contentDescription

        return view
    }

    /**
     * Item view holder for the MR menu.
     *
     * @property title TextView for item title.
     * @property subDescription TextView for description.
     */
    data class ViewHolder(
        val title: TextView,
        val subDescription: TextView
    )
}
