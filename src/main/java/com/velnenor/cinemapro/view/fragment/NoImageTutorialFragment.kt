/*
 * Shows a single tutorial page with a title, a scrollable description and a button, but no image.
 * The tutorial type comes from the fragment arguments set by newInstance, or from saved state when
 * there are no arguments, and is saved again in onSaveInstanceState. getInfoItem turns the type
 * into display text. After the view is laid out, adjustLayout narrows the description to a width
 * based on the viewfinder size. The button closes the page through the activity's back handling.
 */
package com.velnenor.cinemapro.view.fragment

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.view.LayoutDependencyResolver
import com.velnenor.cinemapro.view.tutorial.TutorialType
import java.io.Serializable

class NoImageTutorialFragment : Fragment() {

    /**
     * Null until onCreateView reads it from a bundle; a null type falls through to empty text.
     */
    var tutorialType: TutorialType? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.tutorial_no_image_layout, container, false)

        // Keep the root layout clear of the navigation bar
        val rootView = view.findViewById<ViewGroup>(R.id.tutorial_no_image_root_view)
        val layoutParams = rootView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin,
            layoutParams.topMargin,
            LayoutDependencyResolver.getNavigationBarMargin(context),
            layoutParams.bottomMargin
        )
        rootView.layoutParams = layoutParams

        // Arguments win over saved state when both exist, so saved state is read only for an
        // instance created without arguments.
        var bundle = savedInstanceState
        if (arguments != null) {
            bundle = arguments
        }
        if (bundle != null) {
            // This two-argument getSerializable overload is the type-checked form added in API 33.
            tutorialType = bundle.getSerializable(STATE_KEY_TUTORIAL_TYPE, TutorialType::class.java)
        }

        val item = getInfoItem(tutorialType)
        view.findViewById<TextView>(R.id.title).text = item.title
        val description = view.findViewById<TextView>(R.id.description)
        description.text = item.description
        // With ScrollingMovementMethod, a description longer than the view scrolls inside the
        // TextView rather than growing the layout.
        description.movementMethod = ScrollingMovementMethod()

        view.findViewById<TextView>(R.id.gotit_button).setOnClickListener {
            activity?.onBackPressed()
        }

        // Deferred so that the description has its measured width; inside onCreateView its width
        // is still 0.
        view.post {
            adjustLayout(view)
        }

        return view
    }

    /**
     * Only MFHDR_SETTING_WIZARD has content here; every other type, and null, gives an empty title
     * and description.
     */
    private fun getInfoItem(tutorialType: TutorialType?): InfoItem {
        when (tutorialType) {
            TutorialType.MFHDR_SETTING_WIZARD -> {
                return InfoItem(
                    getString(R.string.cinema_rec_2nd_menu_hdr_quality_txt),
                    getHdrTutorialDescription()
                )
            }
            else -> {
            }
        }
        return InfoItem("", "")
    }

    private fun getHdrTutorialDescription(): String {
        // Three strings joined by single newlines, with no trailing newline.
        return (getString(R.string.cinema_rec_description_hdr_quality_txt) + "\n"
            + getString(R.string.cinema_rec_dialog_detail_hdr_quality_txt) + "\n"
            + getString(R.string.cinema_rec_description_hdr_caution_txt))
    }

    data class InfoItem constructor(
        val title: String,
        val description: String
    ) : Serializable

    /**
     * Sets the end padding so the text area is 65% of the viewfinder width. For example, with
     * width 1000, start padding 40 and preview width 800, the end padding is 960 − 520 = 440,
     * which leaves 520 px for text.
     */
    private fun adjustLayout(view: View) {
        val descriptionView = view.findViewById<TextView>(R.id.description)
        val previewRect = LayoutDependencyResolver.getViewFinderSize(descriptionView.context)
        // Despite its name, this is the width left after the start padding, which is the text area
        // plus the end padding.
        val paddingStart = descriptionView.width - descriptionView.paddingStart
        val paddingEnd = (paddingStart - previewRect.width() * 0.65).toInt()
        descriptionView.setPaddingRelative(
            descriptionView.paddingStart,
            descriptionView.paddingTop,
            paddingEnd,
            descriptionView.paddingBottom
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a re-created instance without arguments restore the type through the
        // savedInstanceState branch.
        outState.putSerializable(STATE_KEY_TUTORIAL_TYPE, tutorialType)
    }

    companion object {
        private const val STATE_KEY_TUTORIAL_TYPE = "state_key_tutorial_type"

        @JvmStatic
        fun newInstance(tutorialType: TutorialType): Fragment {
            val fragment = NoImageTutorialFragment()
            val bundle = Bundle().apply {
                putSerializable(STATE_KEY_TUTORIAL_TYPE, tutorialType)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
