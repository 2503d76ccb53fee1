/*
 * Lets the user pick Male or Female with radio buttons in an untitled alert dialog, preselecting
 * the current gender, and reports the choice to a delegate. The OK button's default listener is
 * replaced once the dialog is shown. A tap then reads the checked radio button and dismisses the
 * dialog explicitly, instead of the dialog closing on its own.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.UserModel.Gender;

/**
 * Dialog to get user's gender
 */
public class DialogGenderFragment extends DialogFragment {

	private DialogGenderCallbacks mDelegate;

	private RadioButton mRbMale;
	private RadioButton mRbFemale;
	private RadioGroup mRgGender;

	/**
	 * Null leaves both radio buttons unchecked.
	 */
	private Gender mGenderSelected;

	public static DialogGenderFragment newInstance(Gender genderSelected, DialogGenderCallbacks delegate) {
		DialogGenderFragment df = new DialogGenderFragment();
		df.setDelegate(delegate);
		df.setSelectedGender(genderSelected);
		return df;
	}

	public void setDelegate(DialogGenderCallbacks delegate) {
		this.mDelegate = delegate;
	}

	public void setSelectedGender(Gender gender) {
		this.mGenderSelected = gender;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_gender, null, false);
		mRbMale = (RadioButton) view.findViewById(R.id.male);
		mRbFemale = (RadioButton) view.findViewById(R.id.female);
		mRgGender = (RadioGroup) view.findViewById(R.id.group_gender);

		// A switch on a null enum throws NullPointerException, hence this guard.
		if (mGenderSelected != null) {
			switch (mGenderSelected) {
			case Male:
				mRbMale.setChecked(true);
				break;

			case Female:
				mRbFemale.setChecked(true);
				break;

			default:
				break;
			}
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder
				.setPositiveButton(R.string.ok, //
						new DialogInterface.OnClickListener() { //
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// overridden below in dialog.setOnShow method
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel keeps the default behaviour: the dialog closes without calling the
					// delegate.
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dlg = dialogBuilder.create();

		// Title Bar
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Zero spacing lets the inflated layout fill the dialog's content area without extra
		// padding.
		dlg.setView(view, 0, 0, 0, 0);
		dlg.setOnShowListener(onDialogShow);
		return dlg;
	}

	private DialogInterface.OnShowListener onDialogShow = new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			//intercept positive button click
			Button b = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int checkedId = mRgGender.getCheckedRadioButtonId();
					if (mDelegate != null) {
						// With no radio button checked the id is -1, so neither case matches and
						// nothing is reported, but the dialog still closes.
						switch (checkedId) {
						case R.id.female:
							mDelegate.onGenderSelect(Gender.Female);
							break;

						case R.id.male:
							mDelegate.onGenderSelect(Gender.Male);
							break;

						default:
							break;
						}
						getDialog().dismiss();
					}
				}
			});
		}
	};

	public interface DialogGenderCallbacks {
		public void onGenderSelect(Gender gender);
	}

}
