/*
 * Image helpers for Android: converting dp to pixels, reading the screen size, resizing an
 * ImageView to a reference width, and loading MediaStore thumbnails for images or videos by media
 * id. getMediaId turns a file path into the id that the thumbnail loaders take. The three-argument
 * loadDeviceThumb crops its thumbnail to a centred 4:3 area, and loadDeviceThumbMicro crops to a
 * centred square. Failures in the loadDeviceThumb methods show the stack trace in an alert dialog
 * on the given context, while the micro loader only logs them.
 */
package com.raldefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class (final)
 *
 */
public final class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();
	private static final int ZERO = 0;
	
	/**
	 * Hidden constructor
	 */
	private ImageUtils() {
	}
	

	/**
	 * Converts a dp value into pixels for the current screen density
	 * 
	 * @param dip
	 * @param context
	 * @return result
	 */
	public static float convertDpToPixel(float dip, Context context) {
		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		// The cast to float keeps the fraction: densityDpi 240 over DENSITY_DEFAULT 160 gives 1.5,
		// so 10 dp becomes 15 px, and 320 dpi would give 20 px.
		return (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT * dip;
	}

	/**
	 * Handle / intercept exceptions by shwoing a PopUp Alert window
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	private static void createAlert(Context context, String title, String message) {

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		// Cancelable, so the back key closes the dialog as well as the OK button.
		alertBuilder.setMessage(message).setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// close the alert window in the case of the click
						dialog.cancel();
					}
				});
		final AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * 
	 * @param activity
	 * @return displayed screensize
	 */
	public static Point getDisplaySize(Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();
		final int height = display.getHeight();
		final int width = display.getWidth();
		// Values are in pixels; x holds the width and y the height.
		return new Point(width, height);
	}
	
	/**
	 * Resizes the image view so the bitmap fills the reference width, keeping its aspect ratio.
	 */
	public static void scaleBitmap(Bitmap item, ImageView imageView, Point pointReference) {

		// scale the loaded bitmap
		if (item != null) {

			final float scaleBitmapWidth = item.getWidth();
			final float scaleBitmapHeight = item.getHeight();
			final float scaleImageWidth = pointReference.x;

			// Example: a 200x100 bitmap with reference width 800 gives ratio 4.0 and height 400,
			// so the view becomes 800x400. The view's layout params must be
			// RelativeLayout.LayoutParams or the cast throws; a null bitmap leaves the view
			// unchanged.
			final float scaleImageRatio = scaleImageWidth / scaleBitmapWidth;
			final float scaleImageHeight = scaleImageRatio * scaleBitmapHeight;

			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			layoutParams.height = (int) scaleImageHeight;
			layoutParams.width = (int) scaleImageWidth;
			imageView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @return bitmap
	 */
	public static Bitmap loadDeviceThumb(Context context, int mediaId) {

		Bitmap imageThumb = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes at full thumbnail resolution.
			options.inSampleSize = 1;
			imageThumb = MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(),
					mediaId,
					MediaStore.Images.Thumbnails.MINI_KIND,
					options);
		} catch (Exception e) {
			// Any failure becomes an alert with the full stack trace, and null is returned.
			createAlert(context, "loadDeviceThumb", getStackOutput(e));
		}
		return imageThumb;
	}

	/**
	 * 
	 * @param imageBitmap
	 * @return bitmap
	 */
	private static Bitmap getBitmap4x3(Bitmap imageBitmap) {

		final int width = imageBitmap.getWidth();
		final int height = imageBitmap.getHeight();

		int xLen = 0;
		int yLen = 0;

		final int szWidth;
		int szHeight;

		// TOO TALL!
		if (height > width) {

			// Portrait: keep the full width and cut height to three quarters of it, centred
			// vertically; 300x400 gives a 300x225 crop starting at y = 87.
			szWidth = width;
			szHeight = Math.round(0.75f * width);

			yLen = (height - szHeight) / 2;

		} else {

			// Landscape or square: first try a height of three quarters of the width and see
			// whether the bitmap is tall enough.
			szHeight = Math.round(0.75f * width);

			final int diff = height - szHeight;
			// TOO FAT
			if (diff < 0) {

				// Too wide: keep the full height and take a width of four thirds of it, centred
				// horizontally; 800x400 gives a 533x400 crop starting at x = 133.
				szHeight = height;
				szWidth = Math.round(height * 4.0f / 3.0f);

				xLen = (width - szWidth) / 2;

				// OK!
			} else {

				// Tall enough: 400x300 gives a 400x300 crop at y = 0, and 400x320 gives 400x300 at
				// y = 10.
				szWidth = width;
				szHeight = Math.round(0.75f * width);

				yLen = (height - szHeight) / 2;
			}

		}

		return Bitmap.createBitmap(imageBitmap, xLen, yLen, szWidth, szHeight);
	}


	/**
	 * 
	 * @param imageBitmap
	 * @return bitmap
	 */
	private static Bitmap getBitmap4x4(Bitmap imageBitmap) {

		final int width = imageBitmap.getWidth();
		final int height = imageBitmap.getHeight();

		final int selectedDimension;
		int xLen = 0;
		int yLen = 0;

		// TOO TALL!
		if (height > width) {

			// The square side is the smaller dimension and the crop is centred on the longer one;
			// 300x500 gives a 300x300 square at y = 100.
			selectedDimension = width;
			yLen = (height - selectedDimension) / 2;

		} else {

			final int diff = height - width;
			// TOO FAT
			if (diff < 0) {

				selectedDimension = height;
				// 500x300 gives a 300x300 square at x = 100; a square bitmap falls to the else
				// branch with both offsets at 0.
				xLen = (width - selectedDimension) / 2;

				// OK!
			} else {
				selectedDimension = height;
				yLen = (height - selectedDimension) / 2;
			}

		}

		return Bitmap.createBitmap(imageBitmap, xLen, yLen, selectedDimension, selectedDimension);
	}

	/**
	 * 
	 * @param context
	 * @param file
	 * @return media id, or -1 if not found
	 */
	public static int getMediaId(Context context, String file) {

		final int result;
		
		Cursor dbCursor = null;
		final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

		try {
			int id = -1;
			// The suffix test is case-sensitive, so "clip.3gp" is looked up among videos while
			// "clip.3GP" goes to the images table.
			if (file.endsWith("3gp")) {
				dbCursor = context.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						projection,
						MediaStore.Images.Media.DATA + " = ?", new String[]{file},
						MediaStore.Images.Media.TITLE);
				// Only the first matching row is read; with no match the id stays -1.
				if (dbCursor.moveToFirst()) {
					id = dbCursor.getInt(dbCursor.getColumnIndex(MediaStore.Images.Media._ID));
				}
			} else {				
				dbCursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						projection,
						MediaStore.Images.Media.DATA + " = ?", new String[]{file},
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				if (dbCursor.moveToFirst()) {
					id = dbCursor.getInt(dbCursor.getColumnIndex(MediaStore.Images.Media._ID));
				}
			}
			result = id;
		} catch (SQLiteFullException e) {
			Log.e(TAG, "Bad filepath? " + file);
			Log.e(TAG, e.getMessage(), e);
			// A full database is logged and reported as -1; the finally block still closes the
			// cursor before returning.
			return -1;
		} finally {
			if (dbCursor != null && ! dbCursor.isClosed()) {
				dbCursor.close();
			}
		}
		return result;
	}	

	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @param isVideo
	 * @return bitmap
	 */
	public static Bitmap loadDeviceThumb(Context context, int mediaId, boolean isVideo) {

		Bitmap imageThumb = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			final Bitmap bmp;
			if (isVideo) {
				// VIDEO
				bmp = MediaStore.Video.Thumbnails.getThumbnail(
						context.getContentResolver(),
						mediaId,
						MediaStore.Images.Thumbnails.MINI_KIND,
						options);

			} else {

				// IMAGE
				bmp = MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), 
						mediaId,
						MediaStore.Images.Thumbnails.MINI_KIND, 
						options);
			}
			// If the provider returns null, the crop throws and the catch turns that into an
			// alert, so the caller gets null.
			imageThumb = ImageUtils.getBitmap4x3(bmp);
		} catch (Exception e) {
			createAlert(context, "loadDeviceThumb", getStackOutput(e));
		}
		return imageThumb;
	}
	
	

	/**
	 * 
	 * @param context
	 * @param mediaId
	 * @param isVideo
	 * @return bitmap
	 */
	public static Bitmap loadDeviceThumbMicro(Context context, Long mediaId, boolean isVideo) {

		Bitmap imageThumb = null;
		
		// -1 is what getMediaId reports for an unknown file, so no provider lookup is made for it.
		if (mediaId.longValue() != -1) {
			
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				final Bitmap bmp;
				if (isVideo) {
					
					// VIDEO
					bmp = MediaStore.Video.Thumbnails.getThumbnail(
							context.getContentResolver(),
							mediaId.longValue(),
							MediaStore.Images.Thumbnails.MINI_KIND,
							options);

				} else {

					// IMAGE
					bmp = MediaStore.Images.Thumbnails.getThumbnail(
							context.getContentResolver(), 
							mediaId.longValue(),
							MediaStore.Images.Thumbnails.MINI_KIND, 
							options);
				}
				// A null bitmap is only logged and null is returned; exceptions here are logged
				// instead of shown as an alert.
				if (bmp == null) {
					Log.e(TAG, "Null MINI bitmap in MediaStore provider, ID = " + mediaId);
				} else {
					imageThumb = ImageUtils.getBitmap4x4(bmp);
				}
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return imageThumb;
	}
	
	/**
	 * 
	 * @param e
	 * @return the stack trace as text
	 */
	private static String getStackOutput(Exception e) {
		final StringWriter errors = new StringWriter();
		// printStackTrace writes the exception, its frames and any causes into the StringWriter,
		// which becomes the alert message.
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
}
