/*
 * Shows the signed-in user's notifications as a list and acts on taps and on a clear-all request.
 * The list starts from a copy cached in the application object and is reloaded from the server
 * when that copy is empty or more than a minute old. onPause writes the list and a timestamp back
 * to that cache. A tap goes through processNotification, which opens the screen matching the
 * notification type; the notification is then dropped from the list and reported as read. Clearing
 * all sends a server request after a confirm dialog and empties the list only when the server
 * reports success.
 */
package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.MyHttpTask;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity
                                   implements AdapterView.OnItemClickListener,
                                              View.OnClickListener,
                                              NetworkHelper.NetworkHelperCallbacks,
                                              DialogConfirmFragment.DialogConfirmCallbacks {
    /**
     * Tag used both to show the confirm dialog and to match it in onPositiveClick, so the two must
     * stay equal.
     */
    private static final String TAG_DIALOG_CONFIRM_DELETE = "dialog_confirm_delete";

    /**
     * Service ids passed to NetworkHelper; onJSONReceived and onConnectionFailed tell the two
     * requests apart by them.
     */
    private static final int REQUEST_CLEAR_NOTIFICATIONS = 300;
    private static final int REQUEST_UPDATE_NOTIFICATION = 301;

    private NetworkHelper mNetworkHelper;

    private ListView mListView;
    private NotificationsAdapter mAdapter;

    /**
     * The adapter holds this same list object, so any change made here is shown after
     * notifyDataSetChanged; replacing the reference instead would detach the adapter.
     */
    private ArrayList<NotificationModel> mNotificationsList = new ArrayList<>();

    private View mEmpty;
    private View mLoading;
    private FrameLayout mClearNotifications;

    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_photo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_notifications_inc);

        init();
    }

    private void init() {
        mNetworkHelper = new NetworkHelper(this);

        mListView = (ListView) findViewById(android.R.id.list);

        mEmpty = findViewById(android.R.id.empty);
        mLoading = findViewById(R.id.progress_loading);
        mClearNotifications = (FrameLayout) findViewById(R.id.clear);

        findViewById(R.id.text1).setOnClickListener(this);

        // Copies the cached list so that later edits here do not change the application's copy
        // until onPause stores it.
        mNotificationsList = new ArrayList<>(mApplication.getNotifications());
        mAdapter = new NotificationsAdapter(this, mNotificationsList, mImageOptions);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
        mTitleBar.showBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleResideMenu();
            }
        });
        mTitleBar.showButton(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     startSingleActivity(NotificationSettingsActivity.class);
                                 }
                             }, getResources().getDrawable(R.drawable.icn_settings));
        updateTitle();

        // Empty cache: show the spinner and always fetch. Otherwise fetch only when the cache is
        // older than 60 000 ms; for example, a copy stored 30 seconds ago gives 30 000, which is
        // not above 60 000, so the cached list is shown as is.
        if (mNotificationsList.size() == 0) {
            mLoading.setVisibility(View.VISIBLE);
            mClearNotifications.setVisibility(View.GONE);
            loadNotifications(mHttpTaskCallbacks);
        } else {
            // download only if the last update was more than a minute ago
            if (System.currentTimeMillis() - mApplication.getNotificationsUpdated() > 60 * 1000) {
                loadNotifications(mHttpTaskCallbacks);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A new list is stored so later edits here do not change the cache; the timestamp drives
        // the one-minute check in init.
        mApplication.setNotifications(new ArrayList<NotificationModel>(mNotificationsList));
        mApplication.setNotificationsUpdated(System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests through this helper when the screen is no longer visible, so their
        // replies do not arrive at a stopped activity.
        if (mNetworkHelper != null) { mNetworkHelper.cancel(); }
    }

    /**
     * Keeps the list, the empty view and the clear button in step with the list size; call it
     * after every change to mNotificationsList.
     */
    private void emptyCheck() {
        updateTitle();
        if (mNotificationsList.size() > 0) {
            mEmpty.setVisibility(View.GONE);
            mClearNotifications.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.VISIBLE);
            mClearNotifications.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }
    }

    private void updateTitle() {
        mTitleBar.setTitle(Utils.getSpannableCount("Notifications", "", mNotificationsList.size(), this));
    }

    /**
     * The result arrives in onJSONReceived under REQUEST_CLEAR_NOTIFICATIONS; the list is not
     * cleared here.
     */
    private void clearAllNotifications() {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.NOTIFICATIONS.url + "/clear");
        request.setMethod(HttpRequest.REQUEST_METHOD.GET);

        request.setParameter("auth_token", mApplication.getUserToken());

        try {
            mNetworkHelper.loadURLString(request, REQUEST_CLEAR_NOTIFICATIONS);
        } catch (MalformedURLException e) {
            // A bad URL is routed to the normal failure handler with a null result, so errors are
            // handled in one place.
            onConnectionFailed(null, REQUEST_CLEAR_NOTIFICATIONS, null);
        }
    }

    /**
     * Removes the notification locally first so the list updates at once, then sends a PUT that
     * sets unread to false; its reply is matched in onJSONReceived, whose branch for it does
     * nothing.
     */
    private void markNotificationRead(long notificationId) {
        removeNotfication(mNotificationsList, notificationId);
        mAdapter.notifyDataSetChanged();
        emptyCheck();
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.NOTIFICATIONS.url + "/" + notificationId);
        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);

        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("notification[unread]", "false");

        try {
            mNetworkHelper.loadURLString(request, REQUEST_UPDATE_NOTIFICATION);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, REQUEST_UPDATE_NOTIFICATION, null);
        }
    }

    /**
     * Receives the reply to loadNotifications; only a serviceId equal to the notifications service
     * id is handled.
     */
    private MyHttpTask.HttpTaskCallbacks mHttpTaskCallbacks = new MyHttpTask.HttpTaskCallbacks() {
        @Override
        public void onHttpRequestFinished(final ByteArrayBuffer result, HttpRequest request, Object tag, int serviceId) {

            if (serviceId == StyliticsCommon.Services.NOTIFICATIONS.id) {
                // read json response and convert it to list of NotificationModel
                try {
                    ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
                    JsonFactory factory = JacksonHelper.getMappingFactory();
                    // Streams the reply bytes with a Jackson parser, so each array element is read
                    // one at a time.
                    final JsonParser jp = factory.createParser(result.toByteArray());

                    JsonToken current = jp.nextToken();
                    // Only a top-level JSON array is read; any other shape leaves the current list
                    // as it is.
                    if (current == JsonToken.START_ARRAY) {
                        final ArrayList<NotificationModel> entries = new ArrayList<NotificationModel>();
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            // Each array element is bound to an org.json JSONObject and handed to
                            // NotificationModel.fromJson.
                            JSONObject obj = mapper.readValue(jp, JSONObject.class);
                            NotificationModel entry = NotificationModel.fromJson(obj);

                            // Entries whose id is zero or below are skipped, so they never reach
                            // the list or the id-based removal.
                            if (entry.getId() > 0) {
                                entries.add(entry);
                            }
                        }
                        // The shared list is swapped on the UI thread because the adapter reads it
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mNotificationsList.clear();
                                mNotificationsList.addAll(entries);
                            }
                        });
                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Posted after the swap above, so the refresh sees the new list; it also runs
                // after a parse error, so the spinner is always hidden once a reply is handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        emptyCheck();
                        updateTitle();

                        mLoading.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the same list the adapter shows, so it matches the tapped row.
        NotificationModel notification = mNotificationsList.get(position);

        // true means a screen was opened for the notification, so it is also marked read on the
        // server; otherwise it is removed only locally.
        if (processNotification(this, notification, mApplication)) {
            markNotificationRead(notification.getId());
        } else {
            removeNotfication(mNotificationsList, notification.getId());
            mAdapter.notifyDataSetChanged();
            emptyCheck();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text1:
                showDialog(TAG_DIALOG_CONFIRM_DELETE);
                break;
        }
    }

    private void showDialog(String tag) {
        if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            DialogFragment dfc = DialogConfirmFragment.newInstance(TAG_DIALOG_CONFIRM_DELETE,
                    getString(R.string.confirm_clear_notifications), null);
            dfc.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_DELETE);
        }
    }

    /**
     * Removes at most the first entry with that id; an unknown id leaves the list unchanged.
     */
    private static void removeNotfication(ArrayList<NotificationModel> notificationList, long notificationId) {
        Iterator<NotificationModel> iter = notificationList.iterator();

        while (iter.hasNext()) {
            if (iter.next().getId() == (notificationId)) {
                iter.remove();
                break;
            }
        }

    }

    @Override
    public void onJSONReceived(JSONObject jsonObject, Integer serviceId, Object tag) {

        // The list is cleared only when the reply has "updated" set to true; a missing key throws
        // JSONException, which is printed, and the list stays.
        if (serviceId == REQUEST_CLEAR_NOTIFICATIONS) {

            try {
                boolean updated = jsonObject.getBoolean("updated");
                if (updated) {
                    mNotificationsList.clear();
                    mAdapter.notifyDataSetChanged();
                    emptyCheck();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (serviceId == REQUEST_UPDATE_NOTIFICATION) {

        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult asyncURLConnectionResult, Integer serviceId, Object tag) {
        // processGeneralNetworkError runs first; when it reports the error as not handled, only
        // the notifications load hides the spinner.
        if (!processGeneralNetworkError(asyncURLConnectionResult, serviceId, tag)) {
            if (serviceId == StyliticsCommon.Services.NOTIFICATIONS.id) {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPositiveClick(String tag, Object extraData) {
        if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            clearAllNotifications();
        }
    }

    @Override
    public void onNegativeClick(String tag, Object extraData) {

    }

    /**
     * Static so other screens can open the target of a notification. Each branch starts an
     * activity with CLEAR_TOP and SINGLE_TOP, so an instance of the target already in the task is
     * brought forward and gets onNewIntent instead of a second copy. Returns false only for a null
     * notification, which reopens this screen; every other case returns true.
     */
    public static boolean processNotification(Activity activity, NotificationModel notification, StyliticsApplication mApplication) {
        boolean result;
        if (notification == null) {
            Intent i = new Intent().setClass(activity, NotificationsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            result = false;
        } else {
            switch (notification.getNotificationType()) {
                // Item and Outfit first look the id up in the local database under the logged-in
                // user; a match opens the owner's screen, otherwise the public screen opens.
                case Item:
                    // check if closet item in closet
                    ClosetItemModel item = null;
                    try {
                        // Any exception from the lookup is printed and treated as not found, so
                        // the public screen opens.
                        item = mApplication.getDbHelper().selectClosetItem("_id= ? AND user_id = ?",
                                new String[]{"" + notification.getNotableId(), "" + mApplication.getLoginData().getUserId()
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (item != null) {
                        Intent i = new Intent().setClass(activity, ItemActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("item_id", notification.getNotableId());

                        activity.startActivity(i);
                    } else {
                        // determine user id
                        long userId = 0;
                        if (notification.getUserShort() != null && notification.getUserShort().getId() > 0) {
                            userId = notification.getUserShort().getId();
                        } else if (notification.getNotableUserId() > 0) {
                            userId = notification.getNotableUserId();
                        } else if (notification.getResponsibleUserId() > 0) {
                            userId = notification.getResponsibleUserId();
                        }

                        Intent i = new Intent().setClass(activity, PublicItemActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("item_id", notification.getNotableId());
                        i.putExtra("user_id", userId);

                        activity.startActivity(i);
                    }
                    result = true;
                    break;

                case Outfit: {
                    // check if outfit in closet
                    OutfitModel outfit = null;
                    try {
                        outfit = mApplication.getDbHelper().selectOutfit("_id= ? AND user_id = ?",
                                new String[]{"" + notification.getNotableId(), "" + mApplication.getLoginData().getUserId()
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (outfit != null) {
                        Intent i = new Intent().setClass(activity, OutfitActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("outfit_id", notification.getNotableId());

                        activity.startActivity(i);
                    } else {
                        // determine user id
                        long userId = 0;
                        if (notification.getUserShort() != null && notification.getUserShort().getId() > 0) {
                            userId = notification.getUserShort().getId();
                        } else if (notification.getNotableUserId() > 0) {
                            userId = notification.getNotableUserId();
                        } else if (notification.getResponsibleUserId() > 0) {
                            userId = notification.getResponsibleUserId();
                        }
                        Intent i = new Intent().setClass(activity, PublicOutfitActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("outfit_id", notification.getNotableId());
                        i.putExtra("user_id", userId);

                        activity.startActivity(i);
                    }
                    }
                    result = true;
                    break;

                case User: {
                    // A user notification pointing at the logged-in user opens their own profile;
                    // any other id opens that user's public closet.
                    if (notification.getNotableId() == mApplication.getLoginData().getUserId()) {
                        Intent i = new Intent().setClass(activity, ProfileBasicActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        activity.startActivity(i);
                    } else {
                        Intent i = new Intent().setClass(activity, PublicClosetItemsActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("user_id", notification.getNotableId());

                        activity.startActivity(i);
                    }
                    }
                    result = true;
                    break;

                case Streetstyle: {
                    Intent i = new Intent().setClass(activity, StreetStyleDetailActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    i.putExtra("user_id", notification.getNotableUserId());
                    i.putExtra("item_id", notification.getNotableId());

                    activity.startActivity(i);
                    }
                    result = true;
                    break;
                case CommunityOutfit: {
                    Intent i = new Intent().setClass(activity, CommunityLookDetailActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    i.putExtra("user_id", notification.getNotableUserId());
                    i.putExtra("outfit_id", notification.getNotableId());

                    activity.startActivity(i);
                }
                    result = true;
                    break;

                // Passes the notification text as the user name instead of an id.
                case Special_UserNameLink:
                    Intent i = new Intent().setClass(activity, PublicClosetItemsActivity2.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    i.putExtra("user_name", notification.getText());

                    activity.startActivity(i);

                    result = true;
                    break;

                case Special_ClosetItems:
                    Intent i2 = new Intent().setClass(activity, ClosetItemsActivity2.class);
                    i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    activity.startActivity(i2);

                    result = true;
                    break;

                case Special_AddClosetItem:
                    Intent i3 = new Intent().setClass(activity, ItemAddActivity.class);
                    i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    activity.startActivity(i3);

                    result = true;
                    break;

                case Special_AddOutfit:
                    BaseActivity.startCreateOutfitActivity(activity, null);

                    result = true;
                    break;

                // Any other type reopens this screen and still returns true, so the caller marks
                // the notification read.
                default:
                    Intent i4 = new Intent().setClass(activity, NotificationsActivity.class);
                    i4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(i4);

                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Binds notifications to rows using the list passed in, which is the activity's own list, so
     * counts and rows follow its edits.
     */
    private static class NotificationsAdapter  extends BaseAdapter {

        private ArrayList<NotificationModel> mNotifications;
        private NotificationModel mNotificationModel;
        private LayoutInflater mInflater;
        private DisplayImageOptions mImageOptions;

        public NotificationsAdapter(Context ctx, ArrayList<NotificationModel> notifications, DisplayImageOptions imageOptions) {
            mNotifications = notifications;
            // The context must be an Activity, because the inflater is taken from it through a
            // cast.
            mInflater = ((Activity) ctx).getLayoutInflater();

            mImageOptions = imageOptions;
        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public NotificationModel getItem(int position) {
            return mNotifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The notification id doubles as the row id, which onItemClick receives as its id
            // argument.
            return getItem(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder viewHolder;
            // Inflates a row only when no recycled view is offered; recycled rows reuse the
            // ViewHolder stored as their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_notification, null);
                viewHolder = new ViewHolder((ImageView) convertView.findViewById(R.id.image),
                        (PlusTextView) convertView.findViewById(R.id.text1),
                        (PlusTextView) convertView.findViewById(R.id.text2),
                        (PlusTextView) convertView.findViewById(R.id.text3)
                );
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            mNotificationModel = getItem(position);

            // Shows the short user's full name when one is present. Otherwise the name is blank.
            if (mNotificationModel.getUserShort() != null) {
                viewHolder.tv1.setText(mNotificationModel.getUserShort().getFullName());
            } else {
                viewHolder.tv1.setText("");
            }

            viewHolder.tv2.setText(mNotificationModel.getText());
            // A missing update time shows blank; otherwise a relative span such as "5 minutes ago"
            // from DateUtils.
            if (mNotificationModel.getUpdatedAt() != null) {
                viewHolder.tv3.setText(DateUtils.getRelativeTimeSpanString(mNotificationModel.getUpdatedAt().getTime()));
            } else {
                viewHolder.tv3.setText("");
            }

            // The image view is hidden on every row, so mImageOptions is never used when drawing.
            viewHolder.imageView.setVisibility(View.GONE);

            return convertView;
        }

        private static class ViewHolder {
            final ImageView imageView;
            final PlusTextView tv1;
            final PlusTextView tv2;
            final PlusTextView tv3;

            public ViewHolder(ImageView imageView, PlusTextView tv1, PlusTextView tv2, PlusTextView tv3) {
                this.imageView = imageView;
                this.tv1 = tv1;
                this.tv2 = tv2;
                this.tv3 = tv3;
            }
        }
    }
}
