package net.valvarex.android.stylitics.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;

/**
 * Yes/no dialog. The answer goes, with mTag and the extra data, to the listener, or without one to
 * the host activity when it implements DialogConfirmCallbacks. Like the sibling dialogs it keeps
 * its configuration in plain fields, not in the arguments bundle.
 */
public class DialogConfirmFragment extends DialogFragment {

	private String mTag;
	private String mMessage;
	/**
	 * null shows no title.
	 */
	private String mTitle;
	/**
	 * null gives the OK and Cancel labels.
	 */
	private String mPositiveText;
	private String mNegativeText;
	private Object mExtraData;
	private DialogConfirmCallbacks mDelegate;

	public static DialogConfirmFragment newInstance(String tag, String message, String title) {
		return newInstance(tag, message, title, null, null, null);
	}

	public static DialogConfirmFragment newInstance(String tag, String message, String title, DialogConfirmCallbacks delegate) {
		return newInstance(tag, message, title, null, null, delegate);
	}

	public static DialogConfirmFragment newInstance(String tag, String message, String title, String positiveText,
			String negativeText, DialogConfirmCallbacks delegate) {
		DialogConfirmFragment df = new DialogConfirmFragment();
		df.mTag = tag;
		df.mMessage = message;
		df.mTitle = title;
		df.mPositiveText = positiveText;
		df.mNegativeText = negativeText;
		df.setListener(delegate);
		return df;
	}

	public void setListener(DialogConfirmCallbacks delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * Handed back unchanged to the callback, for example the entry the answer is about.
	 */
	public void setExtraData(Object extraData) {
		this.mExtraData = extraData;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflated in the dialog's own theme, so the message takes the dialog's text colour.
		TextView view = (TextView) LayoutInflater.from(builder.getContext()).inflate(R.layout.fragment_dialog_confirm, null, false);
		view.setText(mMessage);

		return builder
				.setTitle(mTitle)
				.setView(view)
				.setPositiveButton(mPositiveText != null ? mPositiveText : getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogConfirmCallbacks callbacks = getCallbacks();
						if (callbacks != null) {
							callbacks.onPositiveClick(mTag, mExtraData);
						}
					}
				})
				.setNegativeButton(mNegativeText != null ? mNegativeText : getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogConfirmCallbacks callbacks = getCallbacks();
						if (callbacks != null) {
							callbacks.onNegativeClick(mTag, mExtraData);
						}
					}
				})
				.create();
	}

	private DialogConfirmCallbacks getCallbacks() {
		if (mDelegate != null) {
			return mDelegate;
		}
		return getActivity() instanceof DialogConfirmCallbacks ? (DialogConfirmCallbacks) getActivity() : null;
	}

	public interface DialogConfirmCallbacks {
		void onPositiveClick(String tag, Object extraData);

		void onNegativeClick(String tag, Object extraData);
	}
}
