/*
 * Loads one image off the UI thread and shows it in the given ImageView. The first string passed
 * to execute is a path appended to the domain root URL. doInBackground fetches that URL through
 * ActivityUtil.loadImage, and onPostExecute sets the returned bitmap on the main thread.
 */
package com.raldefen.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private final Context context;
    private final ImageView image;

    public ImageLoadTask(final Context context, final ImageView image) {
        this.context = context;
        this.image   = image;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Bitmap doInBackground(final String... imageUrl) {
        final String baseUrl = ActivityUtil.getDomainRootUrl(context);
        // Only imageUrl[0] is used; any further arguments are ignored.
        return ActivityUtil.loadImage(baseUrl + imageUrl[0]);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }
}
