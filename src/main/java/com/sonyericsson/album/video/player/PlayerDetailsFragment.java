/*
 * Shows an alert dialog that lists a video's details as read-only text rows. onCreate takes the
 * metadata, either from newInstance or from the saved state, and hands it to PlayerDetailsManager,
 * which builds the rows. onCreateDialog then wraps a ListView whose adapter receives those rows.
 * onSaveInstanceState writes the metadata back so the same rows can be rebuilt after recreation,
 * and onDestroy releases the manager.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.List;

/**
 * Fragment for presenting detail dialog.
 */
public final class PlayerDetailsFragment extends DialogFragment {

    /**
     * Gives the list a view id. Android saves and restores view hierarchy state only for views
     * that have an id.
     */
    private static final int LISTVIEW_ID = 1;
    private static final String BUNDLE_VIDEO_METADATA = "video_metadata";
    public static final String FRAGMENT_ID = "details_fragment";

    private VideoMetadata mVideoMetadata;
    private PlayerDetailsManager mItemDetails;
    private DetailsAdapter mListAdapter;
    private ListView mListView;

    /**
     * Creates a new instance of PlayerDetails Dialog Fragment.
     *
     * @param videoMetadata The metadata information of the associated video item.
     * @return A new PlayerDetailsFragment object.
     */
    public static PlayerDetailsFragment newInstance(VideoMetadata videoMetadata) {
        PlayerDetailsFragment instance = new PlayerDetailsFragment();
        // The metadata is stored on a field, not in the fragment arguments. After recreation it
        // comes back only through the onSaveInstanceState and onCreate pair.
        instance.mVideoMetadata = videoMetadata;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the framework builds the fragment with the no-argument constructor, so
        // mVideoMetadata stays null until it is read back here.
        if (savedInstanceState != null) {
            mVideoMetadata = savedInstanceState.getParcelable(BUNDLE_VIDEO_METADATA,
                    VideoMetadata.class);
        }

        mItemDetails = new PlayerDetailsManager(getActivity());
        // With no metadata, the manager stays empty and the dialog shows an empty list.
        if (mVideoMetadata != null) {
            mItemDetails.setMetadata(mVideoMetadata);
        }

        Activity activity = getActivity();

        // The ListView is built here because onCreateDialog runs after onCreate and attaches this
        // same view to the dialog.
        mListView = new ListView(activity);
        mListView.setId(LISTVIEW_ID);
        // A cache color hint of zero is fully transparent.
        mListView.setCacheColorHint(0x000000);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setCancelable(false)
                .setTitle(R.string.mv_msg_details_title_txt)
                .setPositiveButton(R.string.mv_gui_close_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The close button is the only exit the builder adds. It cancels the
                        // dialog.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(mListView);

        mListAdapter = new DetailsAdapter(getActivity());
        // getDetails returns a fresh copy of the rows. Clearing the manager later, as onDestroy
        // does, does not empty this adapter's list.
        mListAdapter.setDetails(mItemDetails.getDetails());
        mListView.setAdapter(mListAdapter);
        mListView.setItemsCanFocus(true);
        mListView.setDividerHeight(0);
        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the metadata is null, nothing is stored, and onCreate then restores null.
        if (mVideoMetadata != null) {
            outState.putParcelable(BUNDLE_VIDEO_METADATA, mVideoMetadata);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy drops the manager's context, and setMetadata needs that context, so the manager
        // must not be reused after this call.
        mItemDetails.destroy();
    }

    private static class DetailsAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private List<PlayerDetailsItem> mDetails;

        public DetailsAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void setDetails(List<PlayerDetailsItem> details) {
            mDetails = details;
        }

        @Override
        public int getCount() {
            // setDetails must run before the list asks for its count. onCreateDialog calls it
            // before setAdapter.
            return mDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return mDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so rows cannot be clicked or selected and only display text.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView = convertView;

            if (convertView == null) {
                contentView = mLayoutInflater.inflate(R.layout.player_detail_item, parent, false);
            }

            TextView textView = (TextView) contentView.findViewById(R.id.detail_text);
            MarginLayoutParams params = (MarginLayoutParams) textView.getLayoutParams();
            // The margins are reset on each bind, including for recycled views, before
            // adjustTextViewPosition sets the bottom margin again.
            params.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(params);

            PlayerDetailsItem item = mDetails.get(position);
            if (item != null) {
                textView.setText(item.getMessage());
                textView.setContentDescription(item.getMessageDescription());
                setupDetailView(contentView, item, textView);
            } else {
                // Clears the text so a recycled row does not show a previous item's text.
                textView.setText(null);
            }

            return contentView;
        }

        private void setupDetailView(View view, PlayerDetailsItem details, TextView text) {
            adjustTextViewPosition(text);
        }

        /**
         * Adjust TextView position depending on current font size set in settings.
         *
         * @param text TextView displaying detail text.
         */
        private void adjustTextViewPosition(TextView text) {
            int defaultMargin = mContext.getResources().getDimensionPixelSize(
                    R.dimen.player_details_dialog_text_margin);
            Configuration currentConfig = mContext.getResources().getConfiguration();
            float scaleFactor = currentConfig.fontScale;

            // Any departure of fontScale from 1, up or down, shrinks the margin. For example, with
            // a 20px default margin, a scale of 1.3 gives 20 - 20*0.3/2 = 17. A scale of 0.85
            // gives 18.5, which the cast truncates to 18.
            int bottomMargin = (int) (defaultMargin - defaultMargin
                    * Math.abs(scaleFactor - 1) / 2);

            // These casts require detail_text to sit directly inside a RelativeLayout in
            // player_detail_item. Any other parent's LayoutParams throws ClassCastException.
            ViewGroup.LayoutParams params = text.getLayoutParams();
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((MarginLayoutParams) params).setMargins(
                    0, 0,
                    0, bottomMargin);

            text.setLayoutParams(params);
        }
    }
}
