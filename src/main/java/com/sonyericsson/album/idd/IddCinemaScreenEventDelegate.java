/*
 * Sends at most one screen-change event per onStart. It fires on the first trackScreenEventIfNeed
 * call whose package name IddCinemaHelper resolves, and tags the event with the launch screen if
 * one was set.
 */
package com.sonyericsson.album.idd;

import android.util.Pair;

public class IddCinemaScreenEventDelegate {

    private boolean mShouldSendIddEvent = false;

    private IddCinemaScreenName mScreenName;

    private IddCinemaScreenName mLaunchedFrom;

    public void onStart() {
        mShouldSendIddEvent = true;
    }

    /**
     * Disarms the pending event and forgets the launch source, so a later start does not reuse it.
     */
    public void onStop() {
        mShouldSendIddEvent = false;
        mLaunchedFrom = null;
    }

    /**
     * Returns true whenever the name resolves, whether or not an event was sent.
     */
    public boolean trackScreenEventIfNeed(String pkgName) {
        if (null == pkgName) {
            return false;
        }

        Pair<IddCinemaScreenName, IddCinemaContentType> pair
                = IddCinemaHelper.getContentTypes(pkgName);
        if (null != pair) {
            mScreenName = pair.first;

            if (mShouldSendIddEvent) {
                IddCinemaScreenEvent event = IddCinemaScreenEvent.create().to(mScreenName);
                if (null != mLaunchedFrom) {
                    event.from(mLaunchedFrom);
                }
                event.trackEvent();

                mShouldSendIddEvent = false;
            }

            return true;
        }
        return false;
    }

    public void setLaunchedFrom(IddCinemaScreenName screenName) {
        mLaunchedFrom = screenName;
    }

}
