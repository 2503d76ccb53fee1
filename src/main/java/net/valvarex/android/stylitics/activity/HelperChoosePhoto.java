/*
 * Builds and launches the intents by which an activity gets a photo: picking from the media
 * gallery, capturing with the camera into a given file, cropping an existing file, or opening
 * FbPhotosActivity or ItemCatalogActivity with a destination file extra. Files are handed to other
 * apps as content URIs through a FileProvider whose authority is the package name plus
 * ".provider". A crop writes to a sibling "crop_" file in the pictures directory. After the crop
 * activity returns, prepareCropedPhoto renames that file over the original, and resizePhoto can
 * then scale it in place. Each kind of start uses its own request code so the caller's
 * onActivityResult can tell results apart.
 */
package net.valvarex.android.stylitics.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.util.Utils;

public class HelperChoosePhoto {
	public static final String PHOTO_NAME = "photo.jpg";
	/**
	 * Format patterns whose %d is filled with an id by getPhotoFile(Activity, int, String).
	 */
	public static final String PHOTO_NAME_VOTE = "vote_%d.jpg";
	public static final String PHOTO_NAME_ATTACH = "attach_%d.jpg";

	public static final String PHOTO_NAME_ITEM = "item_%d.jpg";	
	/**
	 * Default bounds passed to Utils.resize by the one-argument resizePhoto.
	 */
	public static final int PHOTO_WIDTH = 1200;
	public static final int PHOTO_HEIGHT = 1200;
	public static final int PHOTO_TN_WIDTH = 150;
	public static final int PHOTO_TN_HEIGHT = 150;
	
	/**
	 * Request codes for startActivityForResult, matched in the caller's onActivityResult, so they
	 * must stay distinct; all three crop variants share REQUEST_CROP_PHOTO.
	 */
	public final static int REQUEST_CHOOSE_PHOTO = 101;
	public final static int REQUEST_TAKE_PHOTO = 102;
	public final static int REQUEST_CROP_PHOTO = 104;
	public final static int REQUEST_CHOOSE_PHOTO_FB = 105;
	public final static int REQUEST_SEARCH_CATALOG = 106;
	
	/**
	 * The picked image's URI comes back in the result Intent under REQUEST_CHOOSE_PHOTO.
	 */
	public static void startPhotoChoose(Activity ctx) {
		Intent intent = getPhotoChooseIntent();
		ctx.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
	}

	/**
	 * The camera writes the picture straight into dest through EXTRA_OUTPUT, so the image is read
	 * from that file rather than from the result Intent.
	 */
	public static void startPhotoTake(Activity ctx, File dest) {
		Intent intent = getPhotoTakeIntent(dest);
        ctx.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	/**
	 * Starts activity for cropping of photo
	 * @param ctx The caller activity 
	 * @param tobeCropped File with photo. The cropped result is written to its crop file.
	 * @return true if the crop activity was started, false - otherwise
	 */
    public static boolean cropIntent(Activity ctx, File tobeCropped) {
    	// The crop file name is derived from the source file, so prepareCropedPhoto can find it
    	// again when given the same source.
    	File tmpCrop = getCropFile(ctx, tobeCropped);
        Intent intent = getPhotoCropIntent(tobeCropped, tmpCrop);
        boolean isIntentStarted = false;
		// Starts the crop only if Utils.isIntentRegistered accepts the intent with both URIs;
		// otherwise nothing is launched and false tells the caller no crop result will arrive.
		if(Utils.isIntentRegistered(ctx, intent, uriFromFile(tobeCropped), uriFromFile(tmpCrop))) {
	        ctx.startActivityForResult(intent, REQUEST_CROP_PHOTO);
	        isIntentStarted = true;
		}
        return isIntentStarted;
    }
    
    /**
     * The same method as above , but without aspect ratio
     */
    public static boolean cropIntentWithoutRatio(Activity ctx, File tobeCropped) {
    	File tmpCrop = getCropFile(ctx, tobeCropped);
        Intent intent = getPhotoCropIntentWithoutRatio(tobeCropped, tmpCrop);
        boolean isIntentStarted = false;
		if(Utils.isIntentRegistered(ctx, intent, uriFromFile(tobeCropped), uriFromFile(tmpCrop))) {
	        ctx.startActivityForResult(intent, REQUEST_CROP_PHOTO);
	        isIntentStarted = true;
		}
        return isIntentStarted;
    }

    /**
     * Same flow as cropIntent, but the aspect ratio and output size come from the current screen
     * dimensions.
     */
    public static boolean cropIntentScreenRatio(Activity ctx, File tobeCropped) {
    	File tmpCrop = getCropFile(ctx, tobeCropped);
        Intent intent = getPhotoCropIntentScreenRatio(ctx, tobeCropped, tmpCrop);
        boolean isIntentStarted = false;
		if(Utils.isIntentRegistered(ctx, intent, uriFromFile(tobeCropped), uriFromFile(tmpCrop))) {
	        ctx.startActivityForResult(intent, REQUEST_CROP_PHOTO);
	        isIntentStarted = true;
		}
        return isIntentStarted;
    }

    public static Intent getPhotoChooseIntent() {
		// ACTION_PICK over external image content, narrowed to image MIME types.
		Intent intent = new Intent(Intent.ACTION_PICK,
		           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		return intent;
    }
	
	/**
	 * @param dest Must be destination to avoid potential problems with getting file (NullPointerException).
	 */
	public static Intent getPhotoTakeIntent(File dest) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The output is a FileProvider content URI; the read and write grant flags let the camera
		// app write into it.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromFile(dest));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	public static Uri uriFromFile(File file) {
		// Uses the application context, so the URI does not depend on which activity calls.
		// FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
		// provider's configured paths.
		Context ctx = StyliticsApplication.getInstance();
		return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
	}
	
	/**
	 * @param source Original photo, 
	 * @param croped Photo file where cropped result is expected
	 * @return crop intent for activity with support of 1:1 ratio
	 */
	public static Intent getPhotoCropIntent(File source, File croped) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		// A "t" query parameter holding the current time gives each crop request a distinct data
		// URI for the same file.
		intent.setDataAndType(uriFromFile(source).buildUpon().appendQueryParameter("t", "" + System.currentTimeMillis()).build(), "image/*");
		
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // Equal aspectX and aspectY ask the crop screen for a square selection.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The "output" extra names where the crop activity writes its result; callers pass the
        // file from getCropFile.
        intent.putExtra("output", uriFromFile(croped));
        return intent;
    }
	
	
	/**
	 * Same as getPhotoCropIntent but with no aspect extras, so the selection's shape is left free.
	 */
	public static Intent getPhotoCropIntentWithoutRatio(File source, File croped) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uriFromFile(source).buildUpon().appendQueryParameter("t", "" + System.currentTimeMillis()).build(), "image/*");
		
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
 
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("output", uriFromFile(croped));
        return intent;
    }
    
	@SuppressLint("NewApi")
	public static Intent getPhotoCropIntentScreenRatio(Activity ctx, File source, File croped) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uriFromFile(source).buildUpon().appendQueryParameter("t", "" + System.currentTimeMillis()).build(), "image/*");
		
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        
        Display display = ctx.getWindowManager().getDefaultDisplay();
        int width;
        int height;
        Point size = new Point();
        // API 13 and later use Display.getSize; older versions fall back to getWidth and
        // getHeight, which is why NewApi lint is suppressed on this method.
        if(13 <= Build.VERSION.SDK_INT) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        
        // Reduces the screen size to its smallest ratio: 1080x1920 has GCD 120, giving aspectX 9
        // and aspectY 16.
        int gcdOfScreen = GCD(width, height);
        int x = width / gcdOfScreen;
        int y = height / gcdOfScreen;
        
        intent.putExtra("aspectX", x);
        intent.putExtra("aspectY", y);
        // The requested output size is the full screen resolution in pixels.
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);        

        
        
        intent.putExtra("output", uriFromFile(croped));
        return intent;
    }
    
    /**
     * Recursive Euclid: GCD(1080,1920) goes to GCD(1920,1080), GCD(1080,840), GCD(840,240),
     * GCD(240,120), then GCD(120,0), which returns 120.
     */
    private static int GCD(int a, int b) {
        if (b == 0) return a;
        else return GCD(b, a % b);
    }
	
	/**
	 * Gets photo file path in pictures directory
	 * @param ctx
	 */
    public static File getPhotoFile(Activity ctx, String pName) {
    	return new File(Utils.getPicturesDir(ctx), pName);
    }
    
    /**
     * pName is a format pattern such as PHOTO_NAME_VOTE; id 7 gives vote_7.jpg in the pictures
     * directory.
     */
    public static File getPhotoFile(Activity ctx, int id, String pName) {
    	String photoName = String.format(pName, id);
    	return new File(Utils.getPicturesDir(ctx), photoName);
    }

    public static File getCropFile(Activity ctx, File original) {
    	// For photo.jpg this gives crop_photo.jpg, always in the pictures directory, whatever
    	// directory the original is in.
    	String cropName = "crop_" + original.getName();
    	return new File(Utils.getPicturesDir(ctx), cropName);
    }
    
    public static boolean resizePhoto(File imageFile, int w, int h) {
    	// Source and destination are the same path, so the file is replaced in place; the result
    	// is whatever Utils.resize returns.
    	return Utils.resize(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), w, h);
    }
    public static boolean resizePhoto(File imageFile){
    	return Utils.resize(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), PHOTO_WIDTH, PHOTO_HEIGHT);
    }

    /**
     * Moves crop file to the original.
     * @param source - the original file to be cropped. It is overwritten if crop file exists and is not empty
     * @return true on crop OK, false otherwise
     */
    public static boolean prepareCropedPhoto(Activity ctx, File source){
    	File croped = getCropFile(ctx, source);
    	boolean ok = false;
        // A missing or zero-length crop file means no crop result; the original is then left as it
        // was and false is returned.
        if(croped.exists() && croped.length() > 0) {
			// renameTo moves the crop over the original; its own success flag, which can be false,
			// becomes the return value.
			ok = croped.renameTo(source);
        }
        return ok;
    }

	/**
	 * Copies the image behind a content URI into dest on a background thread, with the activity's
	 * loading indicator shown from onPreExecute to onPostExecute. The Boolean result is not passed
	 * on; onPostExecute only hides the indicator.
	 */
	public static class MovePhotoTask extends AsyncTask<Void, Void, Boolean> {
		private BaseActivity activity;
		private Uri imageUri;
		private File dest;
		
		public MovePhotoTask(BaseActivity activity, Uri imageUri, File dest){
			this.activity = activity;
			this.imageUri = imageUri;
			this.dest = dest;
		}
		
		@Override
		protected void onPreExecute() {
			activity.showLoading("Processing");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream imageStream;
			Boolean success = true;
			try {
				// openInputStream throws FileNotFoundException when the URI cannot be opened, and
				// that case yields false.
				imageStream = activity.getContentResolver().openInputStream(imageUri);
				success = Utils.copy(imageStream, dest);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			activity.hideLoading();
		}
	}
	
	public static Intent getFbPhotoChooseIntent(Activity activity, File destination) {
		// The destination File travels as a Serializable extra under "save_photo_to_file".
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
		// stacking a new one.
		Intent intent = new Intent().setClass(activity, FbPhotosActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		intent.putExtra("save_photo_to_file", destination);
		return intent;
	}
	
	public static void startFbPhotoChoose(Activity activity, File dest) {
		Intent intent = getFbPhotoChooseIntent(activity, dest);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO_FB);
	}	

	
	public static Intent getSearchCatalogIntent(Activity activity, File destination) {
		// Same shape as getFbPhotoChooseIntent, aimed at ItemCatalogActivity and started with
		// REQUEST_SEARCH_CATALOG.
		Intent intent = new Intent().setClass(activity, ItemCatalogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		intent.putExtra("save_photo_to_file", destination);
		return intent;
	}
	
	public static void startSearchCatalog(Activity activity, File dest) {
		Intent intent = getSearchCatalogIntent(activity, dest);
        activity.startActivityForResult(intent, REQUEST_SEARCH_CATALOG);
	}	
	
}
