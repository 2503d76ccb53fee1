/*
 * Shows one image full screen from a URL extra, using a title bar with a back button. An optional
 * selection-mode extra decides whether an add button appears. Tapping that button ends the
 * activity with RESULT_OK and an empty intent, so the caller can treat it as confirming the shown
 * image. Without a URL the activity finishes straight away.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

public class ViewImageActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_SELECT_MODE_TEXT = "selection_mode_text";
    public static final String EXTRA_TITLE = "title";

    private DisplayImageOptions mImageOptions;
    private String mImageUrl;
    private String mSelectionModeText;
    private String mTitle;

    /**
     * Built once per instance with a large empty-item placeholder, shown while the image loads or
     * if it fails.
     */
    public ViewImageActivity() {
        mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item_big);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_view_image_inc);

        mImageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // init() is skipped here, so no views are bound before the activity closes.
        if (mImageUrl == null) {
            finish();
        } else {
            mSelectionModeText = getIntent().getStringExtra(EXTRA_SELECT_MODE_TEXT);
            mTitle = getIntent().getStringExtra(EXTRA_TITLE);
            // Falls back to the "image" string resource when no title extra is given.
            if (mTitle == null) {
                mTitle = getString(R.string.image);
            }

            init();
        }
    }

    private void init() {
        showBackButton();
        mTitleBar.setTitle(mTitle);

        final ImageView imageView = (ImageView) findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(mImageUrl, imageView, mImageOptions);

        final PlusTextView saveBtn = (PlusTextView) findViewById(R.id.button_block_add);
        // Only the presence of the selection-mode extra matters here: any non-null value shows the
        // button and routes clicks to onClick.
        if (mSelectionModeText != null) {
            saveBtn.setVisibility(View.VISIBLE);
            saveBtn.setOnClickListener(this);
        } else {
            saveBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_block_add:
                // The result carries no data; RESULT_OK is the only signal. Leaving with back
                // instead returns the default RESULT_CANCELED.
                final Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
