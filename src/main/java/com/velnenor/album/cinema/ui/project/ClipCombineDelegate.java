/*
 * Lets a fragment run clip combines through ClipCombineActivity and reattach to one still in
 * progress. The fragment must forward onAttach, onStart, onStop and onDetach in that order, since
 * the bind and unbind use the context stored in onAttach. Both launches use REQUEST_COMBINE_CLIP,
 * so the fragment receives the combine result under one request code.
 */
package com.velnenor.album.cinema.ui.project;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.VideoCombineService;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;

/**
 * Delegates clip combine to a service and provides information about it.
 */
class ClipCombineDelegate implements ServiceConnection {

    public static final int REQUEST_COMBINE_CLIP = 1000;

    /**
     * Request code of the back-stack PendingIntent; with FLAG_UPDATE_CURRENT every call reuses the
     * same PendingIntent and replaces its extras.
     */
    private static final int CODE_NOTIFY = 651;

    private final Fragment mFragment;
    private Context mContext;

    private IVideoCombineService mService;

    /**
     * Constructor.
     *
     * @param fragment the {@link Fragment} communicate to caller.
     */
    public ClipCombineDelegate(Fragment fragment) {
        mFragment = fragment;
    }

    public void onAttach(Context context) {
        mContext = context;
    }

    public void onStart() {
        Intent intent = new Intent(mContext, VideoCombineService.class);
        mContext.bindService(intent, this, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        // Must follow the bindService made in onStart with this same connection.
        mContext.unbindService(this);
    }

    public void onDetach() {
        mContext = null;
    }

    /**
     * Start ClipCombineActivity's combination clip action.
     */
    public void startCombineAction(String projectKey, Bundle format, ArrayList<Uri> videoUris,
            StorageType storageType) {
        mFragment.startActivityForResult(ClipCombineActivity.getCombineClipsActionIntent(mContext,
                projectKey, format, videoUris, getPendingIntent(), storageType), REQUEST_COMBINE_CLIP);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Runs after every bind, so each time the fragment starts while a combine is running it
        // reopens the progress view and waits for its result.
        mService = (IVideoCombineService) service;
        if (isCombiningCombineService()) {
            mFragment.startActivityForResult(ClipCombineActivity
                    .getShowProgressActionIntent(mContext, getPendingIntent()), REQUEST_COMBINE_CLIP);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Do nothing
    }

    private boolean isCombiningCombineService() {
        try {
            return mService.isCombining();
        } catch (RemoteException remoteException) {
            // the process of VideoCombineService is crashed
            return false;
        }
    }

    /**
     * Wraps the hosting activity's intent with its parent stack; requires the fragment to be
     * attached to an activity.
     */
    private PendingIntent getPendingIntent() {
        return TaskStackBuilder.create(mContext).addNextIntentWithParentStack(mFragment.getActivity()
                .getIntent()).getPendingIntent(CODE_NOTIFY,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
