package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Grid view that asks its OnLoadMoreListener for more once the last item scrolls into view. It
 * asks once, and again only after onLoadMoreComplete. A scroll listener set on it still gets every
 * scroll event.
 */
public class LoadMoreGridView extends GridView {

	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mIsLoadingMore;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public LoadMoreGridView(Context context) {
		this(context, null);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(mScrollListener);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
	}

	private final OnScrollListener mScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			if (mOnLoadMoreListener != null && !mIsLoadingMore && totalItemCount > 0
					&& firstVisibleItem + visibleItemCount >= totalItemCount) {
				mIsLoadingMore = true;
				mOnLoadMoreListener.onLoadMore();
			}
		}
	};
}
