/*
 * Scroll-state changes drive the given ImageLoader: idle resumes it, while dragging and settling
 * pause it only when their flag, fixed at construction, is set.
 */
package net.valvarex.android.stylitics.util;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView counterpart of UIL's PauseOnScrollListener: image loading pauses while the list is
 * dragged (pauseOnScroll) or flung (pauseOnFling) and resumes when it comes to rest.
 */
public class RecyclerPauseOnScroll extends RecyclerView.OnScrollListener {

    private final ImageLoader mImageLoader;
    private final boolean mPauseOnScroll;
    private final boolean mPauseOnFling;

    public RecyclerPauseOnScroll(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        mImageLoader = imageLoader;
        mPauseOnScroll = pauseOnScroll;
        mPauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any other state value matches no case and leaves the loader as it is.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // No flag guards this resume, so it also lifts a pause made by other code on the
                // same loader.
                mImageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (mPauseOnScroll) {
                    mImageLoader.pause();
                }
                break;
            // With pauseOnScroll true and pauseOnFling false, a drag pauses loading and the fling
            // after it changes nothing, so the loader stays paused until idle.
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (mPauseOnFling) {
                    mImageLoader.pause();
                }
                break;
        }
    }
}
