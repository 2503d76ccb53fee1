/*
 * Base for screens that show one closet item. onCreate reads the item id from the launching intent
 * and closes the screen when the id is missing. Otherwise it reads the private-view flag and
 * creates a network helper. Subclasses get the item for a given user either from the local
 * database with getItemFromDb, or from the user-items web service with loadItemFromWs, whose reply
 * comes back through the helper callbacks tagged SERVICE_GET_ITEM.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONObject;

public class BaseItemActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
  
  /**
   * Tag passed with the item request so callbacks can tell its replies apart from other services.
   */
  public static final int SERVICE_GET_ITEM = 1001;
  
  // data
  protected ClosetItemModel mItem;
  /**
   * Zero means no item was given; onCreate treats it as the signal to finish.
   */
  protected long mItemId = 0;
  protected boolean mForceViewPrivate = false;
  
  // network support
  private NetworkHelper mNetworkHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // initial layout
    setContentView(R.layout.layout_main_overlap_content);
    
    // init item id
    mItemId = getIntent().getLongExtra("item_id", 0);
    // no item id => shut down activity
    if (mItemId == 0) {
      // The network helper is not created on this path.
      finish();
    } else {
      // view private item flag
      mForceViewPrivate = getIntent().getExtras().getBoolean("force_view_private", false);
      // initialize network stuff
      mNetworkHelper = new NetworkHelper(this);
    }
  }
  
  /**
   * Matches on both id and owning user, so a missing item or another user's item yields null. A
   * found item is completed with its nomenclature data by a second query.
   */
  protected ClosetItemModel getItemFromDb(long itemId, long userId) {
    // load item
    ClosetItemModel item = mDbHelper.selectClosetItem("_id= ? AND user_id = ?", new String[]{itemId + "", userId + ""});
    if (item != null) {
      item = mDbHelper.selectClosetItemNomenclatures(item);
    }
    return item;
  }
  
  /**
   * Sends a GET to the user-items URL formatted with the user id and with "/" plus the item id
   * appended. The auth token is always sent; force_view=true is added only when the intent asked
   * to view private items. A malformed URL is reported through onConnectionFailed with a null
   * result object.
   */
  protected void loadItemFromWs(long itemId, long userId) {
    // request item info from stylitics ws
    HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, userId) + "/" + itemId);
    request.setMethod(HttpRequest.REQUEST_METHOD.GET);
    request.setParameter("auth_token", mApplication.getUserToken());
    // force view of private items
    if (mForceViewPrivate) {
      request.setParameter("force_view", "true");
    }
    // call network helper to perform request
    try {
      mNetworkHelper.loadURLString(request, SERVICE_GET_ITEM);
    } catch (MalformedURLException e) {
      onConnectionFailed(null, SERVICE_GET_ITEM, null);
    }
  }

  @Override
  public void onJSONReceived(JSONObject json, Integer serviceId, Object tag) {
  }

  @Override
  public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
    // process general network errors
    if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
      // service specific network error processing
    }
  }

}
