/*
 * Fetches an ad's image off the main thread via getUrlImage with the base url. It keeps the ad in
 * a field so onPostExecute, on the main thread, can pass both bitmap and ad to
 * ActivityUtil.sizeBanner. Only the first ad given to execute is used. A null ad yields a null
 * bitmap, which makes sizeBanner hide the banner.
 */
package com.raldefen.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raldefen.domain.Ad;

class AdLoadTask extends AsyncTask<Ad, Void, Bitmap> {

	private final Context context;
	private final ImageView banner;
	private Ad advert = null;

	public AdLoadTask( final Context context, final ImageView banner ) {
		this.context = context;
		this.banner = banner;
	}

	@Override
	protected Bitmap doInBackground( final Ad... ads ) {
		final String baseUrl = ActivityUtil.getDomainRootUrl(context);
		Bitmap adImage = null;
		advert = ads[0];
		if ( advert != null ) {
			adImage = advert.getUrlImage( baseUrl );
		}
		return adImage;
	}

	@Override
	protected void onPostExecute( final Bitmap bitmap ) {
		ActivityUtil.sizeBanner( context, bitmap, banner, advert );
	}

}
