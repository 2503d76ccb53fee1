/*
 * Shows a frameless floating dialog with an empty-profile picture chosen by gender and two text
 * buttons. Each button opens ProfileBasicActivity with a boolean extra that asks it either to take
 * a photo or to choose one. newInstance sets the style and the gender before the dialog is shown,
 * onCreateView draws the picture for that gender, and onClick routes the two buttons and closes
 * the dialog.
 */
package net.valvarex.android.stylitics.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.ProfileBasicActivity;
import net.valvarex.android.stylitics.data.model.UserModel;

public class DialogAvatarRemainderFragment extends DialogFragment implements View.OnClickListener  {

    /**
     * Defaults to Female, so any value other than Male, including null, shows the female picture.
     */
    private UserModel.Gender mUserGender=UserModel.Gender.Female;

    private ImageView mImage;
    private TextView mBtn1;
    private TextView mBtn2;

    public static DialogAvatarRemainderFragment newInstance(UserModel.Gender userGender) {
        DialogAvatarRemainderFragment dialog=new DialogAvatarRemainderFragment();
        // The style is set here, before the fragment is added, because setStyle only takes effect
        // before the dialog is created.
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogFloating);
        dialog.setGender(userGender);
        return dialog;
    }

    public void setGender(UserModel.Gender gender){
        mUserGender=gender;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_dialog_avatar_reminder, container, false);

        // The wrapper is optional in the layout; when it is present, a tap on it closes the
        // dialog.
        View wrapper=v.findViewById(R.id.dialog_wrapper);
        if(wrapper!=null){
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }

        mImage=(ImageView)v.findViewById(R.id.image);
        mBtn1=(TextView)v.findViewById(R.id.text1);
        mBtn2=(TextView)v.findViewById(R.id.text2);
        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);

        if(mUserGender==UserModel.Gender.Male){
             mImage.setImageDrawable(getResources().getDrawable(R.drawable.empty_profile_male));
        } else{
             mImage.setImageDrawable(getResources().getDrawable(R.drawable.empty_profile_female));
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.text1){
            Intent intent=new Intent().setClass(getActivity(), ProfileBasicActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing ProfileBasicActivity in the task,
            // finishing the activities above it and delivering this intent to it instead of
            // creating a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Only the extra key differs between the two buttons: photo_take here and photo_choose
            // below.
            intent.putExtra("photo_take", true);
            startActivity(intent);
            getDialog().dismiss();
        } else if(view.getId()==R.id.text2){
            Intent intent=new Intent().setClass(getActivity(), ProfileBasicActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("photo_choose", true);
            startActivity(intent);
            getDialog().dismiss();
        }
    }
}
