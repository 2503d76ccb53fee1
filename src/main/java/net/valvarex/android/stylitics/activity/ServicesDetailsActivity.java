/*
 * Shows one partner service passed in the "services_item" intent extra: a large image, a title and
 * an optional action button. The activity is its own click listener and image-loading listener.
 * While the image loads, the loading view stays visible and is hidden when loading ends in any
 * way. Tapping the image opens the partner link. Tapping the button first shows the discount code,
 * if there is one, and otherwise opens the link.
 */
package net.valvarex.android.stylitics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.PartnerServicesModel;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class ServicesDetailsActivity extends BaseActivity implements View.OnClickListener, ImageLoadingListener {

    private PartnerServicesModel mPartner;

    private LoadingView mLoading;
    private PlusTextView mButtonAdd;
    private ScrollView mScrollView;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mTitleBar.getBackView()) {
                onBackPressed();
            } else if (v == mButtonAdd) {
                startActivity(Utils.getBrowserIntent(mPartner.getLink()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransitionEnter();

        // Without the extra mPartner stays null. The layout is still inflated, and then the
        // activity finishes straight away.
        if (getIntent().hasExtra("services_item"))
            mPartner = getIntent().getParcelableExtra("services_item");

        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_services_details);

        if (mPartner == null) {
            finish();
        } else {
            // Options
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

            mLoading = (LoadingView)findViewById(R.id.progress_loading);
            ImageView imageView = (ImageView)findViewById(R.id.services_details_image);
            imageView.setOnClickListener(this);
            // hiRes is fixed at true, so the large image URL is always the one requested.
            boolean hiRes = true;
            // Passing this as the listener drives the four loading callbacks below, which toggle
            // mLoading.
            ImageLoader.getInstance().displayImage(
                    (hiRes ? mPartner.getLargeImageUrl() : mPartner.getImageUrl()), imageView, options, this);

            // Button Add
            mButtonAdd = (PlusTextView)findViewById(R.id.button_block_add);
            mButtonAdd.setOnClickListener(this);
            mButtonAdd.setText(mPartner.getButtonText());

            showBackButton();
            mTitleBar.setTitle(mPartner.getTitle());
            mScrollView = (ScrollView) findViewById(R.id.scroll);

            // With no button text the button is removed. The scroll view's bottom padding, which
            // kept room for the button, drops to zero.
            if(TextUtils.isEmpty(mPartner.getButtonText())){
            	mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(), mScrollView.getPaddingRight(), 0);
            	mButtonAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransitionExit();
    }

   // Image loading callbacks
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // Cancel, complete and fail all hide the spinner, so it never stays on after a load ends.
        mLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        mLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mLoading.setVisibility(View.VISIBLE);
    }

     private void goToLink(String link){
        // TextUtils.isEmpty treats null and "" alike, so a service without a link does nothing
        // when tapped.
        if(!TextUtils.isEmpty(link)){
            startActivity(Utils.getBrowserIntent(link));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_block_add: {
                // A non-empty discount code takes priority: the user sees the code first and
                // reaches the link through the dialog.
                if(!TextUtils.isEmpty(mPartner.getDiscountCode())){
                    showDiscountCodeDialog(mPartner);
                }else{
                    goToLink(mPartner.getLink());
                }
            } break;

            case R.id.services_details_image: {
                goToLink(mPartner.getLink());
            } break;

            default:
                break;
        }
    }

    /**
     * Builds the dialog view in code. The code is selectable so the user can copy it before
     * leaving for the partner site.
     */
    private void showDiscountCodeDialog(final PartnerServicesModel partnerModel) {
        TextView showText = new TextView(this);
            showText.setText(partnerModel.getDiscountCode());
            showText.setTextIsSelectable(true);
            showText.setTypeface(Typefaces.get(this, "FTN45.otf"));
            showText.setTextSize(30.0f);
            showText.setGravity(Gravity.CENTER);
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        int generalSpacing = (int) (Utils.convertDpToPixel(10.0f, this) + 0.5);
            showText.setPadding(generalSpacing, generalSpacing, generalSpacing, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(showText).setTitle("Discount Code").setCancelable(true);
        builder.setPositiveButton(getString(R.string.discount_code_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The link opens first, then the dialog closes and the event is tracked. An empty
                // link still dismisses and tracks.
                goToLink(partnerModel.getLink());
                dialog.dismiss();
                MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "ServicesDiscountCode", partnerModel);
            }
        }).show();
    }
}
