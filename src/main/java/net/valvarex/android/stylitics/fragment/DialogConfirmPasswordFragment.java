/*
 * Asks for a password twice in a custom floating dialog and passes it to a delegate only when both
 * entries match and it has at least six characters; otherwise it shows a toast and stays open.
 * onCreateDialog builds the dialog and the confirm handler, the show listener raises the keyboard
 * on the first field, and onDismiss asks the host window to hide it again.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.valvarex.android.stylitics.R;

public class DialogConfirmPasswordFragment extends DialogFragment {

    /**
     * May be null, because it is set only through newInstance or setDelegate; a valid password
     * still closes the dialog when no delegate is set.
     */
    private DialogConfirmPasswordCallbacks mDelegate;

    private EditText mPassword;
    private EditText mPasswordConfirm;

    public static DialogConfirmPasswordFragment newInstance(DialogConfirmPasswordCallbacks delegate) {
        DialogConfirmPasswordFragment df = new DialogConfirmPasswordFragment();
        df.setDelegate(delegate);
        return df;
    }

    public void setDelegate(DialogConfirmPasswordCallbacks delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_confirm_password, null, false);
        mPassword = (EditText) view.findViewById(R.id.password);
        mPasswordConfirm = (EditText) view.findViewById(R.id.password_confirm);
        view.findViewById(R.id.text1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mismatch is checked before length, so "abc" and "abcd" give the mismatch
                // toast, "abc" twice gives the too-short toast, and "abcdef" twice is accepted.
                if (mPassword.getText().toString().equals(mPasswordConfirm.getText().toString())) {
                    if (mPassword.getText().toString().length() < 6) {
                        Toast.makeText(getActivity(), getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
                    } else {
                        if (mDelegate != null) {
                            mDelegate.onPasswordSet(mPassword.getText().toString());
                        }
                        getDialog().dismiss();
                    }
                } else {
                    Toast.makeText(getActivity(), "Passwords don't match", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A plain Dialog with a transparent window background, so only the inflated layout's own
        // drawing shows.
        Dialog dlg = new Dialog(getActivity(), R.style.CustomDialogFloating);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dlg.setTitle(null);
        dlg.setContentView(view);
        // A tap outside cancels the dialog without calling the delegate.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnShowListener(onDialogShow);
        return dlg;
    }

    private DialogInterface.OnShowListener onDialogShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // Runs after the dialog is on screen, so the keyboard is requested for a field that is
            // already in a shown window.
            InputMethodManager imm = (InputMethodManager) mPassword.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mPassword, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard on the host activity's window, so it does not stay up after the
        // dialog closes. A dialog closed because its screen went (a rotation) has no host.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onDismiss(dialog);
    }

    public interface DialogConfirmPasswordCallbacks {
        void onPasswordSet(String password);
    }
}
