/*
 * Opens the company screen for a banner ad, passing the ad's "cat" and "coid" extras. With a null
 * ad the screen starts with an empty bundle, and no title or isClient extra is set in either case.
 */
package com.raldefen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.raldefen.domain.Ad;

class AdClickListener implements View.OnClickListener {
	
	private final transient Ad bannerAd;

	public AdClickListener( final Ad ad ) {
		bannerAd = ad;
	}

	@Override
	public void onClick(final View view) {
		final Context context = view.getContext();
	    final Intent intent = new Intent(context, RaldefenCompanyActivity.class);
	    final Bundle bundle = new Bundle();
	    if (bannerAd != null) {
	        bundle.putString("cat", bannerAd.getCategory());
	        bundle.putString("coid", bannerAd.getCompanyId());
	    }
	    intent.putExtras(bundle);
	    context.startActivity(intent);
	}
}
