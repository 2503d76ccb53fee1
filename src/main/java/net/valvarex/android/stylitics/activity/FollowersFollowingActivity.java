/*
 * Shows the logged-in user's followers or the users they follow in one list, switched by two
 * title-bar tabs. init builds the tabs and the list, reads the starting tab from the intent and
 * requests page 1. Each tab click or retry resets mListItems to a single invite stripe, calls
 * cancel on the shared list NetworkHelper and sends a GET. The response callback rebuilds the list
 * with one PeopleItem per user, while a failure leaves only the stripe and may offer a retry
 * dialog. Follow buttons flip the item at once, adjust the stored following count and send the
 * change through a second helper.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.PeopleItem;
import net.valvarex.android.stylitics.adapter.StripeItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.TopBarRadioButton;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.UserShortModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersFollowingActivity extends BaseActivity
{
	/**
	 * These values are both the accepted EXTRA_SELECTED_OPTION values and the states of
	 * mSelectedOption; any other extra, including a missing one, opens the followers tab.
	 */
	public final static String TAG_FOLLOWERS = "followers";
	public final static String TAG_FOLLOWING = "following";

	public static final String EXTRA_SELECTED_OPTION = "selected_option";

	/**
	 * Passed to each list item as its view type; the adapter is built for 2 types, so values must
	 * stay 0 and 1.
	 */
	private static final int VIEW_TYPE_PEOPLE = 0;
	private static final int VIEW_TYPE_STRIPE = 1;

	/**
	 * Placeholder image options; the male set is chosen only when an item's gender is Male, and
	 * this one is used for every other value.
	 */
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_female, null, true).build();
	private DisplayImageOptions mImageOptionsMale = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_male, null, true).build();

	private ListView mLv;
	private LoadingView mPbLoading;

	/**
	 * Sent as page_size, and also the threshold below which a response's length is taken as the
	 * user's full count.
	 */
	private final int PAGE_SIZE = 200;
	private ComplexListAdapter mAdapter;
	private NetworkHelper mFollowersAndFollowingNetworkHelper;

	private NetworkHelper mFollowUnfollowNetworkHelper;

	private TopBarRadioButton mRbFollowers;
	private TopBarRadioButton mRbFollowing;

	/**
	 * Holds the current tab, so a click on the tab already shown does not reload it.
	 */
	private String mSelectedOption = "";
	/**
	 * Formatted into both service URLs; it is set only when init finds a title bar.
	 */
	private long mLoggeUserId;

	private LinearLayout mContainerOptions;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// activity animation on start 
		overridePendingTransitionEnter();
		// init contents
		setContentView( R.layout.layout_main_overlap_content );
		initContent( R.layout.layout_listview );

		// Must run after the layouts are set, since it looks up the tab, list and panel views.
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The adapter stays null when init skipped setup because there was no title bar.
		if ( mAdapter != null )
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// activity animation on finish
		overridePendingTransitionExit();
	}

	private void init()
	{
		showBackButton();
		// All setup depends on this check; without a title bar no adapter, helpers or listeners
		// exist and nothing is loaded.
		if ( mTitleBar != null )
		{
			mLoggeUserId = mApplication.getLoggedUser().getId();
			showBackButton();

			ViewGroup vg = mTitleBar.getCenterContainer();
			vg.removeAllViews();
			getLayoutInflater().inflate( R.layout.top_bar_text2, vg );
			mRbFollowers = (TopBarRadioButton) vg.findViewById( R.id.tb_menu_text1 );
			mRbFollowing = (TopBarRadioButton) vg.findViewById( R.id.tb_menu_text2 );

			mRbFollowers.setText( getString( R.string.followers ) );
			mRbFollowers.setPadding( 0, 0, 0, 0 );
			mRbFollowers.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16.0f );
			mRbFollowers.setOnClickListener( mFollowersClickListener );

			mRbFollowing.setText( getString( R.string.following ) );
			mRbFollowing.setPadding( 0, 0, 0, 0 );
			mRbFollowing.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16.0f );
			mRbFollowing.setOnClickListener( mFollowingClickListener );

			// Gives the divider between the tabs the same pixel height as the tab text.
			findViewById( R.id.divider1 ).getLayoutParams().height = (int) mRbFollowers.getTextSize();
			findViewById( R.id.divider1 ).setVisibility( View.VISIBLE );

			mFollowersAndFollowingNetworkHelper = new NetworkHelper( mMyFollowersAndFollowingNetworkCallbacks );
			mFollowUnfollowNetworkHelper = new NetworkHelper( mMyFollowUnfollowNetworkCallbacks );

			mPbLoading = (LoadingView) findViewById( R.id.progress_loading );

			mLv = (ListView) findViewById( android.R.id.list );
			mLv.setSelector( getResources().getDrawable( android.R.color.transparent ) );
			// Top padding of one title-bar height, with clipping off, starts the first row below
			// the overlapping title bar while rows can still scroll beneath it.
			mLv.setPadding( 0, getResources().getDimensionPixelSize( R.dimen.titlebar_height ), 0, 0 );
			mLv.setClipToPadding( false );
			// The last argument is the view type count and matches VIEW_TYPE_PEOPLE and
			// VIEW_TYPE_STRIPE.
			mAdapter = new ComplexListAdapter( getApplicationContext(), mListItems, 2 );
			mLv.setAdapter( mAdapter );

			mContainerOptions = (LinearLayout) findViewById( R.id.container_options );
			// Fills the invite/share panel that the stripe toggles and onOptionItemClick handles.
			getLayoutInflater().inflate( R.layout.options_bar_chat_invite_share, mContainerOptions, true );

			// Seeds both tab labels from the cached user counts before any response arrives, using
			// 0 when no user is stored.
			updateFollowersCountAndStore( mApplication.getLoggedUser() != null ? mApplication.getLoggedUser().getFollowersCount() : 0 );
			updateFollowingCountAndStore( mApplication.getLoggedUser() != null ? mApplication.getLoggedUser().getFollowingCount() : 0 );

			// getStringExtra may return null; that case fails the equals check below and falls to
			// the followers tab.
			mSelectedOption = getIntent().getStringExtra( EXTRA_SELECTED_OPTION );

			if ( TAG_FOLLOWING.equals( mSelectedOption ) )
			{
				if ( mRbFollowing != null )
				{
					mRbFollowing.setChecked( true );
					loadFollowingUsers( 1 );
				}
			}
			else
			{
				mSelectedOption = TAG_FOLLOWERS;
				if ( mRbFollowers != null )
				{
					mRbFollowers.setChecked( true );
					loadFollowers( 1 );
				}
			}
		}
	}

	/**
	 * Stores the count on the cached logged-in user and relabels the tab, using the singular only
	 * for exactly 1, e.g. 1 gives "1 Follower" and 0 gives "0 Followers".
	 */
	private void updateFollowersCountAndStore( int count )
	{
		if ( mApplication.getLoggedUser() != null )
		{
			mApplication.getLoggedUser().setFollowersCount( count );
		}
		mRbFollowers.setText( count + ( count == 1 ? " Follower" : " Followers" ) );
	}

	/**
	 * Same store-and-relabel as the followers version, with one label form for every count.
	 */
	private void updateFollowingCountAndStore( int count )
	{
		if ( mApplication.getLoggedUser() != null )
		{
			mApplication.getLoggedUser().setFollowingCount( count );
		}
		mRbFollowing.setText( count + " Following" );
	}

	View.OnClickListener mFollowersClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			// The state changes before the load, so a second click on this tab while it is loading
			// is ignored.
			if ( !TAG_FOLLOWERS.equals( mSelectedOption ) )
			{
				mSelectedOption = TAG_FOLLOWERS;
				loadFollowers( 1 );
			}
		}
	};

	View.OnClickListener mFollowingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			if ( !TAG_FOLLOWING.equals( mSelectedOption ) )
			{
				mSelectedOption = TAG_FOLLOWING;
				loadFollowingUsers( 1 );
			}
		}
	};

	/**
	 * Hides the panel if it is showing. Otherwise it hides the invite-code and social rows, sets
	 * the invite title and shows the panel. Any exception from a missing view is swallowed, so the
	 * panel still appears.
	 */
	private void toggleOptionbar()
	{
		if ( mContainerOptions.getVisibility() == View.VISIBLE )
		{
			mContainerOptions.setVisibility( View.GONE );
		}
		else
		{
			try
			{
				mContainerOptions.findViewById( R.id.dlg_invite_code ).setVisibility( View.GONE );
				mContainerOptions.findViewById( R.id.dlg_invite_code_copy ).setVisibility( View.GONE );
				mContainerOptions.findViewById( R.id.dlg_facebook ).setVisibility( View.GONE );
				mContainerOptions.findViewById( R.id.dlg_twitter ).setVisibility( View.GONE );
				TextView tvTitle = ( (TextView) mContainerOptions.findViewById( R.id.dlg_title ) );
				tvTitle.setText( getString( R.string.invite_friends ) );
			}
			catch ( Exception ex )
			{
			}
			mContainerOptions.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Clears the old tab's users at once so they never show under the new tab. Both tabs share one
	 * helper, so cancel is called on it before the new request. A malformed URL goes to the
	 * failure callback with a null result, the same path as a network error.
	 */
	private void loadFollowingUsers( int page )
	{
		mListItems.clear();
		mListItems.add( new StripeItem( VIEW_TYPE_STRIPE, getString( R.string.stripe_invite_friends_to_closetspace ), mStripeItemCallbacks, false ) );
		mAdapter.notifyDataSetChanged();
		mFollowersAndFollowingNetworkHelper.cancel();
		mPbLoading.setVisibility( View.VISIBLE );

		final String url = String.format( StyliticsCommon.Services.USER_FOLLOWING.url, mLoggeUserId );
		HttpRequest request = new HttpRequest( url );
		request.setMethod( HttpRequest.REQUEST_METHOD.GET );
		request.setParameter( "auth_token", mApplication.getUserToken() );
		request.setParameter( "page", page );
		request.setParameter( "page_size", PAGE_SIZE );

		mPbLoading.setVisibility( View.VISIBLE );

		try
		{
			mFollowersAndFollowingNetworkHelper.loadURLString( request, StyliticsCommon.Services.USER_FOLLOWING.id );
		}
		catch ( MalformedURLException e )
		{
			mMyFollowersAndFollowingNetworkCallbacks.onConnectionFailed( null, StyliticsCommon.Services.USER_FOLLOWING.id, null );
		}
	}

	/**
	 * Same sequence as loadFollowingUsers with the followers service; the id passed here comes
	 * back as serviceId and picks which count is updated and which load a retry repeats.
	 */
	private void loadFollowers( int page )
	{
		mListItems.clear();
		mListItems.add( new StripeItem( VIEW_TYPE_STRIPE, getString( R.string.stripe_invite_friends_to_closetspace ), mStripeItemCallbacks, false ) );
		mAdapter.notifyDataSetChanged();
		mFollowersAndFollowingNetworkHelper.cancel();
		mPbLoading.setVisibility( View.VISIBLE );

		final String url = String.format( StyliticsCommon.Services.USER_FOLLOWERS.url, mLoggeUserId );
		HttpRequest request = new HttpRequest( url );
		request.setMethod( HttpRequest.REQUEST_METHOD.GET );
		request.setParameter( "auth_token", mApplication.getUserToken() );
		request.setParameter( "page", page );
		request.setParameter( "page_size", PAGE_SIZE );

		mPbLoading.setVisibility( View.VISIBLE );

		try
		{
			mFollowersAndFollowingNetworkHelper.loadURLString( request, StyliticsCommon.Services.USER_FOLLOWERS.id );
		}
		catch ( MalformedURLException e )
		{
			mMyFollowersAndFollowingNetworkCallbacks.onConnectionFailed( null, StyliticsCommon.Services.USER_FOLLOWERS.id, null );
		}
	}

	/**
	 * The adapter's backing list; every rebuild changes it in place and then notifies the adapter,
	 * with the stripe always at index 0.
	 */
	private ArrayList<IComplexListItem> mListItems = new ArrayList<IComplexListItem>();
	NetworkHelper.NetworkHelperCallbacks mMyFollowersAndFollowingNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks()
	{
		@Override
		public void onJSONReceived( JSONObject object, Integer serviceId, Object tag )
		{
			// Replies for any other service id are ignored.
			if ( serviceId == StyliticsCommon.Services.USER_FOLLOWERS.id || serviceId == StyliticsCommon.Services.USER_FOLLOWING.id )
			{
				// Rebuilt from scratch on each reply, so the list holds the stripe followed by
				// this response's users.
				mListItems.clear();
				mListItems.add( new StripeItem( VIEW_TYPE_STRIPE, getString( R.string.stripe_invite_friends_to_closetspace ), mStripeItemCallbacks, false ) );

				try
				{
					// A reply without a "data" array throws JSONException and takes the failure
					// path.
					JSONArray items = object.getJSONArray( "data" );

					int curPage = 1;
					int numPages = 1;

					if ( serviceId == StyliticsCommon.Services.USER_FOLLOWERS.id )
					{
						// The tab count becomes the number of entries in this response only when
						// the page is not full, since a full page may be capped by PAGE_SIZE.
						if ( items.length() < PAGE_SIZE )
							updateFollowersCountAndStore( items.length() );
					}
					else if ( items.length() < PAGE_SIZE )
					{
						updateFollowingCountAndStore( items.length() );
					}

					// Each entry becomes a circular PeopleItem wired to onPeopleItemCallbacks;
					// e.g. an entry whose gender is Male gets mImageOptionsMale.
					for ( int i = 0; i < items.length(); i++ )
					{
						JSONObject itemObj = items.getJSONObject( i );
						PeopleItem item = new PeopleItem( VIEW_TYPE_PEOPLE, UserShortModel.fromJson( itemObj ), mLoggeUserId );
						item.setCircularMode( true );
						item.setDelegate( onPeopleItemCallbacks );
						item.setImageDisplayOptions( item.getGender() == UserModel.Gender.Male ? mImageOptionsMale : mImageOptions );

						mListItems.add( item );
					}

					if ( curPage < numPages )
					{
						loadFollowingUsers( 2 );
					}
					else
					{
						mPbLoading.setVisibility( View.GONE );
					}
				}
				catch ( JSONException e )
				{
					// The failure path clears the list again, so users parsed before the error are
					// dropped; the finally block still notifies the adapter afterwards.
					onConnectionFailed( null, serviceId, null );
					e.printStackTrace();
				}
				finally
				{
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onConnectionFailed( AsyncURLConnectionResult resultObj, final Integer serviceId, final Object tag )
		{
			// When the base activity handles the error itself, the spinner and the list are left
			// as they are.
			if ( processGeneralNetworkError( resultObj, serviceId, tag ) )
				return;

			mPbLoading.setVisibility( View.GONE );

			// Any unhandled failure, for either service, leaves only the invite stripe.
			mListItems.clear();
			mListItems.add( new StripeItem( VIEW_TYPE_STRIPE, getString( R.string.stripe_invite_friends_to_closetspace ), mStripeItemCallbacks, false ) );
			mAdapter.notifyDataSetChanged();

			if ( serviceId == StyliticsCommon.Services.USER_FOLLOWERS.id || serviceId == StyliticsCommon.Services.USER_FOLLOWING.id )
			{
				// do not show dialogs if activity onBackground
				if ( BaseActivity.isOnBackground )
					return;

				// The retry dialog is offered only when the device is online; offline failures
				// just leave the stripe.
				boolean isOnline = NetworkHelper.isOnline( FollowersFollowingActivity.this );
				if ( isOnline )
				{
					DialogFragment confirmDialog = DialogConfirmFragment.newInstance( "retry_dialog", "Network Error", null, "Retry", "Cancel", new DialogConfirmFragment.DialogConfirmCallbacks()
					{
						@Override
						public void onPositiveClick( String tag, Object extraData )
						{
							mPbLoading.setVisibility( View.VISIBLE );
							// Retry reloads page 1 of the service that failed; any id other than
							// followers reloads following.
							if ( serviceId == StyliticsCommon.Services.USER_FOLLOWERS.id )
							{
								loadFollowers( 1 );
							}
							else
							{
								loadFollowingUsers( 1 );
							}
						}

						@Override
						public void onNegativeClick( String tag, Object extraData )
						{
						}
					} );
					confirmDialog.show( getSupportFragmentManager(), null );
				}
			}
		}
	};

	/**
	 * A tap on the stripe opens or closes the invite/share panel.
	 */
	private StripeItem.StripeItemCallbacks mStripeItemCallbacks = new StripeItem.StripeItemCallbacks()
	{
		@Override
		public void onStripeClick( View v )
		{
			toggleOptionbar();
		}
	};

	/**
	 * Dispatches on the tapped view's id to the matching Share call; ids not listed only toggle.
	 * The panel is open when its items are tapped, so the closing toggle hides it after any
	 * choice.
	 */
	public void onOptionItemClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.dlg_email:
				Share.shareAppEmail( this, mApplication, null );
				break;
			case R.id.dlg_sms:
				Share.shareAppSms( this );
				break;
			case R.id.dlg_facebook:
				Share.shareAppFacebook( this );
				break;
			case R.id.dlg_twitter:
				Share.shareAppTwitter( this );
				break;
		}
		toggleOptionbar();
	}

	/**
	 * Follow/unfollow replies are not read; on failure only the general error handling runs, and
	 * the item's changed state is kept.
	 */
	NetworkHelper.NetworkHelperCallbacks mMyFollowUnfollowNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks()
	{
		@Override
		public void onJSONReceived( JSONObject object, Integer serviceId, Object tag )
		{
		}

		@Override
		public void onConnectionFailed( AsyncURLConnectionResult resultObj, Integer serviceId, Object tag )
		{
			if ( processGeneralNetworkError( resultObj, serviceId, tag ) )
				return;
		}
	};

	PeopleItem.PeopleItemCallbacks onPeopleItemCallbacks = new PeopleItem.PeopleItemCallbacks()
	{
		@Override
		public void onPeopleItemClick( View view, PeopleItem peopleItem )
		{
			if ( view.getId() == R.id.follow )
			{
				// Taps on follow while offline do nothing.
				if ( NetworkHelper.isOnline( getApplicationContext() ) )
				{
					// The state is flipped and redrawn before the request is sent, so the button
					// updates at once.
					peopleItem.setIsFollowing( !peopleItem.isFollowing() );
					mAdapter.notifyDataSetChanged();

					// A follow adds one and an unfollow subtracts one only above zero, so the
					// count never goes negative; e.g. 5 becomes 6 on follow, and 0 stays 0 on
					// unfollow. The helper below then stores the same value and relabels the tab.
					int followingCount = mApplication.getLoggedUser().getFollowingCount();
					if ( peopleItem.isFollowing() )
					{
						followingCount = mApplication.getLoggedUser().getFollowingCount();
						mApplication.getLoggedUser().setFollowingCount( ++followingCount );
					}
					else
					{
						if ( mApplication.getLoggedUser().getFollowingCount() > 0 )
						{
							followingCount = mApplication.getLoggedUser().getFollowingCount();
							mApplication.getLoggedUser().setFollowingCount( --followingCount );
						}
					}

					updateFollowingCountAndStore( followingCount );

					// The request carries the item's new state, so it says whether to follow or
					// unfollow.
					HelperProfilebar.sendFollowingRequest( peopleItem.getId(), mApplication.getLoginData().getUserId(), peopleItem.isFollowing(), mApplication, mFollowUnfollowNetworkHelper, mMyFollowUnfollowNetworkCallbacks );
				}
			}
			else if ( view.getId() == R.id.image || view.getId() == R.id.text1 || view.getId() == R.id.image_circular )
			{
				// Tapping one's own entry opens the own-closet screen, and any other user opens
				// the public closet with user_id. CLEAR_TOP and SINGLE_TOP reuse an instance of
				// that screen already on the back stack.
				if ( peopleItem.getId() == mApplication.getLoginData().getUserId() )
				{
					startSingleActivity( ClosetItemsActivity2.class );
				}
				else
				{
					Intent intent = new Intent().setClass( FollowersFollowingActivity.this, PublicClosetItemsActivity2.class );
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					intent.putExtra( "user_id", peopleItem.getId() );
					startActivity( intent );
				}
			}
		}
	};
}
