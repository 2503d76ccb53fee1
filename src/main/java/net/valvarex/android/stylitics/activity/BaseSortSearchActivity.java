/*
 * Abstract base for list screens with a collapsible sort bar under a search bar. Views are looked
 * up in onStart, after onCreate has run. The search bar's arrow toggle is kept in step with the
 * bar: showSort and hideSort set the toggle, then fade the bar in or out on Honeycomb and later,
 * or switch its visibility at once on older systems. The back key closes an open sort bar before
 * it leaves the screen. Helpers show a confirm dialog about a private closet and share a closet
 * link built from the logged-in user's name.
 */
package net.valvarex.android.stylitics.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.SearchBar;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

public abstract class BaseSortSearchActivity extends BaseActivity {
  
  // dialogs
  protected final String TAG_DIALOG_PRIVATE_CLOSET = "dialog_private_closet";

  // sort bar controls
  private View mSortbar;
  private SearchBar mSearchbar;
  
  // animation control
  private int mShortAnimationDuration;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Platform short animation time, used for both the fade-in and the fade-out.
    mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // lookup controls
    mSortbar = findViewById(R.id.sortbar);
    
    // lookup searchbar data
    mSearchbar = (SearchBar)findViewById(R.id.searchbar);
    // With no search bar in the layout there is no toggle, and this stays null.
    mToggleSort = mSearchbar != null ? mSearchbar.getArrowToggle() : null;
  }

  private CheckableImageButton mToggleSort;

  /**
   * Decides the direction from the toggle's checked state, not from the bar's visibility.
   */
  public void toggleSort() {
    if (mToggleSort.isChecked()) {
      hideSort();
    } else {
      showSort();
    }
  }

  @SuppressLint("NewApi")
  public void showSort() {
    mToggleSort.setChecked(true);
    if (mSortbar.getVisibility() != View.VISIBLE) {
      if (Utils.hasHoneycomb()) {
        // Starting from fully transparent makes the fade-in visible. Clearing the listener keeps a
        // pending hide listener from an earlier fade-out from running.
        mSortbar.setAlpha(0f);
        mSortbar.setVisibility(View.VISIBLE);
        mSortbar.animate().alpha(1f).setDuration(mShortAnimationDuration)
            .setListener(null);
      } else {
        mSortbar.setVisibility(View.VISIBLE);
      }
    } else if (Utils.hasHoneycomb()) {
      // A fade-out may still be running while the bar is visible. Its listener is cleared
      // before the fade-in cancels it, so the bar is not set GONE when that fade ends.
      mSortbar.animate().setListener(null).alpha(1f).setDuration(mShortAnimationDuration);
    }
  }
  
  public View getSortbar(){
    return mSortbar;
  }

  @SuppressLint("NewApi")
  public void hideSort() {
    mToggleSort.setChecked(false);
    if (mSortbar.getVisibility() != View.GONE) {
      if (Utils.hasHoneycomb()) {
        // The bar becomes GONE only when the fade ends, so it stays VISIBLE during the fade. A
        // showSort call in that time takes its else-if branch.
        mSortbar.animate().alpha(0f).setDuration(mShortAnimationDuration)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                mSortbar.setVisibility(View.GONE);
              }
            });
      } else {
        mSortbar.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Handler click sortlist item  
   * @param v
   */
  public void onSortItemClick(View v){
    
  }
  
  /**
   * The dialog is shown under the same tag it was created with.
   */
  protected void showDialogPrivateCloset() {
    // instantiate the dialog box
    DialogFragment dialog = DialogConfirmFragment.newInstance(TAG_DIALOG_PRIVATE_CLOSET, "Make Closet Public And Continue?", null);
    // show the dialog
    dialog.show(getSupportFragmentManager(), TAG_DIALOG_PRIVATE_CLOSET);
  }
  
  protected void shareCloset() {
    // share closet action
    String closetUrl = String.format("http://www.sharehost.example/%s", mApplication.getLoggedUser().getUserName());
    Share.invoke(this, closetUrl);
  }
  
  @Override
  public void onBackPressed(){
    View v = getSortbar();
    // An open sort bar absorbs the back key; only a hidden or absent bar lets the screen close.
    if (v != null && v.getVisibility() == View.VISIBLE){
      hideSort();
    } else {
      super.onBackPressed();
    }
  }

}
