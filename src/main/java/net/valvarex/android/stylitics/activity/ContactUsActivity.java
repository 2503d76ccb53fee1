/*
 * Shows the contact screen and opens an email app chooser when any of three address views is
 * tapped, using that view's text as the recipient.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class ContactUsActivity extends BaseActivity {

    /**
     * The address is read from the tapped view's text.
     */
    View.OnClickListener onMailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            email(((PlusTextView) v).getText().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Paired with the exit transition in onPause.
        overridePendingTransitionEnter();
        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_contact_us);

        mTitleBar.setTitle(getString(R.string.contact_us));
        showBackButton();

        findViewById(R.id.ptvContactMail).setOnClickListener(onMailClickListener);
        findViewById(R.id.ptvBrandsMail).setOnClickListener(onMailClickListener);
        findViewById(R.id.ptvBloggersMail).setOnClickListener(onMailClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransitionExit();
    }

    /**
     * SENDTO with a mailto URI limits the chooser to apps that handle email; Uri.encode escapes
     * the address before it goes into the URI.
     */
    private void email(String reciever) {
        Intent send = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode(reciever);
        Uri uri = Uri.parse(uriText);
        send.setData(uri);
        startActivity(Intent.createChooser(send, "Contact Stylitics"));
    }
}
