/*
 * Shows a single message in an untitled alert dialog with no buttons, using a text view built in
 * code. newInstance keeps the text in the fragment arguments, which the framework restores after
 * recreation, and onCreateDialog reads it back.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

/**
 * Dialog to show some information text
 */

public class DialogInfoFragment extends DialogFragment {


    public static DialogInfoFragment newInstance(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        DialogInfoFragment fragment = new DialogInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Missing arguments and a missing "text" entry both give an empty message.
        String text="";
        if(bundle!=null){
            text=bundle.getString("text", "");
        }

        // Side padding 10 and vertical padding 25 go through Utils.convertDpToPixel, and the cast
        // drops any fraction of a pixel.
        int paddingL = (int) Utils.convertDpToPixel(10, getActivity());
        int paddingT = (int) Utils.convertDpToPixel(25, getActivity());
        PlusTextView tv = new PlusTextView(getActivity());
        tv.setText(text);
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typefaces.get(getActivity(), "FTN45.otf"));
        tv.setPadding(paddingL, paddingT, paddingL, paddingT);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The dialog has no buttons, so it closes only by being cancelled.
        AlertDialog dlg = dialogBuilder.create();
        // Title Bar
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setView(tv, 0, 0, 0, 0);

        return dlg;
    }
}
