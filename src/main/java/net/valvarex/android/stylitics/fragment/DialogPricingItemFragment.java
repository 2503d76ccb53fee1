package net.valvarex.android.stylitics.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusEditText;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.util.InputFilterDecimalDigits;
import net.valvarex.android.stylitics.util.UnitLocale;

/**
 * Base dialog for entering one item's price. Subclasses decide what onNext and onDone do with the
 * updated item. initialize or setUnpricedItem must run before the dialog is created, because
 * onCreateDialog reads mUnpricedItem.
 */
public abstract class DialogPricingItemFragment extends DialogFragment {

	protected static final String TAG = DialogPricingItemFragment.class.getSimpleName();
	
	private ClosetItemModel mUnpricedItem;
	private int mItemPosition;
	private View mDialogView;
	private DisplayImageOptions mImageOptions;
	/**
	 * IME_NULL by default. Only IME_ACTION_NEXT and IME_ACTION_DONE are acted on in the editor
	 * listener, so callers pass one of those to confirm from the keyboard.
	 */
	private int mImeAction = EditorInfo.IME_NULL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the framework (a rotation), the fragment has no item: it closes instead of
		// showing one.
		if (mUnpricedItem == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// get the custom layout, inflate into the single view in this fragement
		mDialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_pricing, null);
		// The views are filled before the builder takes the layout.
		updateDialogViews();
		alertDialogBuilder.setView(mDialogView);
		// Both placeholders only create the buttons. onResume replaces their listeners, so neither
		// button closes the dialog by itself.
		alertDialogBuilder
			.setPositiveButton(R.string.ok, //
				new DialogInterface.OnClickListener() { //
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                    // overridden below in onResume method
					}
				})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	                    // overridden below in onResume method
				}
			});
		return alertDialogBuilder.create();
	}

	/**
	 * Custom buttons behaviour
	 */
	@Override
	public void onResume() {
		// DialogFragment shows the dialog in onStart, so getButton is non-null here. The listeners
		// are replaced on every resume.
		super.onResume();
		
		((PlusEditText)mDialogView.findViewById(R.id.edit1)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
	            // Any other action returns false, so the default handling continues.
	            if (actionId == EditorInfo.IME_ACTION_NEXT || 
	            		actionId == EditorInfo.IME_ACTION_DONE) {
	            	String newPriceString = ((PlusEditText)mDialogView.findViewById(R.id.edit1)).getText().toString();
					// An empty field keeps the existing price instead of clearing it.
					if(newPriceString != null && !newPriceString.isEmpty()){
						mUnpricedItem.setPrice(Double.valueOf(newPriceString));
					}
		            // Both branches call onNext. Only the positive button leads to onDone.
		            if (actionId == EditorInfo.IME_ACTION_NEXT) {
		            	onNext(mItemPosition, mUnpricedItem);
					} else {
						onNext(mItemPosition, mUnpricedItem);
					}
	                handled = true;
	            } else {
	            	Log.v(TAG, "else");
	            }
		        return handled;
		    }
		});

		//intercept positive button click
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String newPriceString = ((PlusEditText)mDialogView.findViewById(R.id.edit1)).getText().toString();
						if(newPriceString != null && !newPriceString.isEmpty()){
							mUnpricedItem.setPrice(Double.valueOf(newPriceString));
						}
						// Neither onNext nor onDone closes the dialog here. That is left to the
						// subclass.
						onDone(mItemPosition, mUnpricedItem);
					}
				});
		//intercept negative button click
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cancel leaves the item as it is; a typed but unconfirmed price is
						// dropped.
						dismiss();
					}
				});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hides the keyboard on the host window. This undoes the SOFT_INPUT_STATE_VISIBLE set in
		// onActivityCreated. A dialog closed because its screen went (a rotation) has no host.
		if (getActivity() != null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onDismiss(dialog);
	}

	/**
	 * Called when the price is confirmed from the keyboard action
	 * 
	 * @param position
	 * @param item
	 */
	public abstract void onNext(int position, ClosetItemModel item);


	/**
	 * Called when the price is confirmed with the positive button
	 * 
	 * @param position
	 * @param item
	 */
	public abstract void onDone(int position, ClosetItemModel item);

	/**
	 * Fills the dialog views with the item's image, title and price
	 */
	protected void updateDialogViews() {
		ImageView ivPicture = (ImageView) (mDialogView.findViewById(R.id.image));
		ImageLoader.getInstance().displayImage(mUnpricedItem.getLargeImageUrl(), ivPicture, mImageOptions);
		PlusTextView text1 = (PlusTextView) (mDialogView.findViewById(R.id.text1));
		text1.setText(mUnpricedItem.getTitle());
		PlusEditText petPrice = (PlusEditText) (mDialogView.findViewById(R.id.edit1));
		petPrice.setFilters(new InputFilter[] {new InputFilterDecimalDigits(6, 2)});
		// A zero price counts as unpriced and leaves the field empty.
		if (mUnpricedItem.getPrice() != null && mUnpricedItem.getPrice().doubleValue() != 0.0) {
			petPrice.setText(UnitLocale.formatCurrency(mUnpricedItem.getPrice().doubleValue()));
		} else {
			petPrice.setText(null);
		}
		// Set before requestFocus, so the keyboard opens with the chosen action key.
		petPrice.setImeOptions(mImeAction);
		petPrice.requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// With the price field focused, the keyboard opens together with the dialog. A fragment
		// closed in onCreate has none.
		if (getShowsDialog())
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Keeps a reference to the item. Confirming a price calls setPrice on this same object.
	 */
	public void setUnpricedItem(ClosetItemModel mUnpricedItem, int itemPosition) {
		this.mItemPosition = itemPosition;
		this.mUnpricedItem = mUnpricedItem;
	}
	
	
	public void setImageOptions(DisplayImageOptions mImageOptions) {
		this.mImageOptions = mImageOptions;
	}

	public void setImeAction(int imeAction) {
		mImeAction = imeAction;
	}

	/**
	 * Sets everything in one call. It must run before the dialog is created.
	 */
	public void initialize (int itemPosition, ClosetItemModel unpricedItem, DisplayImageOptions imageOptions, int imeAction) {
		this.mItemPosition = itemPosition;
		this.mUnpricedItem = unpricedItem;
		this.mImageOptions = imageOptions;
		this.mImeAction = imeAction;
	}

}
