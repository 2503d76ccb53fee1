/*
 * Shows one street-style look as a single image, in either a small framed layout or a large
 * cropped one. The hosting activity must implement StreetStyleFragmentCallbacks. onCreateView
 * calls initFragment on it so that fullInit can supply the look model, layout mode and image
 * options before a view is chosen; without a model no view is created. Only the position is saved
 * across recreation, and clicks on a view with id image are passed back to the activity with the
 * look.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;

public class StreetStyleFragment extends BaseFragment implements View.OnClickListener{
    public static final int MODE_LAYOUT_SMALL = 1;
    public static final int MODE_LAYOUT_LARGE = 2;

    private StreetStyleModel mLookModel;
    /**
     * The small layout is used unless fullInit passes MODE_LAYOUT_LARGE.
     */
    private int mLayoutMode = MODE_LAYOUT_SMALL;

    private StreetStyleFragmentCallbacks mDelegate;

    //custom members
    private int mPosition;
    private DisplayImageOptions mImageOptions;

    /**
     * The position is kept in a field rather than in the fragment arguments; onSaveInstanceState
     * carries it across recreation.
     */
    public static StreetStyleFragment newInstance(int position) {
        StreetStyleFragment f = new StreetStyleFragment();

        f.setPosition(position);

        return f;
    }

    public void fullInit(StreetStyleModel user, int layoutMode, DisplayImageOptions imageOptions) {
        mLookModel = user;
        mLayoutMode = layoutMode;
        mImageOptions = imageOptions;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            //check delegates
            mDelegate = (StreetStyleFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StreetStyleFragmentCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //check for saved state first
        stateFromBundle(savedInstanceState);

        mDelegate.initFragment(this);

        // This returns null when the activity has not supplied a model through fullInit.
        return  mLookModel == null? null
                : MODE_LAYOUT_LARGE == mLayoutMode ? getViewLarge(inflater, container, savedInstanceState)
                : getViewSmall(inflater, container, savedInstanceState);
    }

    private View getViewSmall(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView img = (ImageView)inflater.inflate(R.layout.photo_framed, container, false);
        img.setBackgroundDrawable(null);
        img.setOnClickListener(this);

        if(mLookModel != null) {
            ImageLoader.getInstance().displayImage(mLookModel.getSmallImageUrl(), img, mImageOptions);
        }


        return img;
    }

    private View getViewLarge(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView img = new ImageView(inflater.getContext());
        img.setOnClickListener(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // This id is what onClick matches in order to report the click.
        img.setId(R.id.image);

        if(mLookModel != null) {
            ImageLoader.getInstance().displayImage(mLookModel.getLargeImageUrl(), img, mImageOptions);
        }

        return img;
    }

    @Override
    public void onClick(View v) {
        // Only views with id image are reported, and only while a delegate is attached.
        switch (v.getId()) {
            case R.id.image:
                if(mDelegate != null) {
                    mDelegate.onViewClicked(v, mLookModel);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        stateToBundle(outState);
    }

    private void stateToBundle(Bundle bundle) {
        if(bundle != null) {
            bundle.putInt("position", mPosition);
        }
    }

    private void stateFromBundle(Bundle bundle) {
        if(bundle != null) {
            // The position falls back to 0 when the saved state has no "position" key.
            mPosition = bundle.getInt("position", 0);
        }
    }

    //callbacks
    public interface StreetStyleFragmentCallbacks {
        public void initFragment(StreetStyleFragment fragment);
        public void onViewClicked(View view, StreetStyleModel lookModel);
    }
}
