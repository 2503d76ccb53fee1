/*
 * Reads a ShareDataModel from the launching intent and, if there is one, opens Facebook's share
 * dialog with its title, description and link. The activity closes itself when the data is missing
 * or when the dialog returns a cancelled result.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import net.valvarex.android.stylitics.data.model.ShareDataModel;

/**
 * Holds the share data from EXTRA_SHARE_OBJECT, shows an empty full-screen layout and opens
 * Facebook's share dialog on it.
 */
public class ShareFacebookActivity extends BaseActivity {
	public static final String EXTRA_SHARE_OBJECT = "share_object";
	
	private ShareDataModel mShareData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShareData = (ShareDataModel) getIntent().getParcelableExtra(EXTRA_SHARE_OBJECT);
		
		if (mShareData == null) {
			// finish() does not end onCreate, so the layout is still set. The later null check is
			// what keeps shareFacebok from running without data.
			finish();
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A bare full-screen LinearLayout gives the activity a window behind the dialog.
		setContentView(ll);

		if (mShareData != null) {
			shareFacebok();
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a cancelled result closes the screen; other results leave it open.
		if (resultCode == RESULT_CANCELED)
			finish();
	}
	
	/**
	 * Opens Facebook's share dialog on the link; its result comes back to onActivityResult.
	 */
	private void shareFacebok() {
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle(mShareData.getTitle())
				.setContentDescription(mShareData.getDescription())
				.setContentUrl(Uri.parse(mShareData.getLink()))
				.build();
		new ShareDialog(this).show(content);
	}
}
