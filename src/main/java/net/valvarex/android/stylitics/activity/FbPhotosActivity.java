/*
 * Shows the signed-in Facebook user's photos in a paging grid, with tabs for uploaded and tagged
 * photos, and lets the user pick one to save. onCreate builds the grid in place of the layout's
 * list. It then either loads with the current token or runs a Facebook login whose success
 * triggers the load. loadPhotos sends a Graph "me/photos" request. onCompleted, the shared
 * callback, accepts only the latest request, replaces or extends the photo list that the adapter
 * also reads, and stores the next-page URL that drives further loads. Tapping a photo opens a
 * viewer; when it returns OK, the photo is downloaded to the file given in the extras, if any, and
 * the activity finishes with RESULT_OK.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.LoadMoreGridView;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.FbPhotoModel;
import net.valvarex.android.stylitics.util.BitmapUtils;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FbPhotosActivity extends BaseActivity implements GraphRequest.Callback {
	/**
	 * Serves both as the permission set the current token must already hold and as the set
	 * requested when logging in.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("user_photos");
	private static final int REAUTH_ACTIVITY_CODE = 100;

	/**
	 * Request code for the image viewer, matched in onActivityResult.
	 */
	private final int REQUEST_SELECT_FB_PHOTO = 1;
	private LoadMoreGridView mGv;
	private LoadingView mPbLoading;
	private PhotosAdapter mAdapter;
	/**
	 * The adapter holds this same list, so clearing or appending here and then calling
	 * notifyDataSetChanged is what updates the grid.
	 */
	private ArrayList<FbPhotoModel> mPhotos = new ArrayList<FbPhotoModel>();
	/**
	 * Empty means the next load fetches a first page; otherwise it holds the "next" URL from the
	 * last response's paging object.
	 */
	private String mPaginateNextUrl = "";
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item);
	private RadioButton mRbUploaded;
	private RadioButton mRbTagged;
	private RadioButton mSelectedTab;
	/**
	 * Read from the "save_photo_to_file" extra; when null, a chosen photo is not downloaded.
	 */
	private File mFileDestination;
	private FbPhotoModel mLastClickedItem;
	private CallbackManager mCallbackManager;
	/**
	 * The latest request sent; responses from any other request are ignored.
	 */
	private GraphRequest mPendingRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_push_content);
		initContent(R.layout.layout_listview);
		// init must run before loading, because loadPhotos uses the loading view, the grid and the
		// selected tab that it sets up.
		init();
		checkExtras(getIntent());
		checkAndLoadPhotos();
	}

	private void checkAndLoadPhotos() {
		// The photos are read with the current token once it holds the photos permission;
		// otherwise Facebook is asked to log in first.
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired() && token.getPermissions().containsAll(PERMISSIONS)) {
			loadPhotos();
		} else {
			startFacebook();
		}
	}

	private void init() {
		showBackButton();
		
		// Without a title bar both tab buttons and mSelectedTab stay null, so in loadPhotos null
		// == null holds and requests always ask for uploaded photos.
		if (mTitleBar != null) {
			ViewGroup vg = mTitleBar.getCenterContainer();
			vg.removeAllViews();
			getLayoutInflater().inflate(R.layout.top_bar_text2, vg);
			mRbUploaded = (RadioButton)vg.findViewById(R.id.tb_menu_text1);
			mRbTagged = (RadioButton)vg.findViewById(R.id.tb_menu_text2);
			mRbUploaded.setText("Uploaded");
			mRbUploaded.setPadding(0, 0, 0, 0);
			mRbUploaded.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mRbUploaded.setOnClickListener(mTabClicked);
			mRbTagged.setText("Tagged");
			mRbTagged.setPadding(0, 0, 0, 0);
			mRbTagged.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mRbTagged.setOnClickListener(mTabClicked);
			mSelectedTab = mRbUploaded;
			mSelectedTab.setChecked(true);
		}
		// Replace the layout's list view with a grid at the same position
		ListView lv = (ListView)findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup)lv.getParent();
		int lvIndex = parent.indexOfChild(lv);
		parent.removeView(lv);
		mGv = new LoadMoreGridView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.titlebar);
		mGv.setLayoutParams(lp);
		parent.addView(mGv, lvIndex);
		mGv.setSelector(android.R.color.transparent);
		mGv.setVerticalFadingEdgeEnabled(false);
		mGv.setClipToPadding(false);
		mGv.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.shelve_image_width));
		mGv.setHorizontalSpacing((int)Utils.convertDpToPixel(1, this));
		mGv.setVerticalSpacing(Math.round(Utils.convertDpToPixel(4, FbPhotosActivity.this)));
		mGv.setGravity(Gravity.CENTER_HORIZONTAL);
		mGv.setNumColumns(GridView.AUTO_FIT);
		mGv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		int gridPadding = getResources().getDimensionPixelSize(R.dimen.general_spacing_correction);
		mGv.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
		mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
		mAdapter = new PhotosAdapter(this, mPhotos, mImageOptions);
		mGv.setAdapter(mAdapter);
		// Image loading pauses while the user drags the grid but continues during a fling.
		AbsListView.OnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
		mGv.setOnScrollListener(listener);
		mGv.setOnLoadMoreListener(new LoadMoreGridView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// After the last page the response has no "next" link, the URL becomes empty, and
				// scrolling to the end sends nothing more.
				if (!TextUtils.isEmpty(mPaginateNextUrl)) {
					loadPhotos();
				}
			}
		});
		mGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions index straight into mPhotos because the adapter shows that list
				// in order.
				System.out.println("Download: " + mPhotos.get(position).getImageUrl());
				mLastClickedItem = mPhotos.get(position);
				Intent intent = new Intent().setClass(FbPhotosActivity.this, ViewImageActivity.class);
				intent.putExtra("image_url", mLastClickedItem.getImageUrl());
				intent.putExtra("selection_mode_text", getString(R.string.save));
				startActivityForResult(intent, REQUEST_SELECT_FB_PHOTO);
			}
		});
	}
	
	private View.OnClickListener mTabClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the tab already selected does nothing. Switching tabs clears the cursor so
			// the next load is a first page that replaces the grid, and the new request supersedes
			// any page still loading for the old tab.
			if (mSelectedTab != v) {
				mGv.onLoadMoreComplete();
				mPaginateNextUrl = "";
				mSelectedTab = (RadioButton)v;
				checkAndLoadPhotos();
			}
		}
	};

	private void checkExtras(Intent intent) {
		mFileDestination = (File)intent.getSerializableExtra("save_photo_to_file");
	}

	private void startFacebook() {
		// A new callback manager is made for each login; onActivityResult forwards results to it
		// so onSuccess can fire. A cancelled or failed login loads nothing.
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				tokenUpdated();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(this, PERMISSIONS);
	}

	public void loadPhotos() {
		mPbLoading.setVisibility(View.VISIBLE);
		Bundle params = new Bundle();
		// For example, "...me/photos?fields=source&limit=100&after=abc&type=uploaded" gives
		// fields, limit and after; type is left out and is added back below only for the uploaded
		// tab.
		if (!TextUtils.isEmpty(mPaginateNextUrl)) {
			// Reuse the query parameters of the next page URL, except "type"
			try {
				URI uri = new URI(mPaginateNextUrl);
				List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, "UTF-8");
				for (NameValuePair nvp : queryParams) {
					if (!"type".equals(nvp.getName())) {
						params.putString(nvp.getName(), nvp.getValue());
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		else {
			// A first page asks for these four fields and up to 100 photos.
			params.putString("fields", "source,id,created_time,picture");
			params.putString("limit", "100");
		}

		if (mSelectedTab == mRbUploaded) {
			params.putString("type", "uploaded");
		}
		// A first page, tagged or uploaded, replaces the grid; a next page adds to it.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.GET, this);
		// The tag records whether this is a first page, which tells onCompleted to clear the list.
		request.setTag(TextUtils.isEmpty(mPaginateNextUrl));
		mPendingRequest = request;
		request.executeAsync();
	}

	@Override
	public void onCompleted(GraphResponse response) {
		// Only the most recently sent request updates the grid and the paging cursor.
		if (response.getRequest() != mPendingRequest) {
			return;
		}
		// The spinner and load-more state are reset before the error check, so a failed page
		// leaves the cursor unchanged and the next scroll retries the same URL.
		mPendingRequest = null;
		mPbLoading.setVisibility(View.GONE);
		mGv.onLoadMoreComplete();
		JSONObject result = response.getJSONObject();
		if (response.getError() != null || result == null) {
			return;
		}
		if (Boolean.TRUE.equals(response.getRequest().getTag())) {
			mPhotos.clear();
		}
		JSONArray photos = result.optJSONArray("data");
		for (int i = 0; photos != null && i < photos.length(); i++) {
			mPhotos.add(FbPhotoModel.fromJSON(photos.optJSONObject(i)));
		}
		JSONObject paging = result.optJSONObject("paging");
		// optString returns "" when "next" is missing, which ends paging.
		mPaginateNextUrl = paging != null ? paging.optString("next") : "";
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded before the switch so that login results reach the LoginManager
		// callback.
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		// Only an OK result from the viewer does anything; cancelling the viewer keeps this grid
		// open.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case REQUEST_SELECT_FB_PHOTO:
						if (mLastClickedItem!=null){
							if (mFileDestination != null) {
								// The download runs off the main thread. A failure shows a toast
								// and keeps the activity open; success returns RESULT_OK with an
								// empty intent, leaving the image in the file the caller supplied.
								new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected void onPreExecute() {
										showLoading("Downloading");
									}

									@Override
									protected Boolean doInBackground(Void... params) {
										boolean result;
										try {
											result = BitmapUtils.downloadUrlToStream(mLastClickedItem.getImageUrl(), new FileOutputStream(mFileDestination));
										} catch (FileNotFoundException e1) {
											e1.printStackTrace();
											result = false;
										}
										return result;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										hideLoading();
										if (!result) {
											Toast.makeText(FbPhotosActivity.this, "Error downloading image", Toast.LENGTH_SHORT).show();
										}
										else {
											Intent intent = new Intent();
											setResult(RESULT_OK, intent);
											finish();
										}
									}
								}.execute();
							}
							else {
								// With no destination file the activity returns RESULT_OK without
								// downloading and without saying which photo was chosen.
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						}
						break;
				}
		}
	}

	/**
	 * Called after a successful login, when the token should now hold the photo permission.
	 */
	private void tokenUpdated() {
		Log.i("bbbbbbb", "tokenUpdated -----");
		loadPhotos();
	}

	/**
	 * Presents the photo list as fixed-size framed thumbnails.
	 */
	private static class PhotosAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * The constructor replaces this initial list with the activity's shared list.
		 */
		private ArrayList<FbPhotoModel> mPhotos = new ArrayList<FbPhotoModel>();
		private DisplayImageOptions mImageOptions;
		private AbsListView.LayoutParams mPhotoLayoutParams;

		public PhotosAdapter(Context ctx, ArrayList<FbPhotoModel> photos, DisplayImageOptions imageOptions) {
			mPhotos = photos;
			mImageOptions = imageOptions;
			mContext = ctx;
			// One LayoutParams instance, sized from the shelve image dimensions, is shared by
			// every cell.
			mPhotoLayoutParams = new AbsListView.LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.shelve_image_width),
					mContext.getResources().getDimensionPixelSize(R.dimen.shelve_image_height));
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public FbPhotoModel getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShelvePhoto shelvePhoto = null;
			// A new cell gets its frame and size once; a recycled cell keeps them and only has its
			// image replaced.
			if (convertView == null) {
				shelvePhoto = new ShelvePhoto(mContext);
				shelvePhoto.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.photo_frame2));
				shelvePhoto.setLayoutParams(mPhotoLayoutParams);
			}
			else {
				shelvePhoto = (ShelvePhoto)convertView;
			}
			// Loads the thumbnail URL, while a click opens the full image URL.
			ImageLoader.getInstance().displayImage(getItem(position).getThumbnailUrl(), shelvePhoto, mImageOptions);
			return shelvePhoto;
		}
	}
}
