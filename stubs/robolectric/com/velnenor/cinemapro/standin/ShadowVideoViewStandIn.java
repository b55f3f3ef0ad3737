/*
 * Stand-in for the display's surface behind a VideoView, under Robolectric. A VideoView is a
 * SurfaceView, and the SurfaceView stand-in (ShadowSurfaceViewStandIn) takes the place of
 * Robolectric's ShadowSurfaceView, of which Robolectric's ShadowVideoView is a kind; so a VideoView
 * gets this shadow, a kind of the stand-in: its surface is created as the SurfaceView stand-in's
 * is, and the VideoView then plays through the MediaPlayer (its stand-in) as on a device.
 */
package com.velnenor.cinemapro.standin;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowVideoViewStandIn extends ShadowSurfaceViewStandIn {
}
