/*
 * Shows a dialog with a single text field, prefilled with the given text and hint and an optional
 * raw input type, and reports the outcome through DialogTextEntryCallbacks tagged with a
 * caller-chosen string. The setters must run before onCreateDialog, because that method reads the
 * fields only once. When the dialog is shown, the OK button's click handling is replaced so that
 * an empty entry, when a value is required, keeps the dialog open and shows a toast. Otherwise the
 * text goes to onDialogTextOk and the dialog is dismissed. Cancel reports onDialogTextCancel, and
 * onActivityCreated passes the fragment to onDialogTextReady.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.valvarex.android.stylitics.R;

public class DialogTextEntryFragment extends DialogFragment {
	
	private EditText mEtText;
	private String mTitle = "";
	private String mText = "";
	private String mHint = "";
	private boolean mValueRequird = true;
	/**
	 * A value of -1 means no input type was given, and onCreateDialog then keeps the layout's own
	 * input type.
	 */
	private int mInputType = -1;
	private DialogTextEntryCallbacks mDelegate;
	private String mTag;
	
	public static DialogTextEntryFragment newInstance(String tag, String text, DialogTextEntryCallbacks delegate) {
		DialogTextEntryFragment f = new DialogTextEntryFragment();
        f.setDialogTag(tag);        
        f.setText(text);
        f.setDelegate(delegate);
        return f;
    }
	
	
	public void setDelegate(DialogTextEntryCallbacks delegate) {
		this.mDelegate = delegate;
	}
	
	
	
	public void setValueRequired(boolean valueRequired) {
		this.mValueRequird = valueRequired;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public void setInputType(int inputType) {
		this.mInputType = inputType;
	}
	
	public void setText(String text) {
		this.mText = text;
	}
	
	public void setHint(String hint) {
		this.mHint = hint;
	}

	
	public EditText getEditText() {
		return mEtText;
	}
	
	public String getDialogTag() {
		return mTag;
	}
	
	public void setDialogTag(String tag) {
		this.mTag = tag;
	}
	
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_text_entry, null, false);
		
		mEtText = (EditText) view.findViewById(R.id.text1);
		mEtText.setText(mText);
		mEtText.setHint(mHint);
		// Puts the cursor after the prefilled text rather than at its start.
		mEtText.setSelection(mEtText.getText().length());
		
		
		if (mInputType > -1) {
			mEtText.setRawInputType(mInputType);
		}
		// build dialog
		AlertDialog.Builder dialogBuilder = 
				new AlertDialog.Builder(getActivity())				
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
					// Left empty on purpose, because onDialogShow swaps in the real listener once
					// the button exists. An AlertDialog button listener set here would always
					// close the dialog, even when the entry is rejected.
					@Override
					public void onClick(DialogInterface dialog, int which) {					
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDelegate != null) {
							mDelegate.onDialogTextCancel(mTag);
						}
					}					
				})
				;
		
		// The title is applied only when it is neither null nor empty.
		if (!(mTitle == null || "".equals(mTitle))) {
			dialogBuilder.setTitle(mTitle);
		}
		
		AlertDialog dlg = dialogBuilder.create();
		
		
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setView(view,0,0,0,0);
		dlg.setOnShowListener(onDialogShow);
		
		return dlg;
	}

	/**
	 * The positive button can only be fetched once the dialog is shown, so validation is installed
	 * here. This listener also opens the soft keyboard on the text field.
	 */
	private DialogInterface.OnShowListener onDialogShow = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialog) {
			InputMethodManager imm = (InputMethodManager) mEtText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(mEtText, 1);
			
	        AlertDialog d = (AlertDialog) getDialog();
			Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
			
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String enteredText = mEtText.getText().toString();
					// Only an exactly empty string is refused, so input made only of spaces is
					// accepted.
					if ("".equals(enteredText) && mValueRequird) {
						Toast.makeText(getActivity(), "Please enter value", Toast.LENGTH_SHORT).show();
					} else {
						if (mDelegate != null) {
							mDelegate.onDialogTextOk(mTag, enteredText);
						}
						// Dismissal is explicit because the replaced listener no longer closes the
						// dialog on its own.
						getDialog().dismiss();	
					}
				}
			});	
		}
	};


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Once the activity exists, the delegate can reach the field through getEditText, for
		// example to adjust it further.
		super.onActivityCreated(savedInstanceState);
		
		if (mDelegate != null) {
			mDelegate.onDialogTextReady(mTag, this);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Asks the host activity's window to keep the soft keyboard hidden once the dialog goes
		// away. A dialog closed because its screen went (a rotation) has no host.
		if (getActivity() != null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onDismiss(dialog);
	}
	
	/**
	 * Every callback carries the tag given to newInstance, so one host can tell several dialogs
	 * apart.
	 */
	public interface DialogTextEntryCallbacks {
		public void onDialogTextOk(String tag, String enteredText);
		public void onDialogTextCancel(String tag);
		public void onDialogTextReady(String tag, DialogTextEntryFragment fragment);
	}
}
