package net.valvarex.android.stylitics.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.activity.ShareFacebookActivity;
import net.valvarex.android.stylitics.activity.ShareTwitterActivity;
import net.valvarex.android.stylitics.data.model.ShareDataModel;

public class Share {

    public static final String SHARE_FASHION_HISTORY_URL = "http://blog.wardrobe.example/category/today-in-fashion-history/";
    /**
     * These are String.format templates where %s takes a user name and %d a numeric id; a
     * non-integral argument for %d throws IllegalFormatConversionException.
     */
    public static final String SHARE_ITEM_URL = "http://www.wardrobe.example/%s/items/%d";
    public static final String SHARE_OUTFIT_URL = "http://www.wardrobe.example/%s/outfits/%d";
    public static final String SHARE_PROFILE_URL = "http://www.wardrobe.example/%s";

    /**
     * An empty value means the title is not set yet, which makes getDialogTitle load the string
     * resource.
     */
    protected static String dialogTitle = "";

    /**
     * Overrides the title for every later invoke call; passing "" brings back the resource
     * default, while null makes getDialogTitle throw NullPointerException on isEmpty.
     */
    public static void setDialogTitle(String title) {
        dialogTitle = title;
    }

    /**
     * Loads the localized default only while the cache is empty, then keeps reusing it even if the
     * locale changes.
     */
    protected static String getDialogTitle(Activity ctx) {
        if (dialogTitle.isEmpty()) {
            dialogTitle = ctx.getString(R.string.share_dialog_title);
        }
        return dialogTitle;
    }

    public static void invoke(Activity ctx, String subject, String text, Uri uri) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // When the task is reset, the chosen app's screen is cleared from this task, so
        // relaunching returns to this app rather than the share target.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        ctx.startActivity(Intent.createChooser(shareIntent, getDialogTitle(ctx)));
    }

    public static void invoke(Activity ctx, String subject, String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        ctx.startActivity(Intent.createChooser(shareIntent, getDialogTitle(ctx)));
    }

    public static void invoke(Activity ctx, String text, Uri uri) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        ctx.startActivity(Intent.createChooser(shareIntent, getDialogTitle(ctx)));
    }

    public static void invoke(Activity ctx, Uri uri) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        ctx.startActivity(Intent.createChooser(shareIntent, getDialogTitle(ctx)));
    }

    public static void invoke(Activity ctx, String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        ctx.startActivity(Intent.createChooser(shareIntent, getDialogTitle(ctx)));
    }


    public static void shareAppSms(Activity activity) {
        // smsto: with no number opens messaging with an empty recipient, and sms_body prefills the
        // invite text.
        Uri smsUri = Uri.parse("smsto:");

        String smsMessage = String.format(
                activity.getString(R.string.invite_sms_message),
                "https://www.wardrobe.example/google_play_link"
        );

        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", smsMessage);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.text_message)));
    }

    public static void shareAppEmail(Activity activity, StyliticsApplication appliction, String[] toEmail) {
        // Fills SHARE_PROFILE_URL's %s with the logged-in user's name, so a user named anna gives
        // a link ending in /anna.
        String closetLink = String.format(Share.SHARE_PROFILE_URL, appliction.getLoggedUser().getUserName());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");

        // A null array prefills no recipients, leaving the user to choose them.
        if(toEmail != null){
            intent.putExtra(Intent.EXTRA_EMAIL, toEmail);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_email_subject));
        // Html.fromHtml turns the formatted resource into styled text, so mail apps that accept
        // rich extras keep the links.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(
                activity.getString(R.string.invite_email_message),
                "", "https://www.wardrobe.example/google_play_link", "https://www.wardrobe.example/google_play_link",
                "https://www.wardrobe.example/itunes_link", "https://www.wardrobe.example/itunes_link",
                closetLink, closetLink)));

        activity.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    public static void shareAppTwitter(Activity activity) {
        Intent i = new Intent(activity, ShareTwitterActivity.class);
        // ShareDataModel can go into putExtra only because it is Parcelable or Serializable; only
        // the fourth argument, the invite message, is filled here.
        ShareDataModel shareData = new ShareDataModel(0L, null, null,
                String.format(activity.getString(R.string.invite_twitter_message), "https://www.wardrobe.example/google_play_link"),
                null, null);

        i.putExtra("share_object", shareData);

        activity.startActivity(i);
    }

    public static void shareAppFacebook(Activity activity) {
        Intent i = new Intent(activity, ShareFacebookActivity.class);
        // Reuses the SMS invite text as the message and adds the app name and store link.
        ShareDataModel shareData = new ShareDataModel(0L, activity.getString(R.string.app_name), null,
                String.format(activity.getString(R.string.invite_sms_message), "https://www.wardrobe.example/google_play_link"),
                "", "https://www.wardrobe.example/google_play_link");

        i.putExtra("share_object", shareData);

        activity.startActivity(i);
    }
}
