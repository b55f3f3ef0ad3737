/*
 * Hosts the memory-recall slot grid with a header title and a back key. The slot list arrives in
 * the arguments Bundle built by newInstance, is read in onCreateView and is written again in
 * onSaveInstanceState under the same key. The header text depends on the host activity's
 * isSaveSettings flag. Slot taps are forwarded to an MrUserOperationListener that is held only
 * between onResume and onPause, so taps outside that window are dropped.
 */
package com.velnenor.cinemapro.mr.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnenor.cinemapro.MrBaseActivity
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.mr.MrUserOperationListener

class MrSlotListFragment : Fragment() {

    private lateinit var slotItemList: ArrayList<MemoryRecallSlotItem>
    private var mrUserOperationListener: MrUserOperationListener? = null

    companion object {

        private const val STATE_KEY_SLOT_LIST_ITEMS = "state_key_slot_list_items"

        @JvmStatic
        fun newInstance(slotItemList: List<MemoryRecallSlotItem>): Fragment {
            return MrSlotListFragment().apply {
                arguments = Bundle().apply {
                    // The cast requires the caller to pass an ArrayList. Any other List type
                    // throws ClassCastException here.
                    putParcelableArrayList(STATE_KEY_SLOT_LIST_ITEMS, slotItemList as ArrayList<MemoryRecallSlotItem>)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_memory_recall_slot_list, container, false)
        // Arguments take precedence; savedInstanceState is read only when no arguments are set.
        val bundle = this.arguments ?: savedInstanceState
        bundle?.let {
            slotItemList = it.getParcelableArrayList(STATE_KEY_SLOT_LIST_ITEMS, MemoryRecallSlotItem::class.java)!!
        }

        val headerTitle = view.findViewById<TextView>(R.id.header_title)
        // The host activity must be an MrBaseActivity, or this cast throws.
        val headerTextResId: String = if ((activity as MrBaseActivity).isSaveSettings) {
            getString(R.string.cinema_rec_2nd_menu_save_settings_txt)
        } else {
            getString(R.string.cinema_rec_2nd_menu_memory_recall_txt)
        }
        headerTitle.text = headerTextResId

        val headerBack = view.findViewById<View>(R.id.back_key)
        headerBack.setOnClickListener {
            activity?.onBackPressed()
        }

        val slotListAdapter = MrSlotListAdapter(context!!, slotItemList) { slotItem ->
            mrUserOperationListener?.onSlotItemSelected(slotItem)
        }
        val slotList = view.findViewById<RecyclerView>(R.id.slot_list) as RecyclerView
        slotList.adapter = slotListAdapter
        val dividerItemDecoration = MrSlotListAdapter.DividerGridItemDecoration(slotList.context)
        slotList.addItemDecoration(dividerItemDecoration)
        // Vertical scrolling is disabled, so every row must be visible at once. This matches the
        // decoration, which stretches the rows to fill the list's height.
        slotList.layoutManager = object : GridLayoutManager(
            slotList.context,
            MrSlotListAdapter.SLOT_LIST_COLUMN_CONT,
            GridLayoutManager.VERTICAL,
            false
        ) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Posting defers the work until the view is attached and its resolved layout direction is
        // known. In right-to-left layouts the back key is turned 180 degrees so the arrow points
        // the other way.
        view?.post {
            view?.run {
                (findViewById<View>(R.id.back_key))?.let {
                    if (it.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        it.rotation = 180F
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = this.activity
        // The listener is taken only when the activity implements MrUserOperationListener.
        // Otherwise it stays null and taps are ignored.
        if (activity is MrUserOperationListener) {
            mrUserOperationListener = activity as MrUserOperationListener
        }
    }

    override fun onPause() {
        super.onPause()
        mrUserOperationListener = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving under the argument key lets onCreateView read the list from either bundle.
        outState.putParcelableArrayList(STATE_KEY_SLOT_LIST_ITEMS, slotItemList)
    }

}
