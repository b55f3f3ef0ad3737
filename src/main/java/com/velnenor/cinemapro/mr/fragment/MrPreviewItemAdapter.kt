package com.velnenor.cinemapro.mr.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.velnenor.cinemapro.R

/**
 * MR preview list adapter
 * @property previewItems List presented on the Preview.
 */
class MrPreviewItemAdapter(val context: Context, private val previewItems: List<MemoryRecallSettingItem>) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * There is only one view type, so every holder is a SlotItemViewHolder; the cast in
     * onBindViewHolder relies on this.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; parent still
        // supplies layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_memory_recall_preview_item, parent, false)
        return SlotItemViewHolder(view)
    }

    override fun getItemCount(): Int = previewItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder as SlotItemViewHolder).bindData(previewItems[position])
    }

    /**
     * ViewHolder with MR preview slot item data.
     *
     * @param itemView preview list item view.
     */
    class SlotItemViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * Set item preview data.
         *
         * @param item preview data.
         */
        fun bindData(item: MemoryRecallSettingItem) {
            // Views are looked up on every bind, not cached in the holder.
            itemView.findViewById<TextView>(R.id.title).text = item.titleText
            itemView.findViewById<TextView>(R.id.value).text = item.valueText
            itemView.contentDescription = item.contentDescription
        }
    }
}
