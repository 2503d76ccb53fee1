/*
 * A titled list panel with a progress spinner, inflated from the options_bar_listing layout. Taps
 * on list rows are forwarded to an OptionsBarListingCallbacks delegate together with the caller
 * id, so one delegate can serve several panels and tell them apart. The adapter, caller id and
 * added flag are plain state set by the caller, and the flag is only stored and returned.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;

public class OptionsBarListing extends FrameLayout {

	private TextView mTvTitle;
	private ListView mLv;
	private ProgressBar mPbLoading;

	private BaseAdapter mAdapter;
	private OptionsBarListingCallbacks mDelegate;

	/**
	 * Passed back unchanged with every row click; defaults to 0.
	 */
	private int mCallerId = 0;

	private boolean mIsAdded = false;

	public OptionsBarListing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public OptionsBarListing(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public OptionsBarListing(Context context) {
		super(context);

		init();
	}

	private void init() {
		View containerView = LayoutInflater.from(getContext()).inflate(
				R.layout.options_bar_listing, this, true);

		mLv = (ListView) containerView.findViewById(android.R.id.list);
		mTvTitle = (TextView) containerView.findViewById(R.id.dlg_title);
		mPbLoading = (ProgressBar) containerView
				.findViewById(R.id.progress_loading);

		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// With no delegate set, taps are ignored. Example: caller id 2 and the first row
				// tapped gives onOptionsBarListItemClick(2, 0, id).
				if (mDelegate != null) {
					mDelegate.onOptionsBarListItemClick(mCallerId, position, id);
				}

			}
		});
	}

	public void showLoading() {
		// Only the progress bar changes; the list and title stay as they are.
		mPbLoading.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		mPbLoading.setVisibility(View.GONE);
	}

	public String getTitle() {
		return mTvTitle.getText().toString();
	}

	public void setTitle(String mTitle) {
		mTvTitle.setText(mTitle);
	}

	public int getCallerId() {
		return mCallerId;
	}

	public void setCallerId(int mCallerId) {
		this.mCallerId = mCallerId;
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public OptionsBarListingCallbacks getDelegate() {
		return mDelegate;
	}

	public void setmDelegate(OptionsBarListingCallbacks mDelegate) {
		this.mDelegate = mDelegate;
	}

	public void setAdapter(BaseAdapter mAdapter) {
		this.mAdapter = mAdapter;

		// A null adapter is stored, but the list keeps whatever adapter it already had, so
		// getAdapter can return null while rows are still shown.
		if (mAdapter != null) {
			mLv.setAdapter(mAdapter);
		}
	}

	public boolean isAdded() {
		return mIsAdded;
	}

	public void setIsAdded(boolean mIsAdded) {
		this.mIsAdded = mIsAdded;
	}

	public interface OptionsBarListingCallbacks {
		public void onOptionsBarListItemClick(int callerId, int position, long id);
	}
}
