/*
 * Base for screens that show one outfit. onCreate reads the outfit id through initOutfitId, and
 * only when an id is present does it read the private-view flag and create the network helper.
 * Subclasses load the outfit either from the local database with getOutfitFromDb or from the
 * user-outfits web service with loadOutfitFromWs. The service reply returns through the helper
 * callbacks tagged SERVICE_GET_OUTFIT.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONObject;

public class BaseOutfitActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
  
  /**
   * Tag sent with the outfit request so its callbacks can be told apart from other services.
   */
  public static final int SERVICE_GET_OUTFIT = 1000;
  
  // data
  protected OutfitModel mOutfit;
  /**
   * Zero means no outfit; initOutfitId finishes the screen in that case.
   */
  protected long mOutfitId = 0;
  protected boolean mForceViewPrivate = false;
  
  // network support
  private NetworkHelper mNetworkHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // initial layout
    setContentView(R.layout.layout_main_overlap_content);
    
    // init outfit id
    if (initOutfitId(getIntent())) {
      // view private item flag
      mForceViewPrivate = getIntent().getExtras().getBoolean("force_view_private", false);
      // initialize network stuff
      mNetworkHelper = new NetworkHelper(this);
    }
  }
  
  /**
   * Stores the outfit_id extra and returns false after finishing the screen when the extra is
   * absent or zero. Because it takes the intent as an argument, it works on any intent passed in,
   * not only the launching one.
   */
  protected boolean initOutfitId(Intent intent) {
    boolean result = true;
    // init outfit id
    mOutfitId = intent.getLongExtra("outfit_id", 0);
    // no outfit id => shut down activity
    if (mOutfitId == 0) {
      finish();
      result = false;
    }
    return result;
  }
  
  /**
   * Matches on both id and owning user, so null comes back for a missing outfit or one owned by
   * someone else. A found outfit is filled in with nomenclature data.
   */
  protected OutfitModel getOutfitFromDb(long outfitId, long userId) {
    // load outfit
    OutfitModel outfit = mDbHelper.selectOutfit("_id= ? AND user_id = ?", new String[]{outfitId + "", userId + ""});
    if (outfit != null) {
      outfit = mDbHelper.selectOutfitNomenclatures(outfit);
    }
    return outfit;
  }
  
  /**
   * Sends a GET to the user-outfits URL for this user with "/" and the outfit id appended. It
   * carries the auth token and, when the private flag is set, force_view=true. A malformed URL is
   * reported through onConnectionFailed with a null result.
   */
  protected void loadOutfitFromWs(long outfitId, long userId) {
    // request outfit info from stylitics ws
    HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_OUTFITS.url, userId) + "/" + outfitId);
    request.setMethod(HttpRequest.REQUEST_METHOD.GET);
    request.setParameter("auth_token", mApplication.getUserToken());
    // force view of private items
    if (mForceViewPrivate) {
      request.setParameter("force_view", "true");
    }
    // call network helper to perform request
    try {
      mNetworkHelper.loadURLString(request, SERVICE_GET_OUTFIT);
    } catch (MalformedURLException e) {
      onConnectionFailed(null, SERVICE_GET_OUTFIT, null);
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
