/*
 * Shows a read-only detail screen for one MrSettings object and its title, both passed through the
 * arguments bundle from newInstance and restored from saved state when the fragment is recreated.
 * onCreateView reads those values and wires the back, cancel, overwrite and load buttons. The host
 * MrBaseActivity's isSaveSettings flag then decides whether the overwrite or the load button is
 * shown, along with a matching description. Last, it fills the menu list, two preview grids, the
 * white balance texts and disabled focus seek bars from MrSettingItemBuilder output. The host
 * activity acts as the listener for overwrite and load, but only between onResume and onPause.
 */
package com.velnenor.cinemapro.mr.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnenor.cinemapro.MrBaseActivity
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.configuration.parameters.FocusRange
import com.velnenor.cinemapro.configuration.parameters.WbMode
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance
import com.velnenor.cinemapro.mr.MrUserOperationListener
import com.velnenor.cinemapro.mr.setting.MrSettings
import com.velnenor.cinemapro.research.ResearchUtil
import com.velnenor.cinemapro.research.parameters.Event

import kotlin.jvm.JvmStatic

class MrSettingDetailFragment : Fragment() {
    /**
     * Set from the host activity in onResume and cleared in onPause, so overwrite or load taps
     * while the fragment is not resumed do nothing.
     */
    private var mrUserOperationListener: MrUserOperationListener? = null
    /**
     * Assigned in onCreateView from the arguments or the saved state, and every setup method reads
     * it, so those methods must run after that assignment.
     */
    private lateinit var mrSettings: MrSettings
    private lateinit var title: String

    companion object {

        /**
         * Column count shared by both preview grids.
         */
        const val PREVIEW_ITEMS_COLUMN_CONT = 2

        /**
         * The arguments bundle and the saved state bundle use the same two keys, so onCreateView
         * reads both bundles the same way.
         */
        private const val STATE_KEY_MR_TITLE = "state_key_mr_title"
        private const val STATE_KEY_MR_SETTINGS = "state_key_mr_settings"

        @JvmStatic
        fun newInstance(title: String, mrSettings: MrSettings): Fragment =
        MrSettingDetailFragment().apply {
            arguments = Bundle().apply {
                putString(STATE_KEY_MR_TITLE, title)
                // MrSettings has to be Serializable for this call, and onCreateView casts the
                // value back to MrSettings.
                putSerializable(STATE_KEY_MR_SETTINGS, mrSettings)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_memory_recall_setting_detail,
                container, false)
        // Arguments are read first, and saved state, if present, overwrites them below. A missing
        // title falls back to an empty string.
        arguments?.let {
            title = it.getString(STATE_KEY_MR_TITLE, "")
            mrSettings = it.getSerializable(STATE_KEY_MR_SETTINGS) as MrSettings
        }
        // After recreation the saved bundle wins, because it is the last one assigned.
        savedInstanceState?.let{
            title = it.getString(STATE_KEY_MR_TITLE, "")
            mrSettings = it.getSerializable(STATE_KEY_MR_SETTINGS) as MrSettings
        }
        val headerTitle = view.findViewById<TextView>(R.id.header_title)
        headerTitle.text = title

        view.findViewById<View>(R.id.back_key).apply {
            setOnClickListener { activity?.onBackPressed() }
        }

        view.findViewById<TextView>(R.id.cancel_button).apply {
            setOnClickListener {
                // Requires the host to be an MrBaseActivity. Its isSaveSettings flag picks whether
                // the cancel is reported as MEMORY or RECALL.
                if ((activity as MrBaseActivity).isSaveSettings) {
                    ResearchUtil.getInstance().sendMemoryEvent(
                            Event.ChangeSettingAction.CANCEL.toString(),
                            Event.MemoryOrRecall.MEMORY.toString()
                    )
                } else {
                    ResearchUtil.getInstance().sendMemoryEvent(
                            Event.ChangeSettingAction.CANCEL.toString(),
                            Event.MemoryOrRecall.RECALL.toString()
                    )
                }
                // After the event is sent, cancel leaves the screen the same way the back key
                // does.
                activity?.onBackPressed()
            }
        }

        view.findViewById<TextView>(R.id.overwrite_button).apply {
            setOnClickListener {
                // Safe no-op when the listener was cleared in onPause.
                mrUserOperationListener?.onOverWriteSettings()
            }
        }

        view.findViewById<TextView>(R.id.load_button).apply {
            setOnClickListener {
                mrUserOperationListener?.onLoadSettings()
            }
        }

        // Exactly one of the overwrite and load buttons stays visible. With isSaveSettings true,
        // the load button is removed; otherwise the overwrite button is.
        if ((activity as MrBaseActivity).isSaveSettings) {
            view.findViewById<TextView>(R.id.mr_function_description).text =
                    context!!.getString(R.string.cinema_rec_description_mr_saved_txt)
            view.findViewById<TextView>(R.id.load_button).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.mr_function_description).text =
                    context!!.getString(R.string.cinema_rec_description_mr_applied_txt)
            view.findViewById<View>(R.id.overwrite_button).visibility = View.GONE
        }

        // These three calls depend on mrSettings, which has just been assigned above.
        setupSettingViews(view)
        setupFocusViews(view)
        setupWBViews(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let {
            // Posting runs the check later on the UI thread, after the view is attached and its
            // resolved layout direction is available.
            it.post {
                // Mirror the back arrow for right-to-left layouts
                view?.findViewById<View>(R.id.back_key)?.also { backKey ->
                    if (backKey.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        backKey.rotation = 180F
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a host that implements MrUserOperationListener becomes the listener; any other host
        // leaves it null.
        if (activity is MrUserOperationListener) {
            mrUserOperationListener = activity as MrUserOperationListener
        }
    }

    override fun onPause() {
        super.onPause()
        mrUserOperationListener = null
    }

    /**
     * Writes the same keys that onCreateView restores from, so title and settings survive
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_KEY_MR_SETTINGS, mrSettings)
        outState.putString(STATE_KEY_MR_TITLE, title)
    }

    private fun setupSettingViews(view: View) {
        val menuItemListView = view.findViewById<ListView>(R.id.menu_item_list)
        // The menu list and both preview grids are built from the same mrSettings, each by its own
        // MrSettingItemBuilder call.
        val menuItemList = MrSettingItemBuilder.createMRMenuItems(menuItemListView.context,
                mrSettings)
        menuItemListView.adapter = MrMenuItemAdapter(menuItemListView.context, menuItemList)

        val rightPreviewItemRecyclerView =
                view.findViewById<RecyclerView>(R.id.preview_items_others)
        val rightPreviewItemList = MrSettingItemBuilder.createMRRightPreviewItems(
                rightPreviewItemRecyclerView.context,
                mrSettings
        )
        rightPreviewItemRecyclerView.adapter =
                MrPreviewItemAdapter(rightPreviewItemRecyclerView.context, rightPreviewItemList)
        // A vertical grid with two columns fills row by row, so five preview items take three
        // rows.
        rightPreviewItemRecyclerView.layoutManager = GridLayoutManager(
                rightPreviewItemRecyclerView.context, PREVIEW_ITEMS_COLUMN_CONT, GridLayoutManager.VERTICAL, false)


        val leftPreviewItemRecyclerView =
                view.findViewById<RecyclerView>(R.id.preview_items_project_and_resolution)
        val leftPreviewItemList = MrSettingItemBuilder.createMRLeftPreviewItems(
                leftPreviewItemRecyclerView.context,
                mrSettings
        )
        leftPreviewItemRecyclerView.adapter =
                MrPreviewItemAdapter(leftPreviewItemRecyclerView.context!!, leftPreviewItemList)
        leftPreviewItemRecyclerView.layoutManager = GridLayoutManager(
                leftPreviewItemRecyclerView.context, PREVIEW_ITEMS_COLUMN_CONT, GridLayoutManager.VERTICAL, false)
    }

    private fun setupWBViews(view: View) {
        val whiteBalanceAB = view.findViewById<TextView>(R.id.wb_ab_text)
        // The boolean picks the axis: true fills the AB text and false fills the GM text, each
        // with its own value and content description.
        MrSettingItemBuilder.createMRWhiteBalanceItem(whiteBalanceAB.context, mrSettings, true).also { whiteBalanceItem ->
            whiteBalanceAB.text = whiteBalanceItem.valueText
            whiteBalanceAB.contentDescription = whiteBalanceItem.contentDescription
        }
        val whiteBalanceGM = view.findViewById<TextView>(R.id.wb_gm_text)
        MrSettingItemBuilder.createMRWhiteBalanceItem(whiteBalanceGM.context, mrSettings, false).also { whiteBalanceItem ->
            whiteBalanceGM.text = whiteBalanceItem.valueText
            whiteBalanceGM.contentDescription = whiteBalanceItem.contentDescription
        }
        val temperature = view.findViewById<TextView>(R.id.temperature_text)
        // The temperature is shown only for a non-AUTO white balance in TEMPERATURE mode.
        // INVISIBLE keeps its space in the layout in every other case.
        if (mrSettings.cameraSettings.whiteBalance != WhiteBalance.AUTO
                && mrSettings.cameraSettings.wbMode == WbMode.TEMPERATURE) {
            temperature.visibility = View.VISIBLE
            MrSettingItemBuilder.createMRTemperatureItem(temperature.context, mrSettings).also { temperatureItem ->
                temperature.text = temperatureItem.valueText
                temperature.contentDescription = temperatureItem.contentDescription
            }
        } else {
            temperature.visibility = View.INVISIBLE
        }
    }

    private fun setupFocusViews(view: View) {
        // MF focus range controls whether the focus thumb is drawn. Labels count as enabled only
        // in MF with focusLabelEnabled set; the not-null assertion there throws if that value is
        // null in MF.
        val isFocusMF = mrSettings.cameraSettings.focusRange == FocusRange.MF
        val isFocusMFLabelEnabled = if (
                mrSettings.cameraSettings.focusRange == FocusRange.MF) {
                    mrSettings.commonSettings.focusLabelEnabled!!
                } else {
                    false
                }

        val focusSeekBar = view.findViewById<SeekBar>(R.id.seekbar_focus)
        // Every seek bar here is disabled, so it only displays stored positions on a 0 to 999
        // scale and cannot be dragged.
        focusSeekBar.isEnabled = false
        focusSeekBar.max = 999
        focusSeekBar.progress = mrSettings.cameraSettings.focusProgress!!
        // Without MF the track stays visible but the thumb is removed, so no focus position is
        // marked.
        if(!isFocusMF) focusSeekBar.thumb = null

        val focusLabelSeekBar1 = view.findViewById<SeekBar>(R.id.seekbar_focus_label_1st)
        focusLabelSeekBar1.isEnabled = false
        focusLabelSeekBar1.max = 999
        focusLabelSeekBar1.progress = mrSettings.commonSettings.focusLabelPosition!!
        // When labels are off, the label bars are removed from the layout entirely.
        if (!isFocusMFLabelEnabled) focusLabelSeekBar1.visibility = View.GONE

        val focusLabelPointerSeekBar1 = view.findViewById<SeekBar>(R.id.seekbar_focus_label_pointer_1st)
        focusLabelPointerSeekBar1.isEnabled = false
        focusLabelPointerSeekBar1.max = 999
        focusLabelPointerSeekBar1.progress = mrSettings.commonSettings.focusLabelPosition!!
        if (!isFocusMFLabelEnabled) focusLabelPointerSeekBar1.visibility = View.GONE

        val focusLabelSeekBar2 = view.findViewById<SeekBar>(R.id.seekbar_focus_label_2nd)
        focusLabelSeekBar2.isEnabled = false
        focusLabelSeekBar2.max = 999
        focusLabelSeekBar2.progress = mrSettings.commonSettings.focusLabelPosition2nd!!
        if (!isFocusMFLabelEnabled) focusLabelSeekBar2.visibility = View.GONE

        val focusLabelPointerSeekBar2 = view.findViewById<SeekBar>(R.id.seekbar_focus_label_pointer_2nd)
        focusLabelPointerSeekBar2.isEnabled = false
        focusLabelPointerSeekBar2.max = 999
        focusLabelPointerSeekBar2.progress = mrSettings.commonSettings.focusLabelPosition2nd!!
        // Unlike the other label bars, this one stays in the layout and only loses its thumb when
        // labels are off.
        if (!isFocusMFLabelEnabled) focusLabelPointerSeekBar2.thumb = null

        val nearText = view.findViewById<TextView>(R.id.near_text)
        // Once laid out, keep the near text square along its longer side
        nearText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the layoutParams change below, which triggers
                // another layout pass, does not run this code again.
                nearText.viewTreeObserver.removeGlobalOnLayoutListener(this)
                val lp = nearText.layoutParams as ConstraintLayout.LayoutParams
                // A text 40 high and 60 wide takes the else branch, so its height is zeroed and
                // ConstraintLayout derives it from the 1:1 ratio.
                if (nearText.height > nearText.width) {
                    lp.width = 0
                    lp.dimensionRatio = "h,1:1"
                } else {
                    lp.height = 0
                    lp.dimensionRatio = "w,1:1"
                }
                nearText.layoutParams = lp
            }
        })
    }
}
