/*
 * Shows one tutorial page, whose type travels in the fragment arguments, and closes it through the
 * activity's back handling. newInstance stores the type under "key_tutorial_type". onCreateView
 * inflates the layout, sets the root's right margin from the navigation bar and reads the type
 * back. onActivityCreated then builds a TutorialController on that root and opens it, so it
 * depends on onCreateView having set both fields first. The close button closes the controller and
 * then asks the activity to go back.
 */
package com.velnenor.cinemapro.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.view.LayoutDependencyResolver;
import com.velnenor.cinemapro.view.tutorial.TutorialController;
import com.velnenor.cinemapro.view.tutorial.TutorialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display tutorial common screen
 */
public class CommonTutorialFragment extends Fragment {
    /**
     * Assigned in onCreateView and handed to the TutorialController in onActivityCreated.
     */
    private ViewGroup mRootView = null;
    private TutorialController mTutorial = null;
    private TutorialType mTutorialType = null;

    /**
     * Generates a new fragment
     *
     * @param tutorialType tutorial type
     * @return fragment
     */
    public static CommonTutorialFragment newInstance(TutorialType tutorialType) {
        Bundle args = new Bundle();
        CommonTutorialFragment fragment = new CommonTutorialFragment();

        args.putSerializable("key_tutorial_type", tutorialType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_common_layout, container, false);

        mRootView = (ViewGroup) view.findViewById(R.id.tutorial_root_view);

        ViewGroup.MarginLayoutParams params;
        params = (ViewGroup.MarginLayoutParams) mRootView.getLayoutParams();

        // Only the right margin is replaced; the left, top and bottom margins from the layout are
        // passed back unchanged.
        final int navigationBarMargin = LayoutDependencyResolver.getNavigationBarMargin(
                getContext());

        // Adjust the margin.
        params.setMargins(params.leftMargin, params.topMargin,
                navigationBarMargin, params.bottomMargin);

        // Reflect the margin.
        mRootView.setLayoutParams(params);

        // Read here rather than in onActivityCreated so the type is already set when the
        // controller is opened.
        mTutorialType = getArguments().getSerializable(
                "key_tutorial_type", TutorialType.class);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTutorial = new TutorialController(mRootView);
        mTutorial.setOnClickTutorialButtonListener(mOnClickTutorialButtonListener);

        // The controller takes a list, so the single type is wrapped in a one-element list.
        List<TutorialType> tutorialTypeList = new ArrayList<>();
        tutorialTypeList.add(mTutorialType);

        mTutorial.open(new TutorialController.OpenType(tutorialTypeList, true), null);
    }

    private final TutorialController.OnClickButtonListener mOnClickTutorialButtonListener =
            new TutorialController.OnClickButtonListener() {

                @Override
                public void onClose(List<TutorialType> tutorialTypeList) {
                    mTutorial.close();

                    // The controller is closed before the back press so its views are torn down
                    // before the activity reacts.
                    getActivity().onBackPressed();
                }

            };

}
