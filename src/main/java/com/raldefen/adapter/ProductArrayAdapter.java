/*
 * Fills list rows with a product's name, trade name, HTML description and an image that is loaded
 * off the main thread. getView binds the text at once, cancels the row's earlier LoadImg and
 * starts a new one tagged with the row's position. LoadImg checks the shared LruCache, keyed by
 * product id, which the constructor sets to each product's list index. On a miss it fetches the
 * image, and on the main thread it draws the image only if viewToPosition still maps the row to
 * that position. Tapping a row or its icon opens the product's link in SpecWebViewActivity.
 */
package com.raldefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldefen.R;
import com.raldefen.activity.ActivityUtil;
import com.raldefen.activity.SpecWebViewActivity;
import com.raldefen.domain.Product;
import com.raldefen.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductArrayAdapter extends ArrayAdapter<Product> {

	private static final String TAG = ProductArrayAdapter.class.getSimpleName();
	
	/**
	 * Bundle keys for LoadImg: the row position goes in, and the position plus the bitmap come
	 * back out.
	 */
	private static final String BUNDLE_POS = "pos";	
	private static final String BUNDLE_BITMAP = "bm";	
	
	private static final String EMPTY_STRING = "";
	
	/**
	 * Holds its row only through a WeakReference, so a pending load does not keep a discarded row
	 * alive; doInBackground runs on a worker thread and onPostExecute on the main thread.
	 */
	private class LoadImg extends AsyncTask<Bundle, Void, Bundle> {

		// ***** Data members

		private final transient WeakReference<View> viewReference;
		private final transient Product product;

		// ***** Methods

		public LoadImg(final View view, final Product product) {
			viewReference = new WeakReference<View>(view);
			this.product = product;
		}

		private Bitmap loadBitmap() {
			
			final String url = product.getGraphic(); 
			final Bitmap bitmap;
			if (url == null) {
				bitmap = null;
			} else {
		
				// Every "gif" in the URL is replaced by "jpg" before fetching, so ".../a.gif" is
				// loaded as ".../a.jpg"; the result is cached under the product id so later binds
				// of the same product skip the fetch.
				bitmap = ActivityUtil.loadImage(url.replace("gif", "jpg"));
				bitmapCache.put(product.getId(), bitmap);
		
			}

			return bitmap;
		}
		
		private Bitmap getBitmap() {

			final int productId = product.getId();
			
			// The memory cache is tried first; only a miss leads to loadBitmap and a fetch.
			Bitmap bitmap = getBitmapFromMemCache(productId);
			if (bitmap == null) {
				bitmap = loadBitmap();
			}

			return bitmap;
		}

		protected Bundle doInBackground(final Bundle... bundleParam) {

			// The position is returned unchanged so onPostExecute can compare it with the position
			// the row shows now.
			final int position = bundleParam[0].getInt(BUNDLE_POS);
			
			final Bitmap bitmap = getBitmap();
			
			final Bundle bundle = new Bundle();
			
			bundle.putInt(BUNDLE_POS, position);
			bundle.putParcelable(BUNDLE_BITMAP, bitmap);
			
			return bundle;
		}		

		@Override
		protected void onPostExecute(final Bundle result) {

			super.onPostExecute(result);
			
			if (viewReference != null) {
				final View row = viewReference.get();

				final int position = result.getInt(BUNDLE_POS);
				final Integer activePos = viewToPosition.get(row);
				// Drops stale results: if a row started loading position 3 and was then rebound to
				// position 12, the map holds 12 and the bitmap for 3 is not drawn.
				if (activePos == null || activePos == position) {

					final ViewHolder holder = (ViewHolder) row.getTag();
					
					final Bitmap bitmap = result.getParcelable(BUNDLE_BITMAP);

					// The bitmap is scaled against the display size before it is put into the
					// icon.
					ImageUtils.scaleBitmap(bitmap, holder.imgIcon, displaySize);

					holder.imgIcon.setImageBitmap(bitmap);
				}
			}

		}

	}

	private static class ViewHolder {

		private transient ImageView imgIcon;
		private transient TextView txtProductName;
		private transient TextView txtTradeName;
		private transient WebView txtDescription;

		/**
		 * Resets every widget before a recycled row is rebound, so the old product's icon and text
		 * do not show while the new data and image arrive.
		 */
		public void clear() {
			imgIcon.setImageResource(R.drawable.invisible);
			txtProductName.setText(EMPTY_STRING);
			txtTradeName.setText(EMPTY_STRING);
			txtDescription.setBackgroundColor(0x00000000);
			
			// clear anchor tags and text
			txtDescription.loadDataWithBaseURL(EMPTY_STRING, "<div></div>", //$NON-NLS-1$
					"text/html", "UTF-8", EMPTY_STRING); //$NON-NLS-1$ //$NON-NLS-2$
			txtDescription.getSettings().setBuiltInZoomControls(true);
		}
	}

	private final transient int layoutResourceId;
	private final transient Context context;
	private final transient List<Product> data;
	/**
	 * Shared by all LoadImg tasks and written from their background threads; its limit is counted
	 * in kilobytes by sizeOf below.
	 */
	private final transient LruCache<Integer, Bitmap> bitmapCache;
	/**
	 * Keyed by row view: each recycled row maps to its latest load task and, in the next map, to
	 * the position it was last bound to.
	 */
	private final transient Map<View, AsyncTask<Bundle, Void, Bundle>> viewToTask;
	private final transient Map<View, Integer> viewToPosition;
	private final transient Point displaySize;
	
	private final static int MEM_CACHE_FRACTION = 16;

	// ***** Methods

	public ProductArrayAdapter(final Context context, final int layoutResourceId, final List<Product> data) {

		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception.

		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/16th of the available memory for this memory cache.

		final int cacheSize = maxMemory / MEM_CACHE_FRACTION;

		// With a 64 MB heap, maxMemory is 65536 KB and the cache may hold 4096 KB of bitmaps
		// before least recently used entries are evicted.
		bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(final Integer key, final Bitmap bitmap) {

				// The cache size will be measured in kilobytes rather than
				// number of items.

				final int numBytesByRow = bitmap.getRowBytes() * bitmap.getHeight();
				return numBytesByRow / 1024;
			}
		};
		
		viewToTask = new HashMap<View, AsyncTask<Bundle, Void, Bundle>>();
		viewToPosition = new HashMap<View, Integer>();
		displaySize = ImageUtils.getDisplaySize((Activity) context);

		// Overwrites any existing ids so each product's id equals its list index (the third
		// product gets 2), which makes ids unique cache keys.
		int productId = 0;
		for (final Product product : data) {
			product.setId(productId++);
		}
		
	}

	Bitmap getBitmapFromMemCache(final Integer productId) {
		return bitmapCache.get(productId);
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {

			// inflate row layout and get view objects

			final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();

			holder.imgIcon = (ImageView) row.findViewById(R.id.icon);
			holder.txtProductName = (TextView) row.findViewById(R.id.product_name);
			holder.txtTradeName = (TextView) row.findViewById(R.id.trade_name);
			holder.txtDescription = (WebView) row.findViewById(R.id.description);

			row.setTag(holder);

		} else {

			holder = (ViewHolder) row.getTag();
			holder.clear();

		}

		// Positions beyond the list leave the row cleared or freshly inflated, with no listener
		// set and no image load started.
		if (position < data.size()) {

			// set text contents

			final Product product = data.get(position);

			final View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					final String url = product.getLink();

					if (url != null && url.trim().length() != 0) {

						final StringBuilder urlBldr = new StringBuilder();

						if (!url.contains("http://") && !url.contains("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
							urlBldr.append("http://").append(url); //$NON-NLS-1$
						} else {
							urlBldr.append(url);
						}

						final Intent intent = new Intent(context, SpecWebViewActivity.class);
						intent.putExtra("company", product.getCompany());
						intent.putExtra("title", product.getProductName());
						intent.putExtra("url", urlBldr.toString());
						intent.putExtra("isWrapped", true);
						context.startActivity(intent);

					}
				}
			};

			row.setOnClickListener(clickListener);
			holder.imgIcon.setOnClickListener(clickListener);

			// set text contents

			final String productName = product.getProductName();
			if (productName == null) {
				holder.txtProductName.setText(EMPTY_STRING);
			} else {
				holder.txtProductName.setText(Html.fromHtml(productName));
			}

			final String tradeName = product.getTradeName();
			// A blank trade name hides its view entirely; because visibility is set in both
			// branches, a recycled row cannot keep the previous setting.
			if (tradeName == null || tradeName.trim().length() == 0) {
				holder.txtTradeName.setVisibility(View.GONE);
			} else {
				holder.txtTradeName.setVisibility(View.VISIBLE);
				holder.txtTradeName.setText(Html.fromHtml(tradeName));
			}

			String description = product.getDescription();
			if (description == null) {
				description = EMPTY_STRING;
			}

			// The prepended style forces all description text to white, shown over the transparent
			// background set below.
			description = "<style>* { color: white !important; }</style>" + description; //$NON-NLS-1$

			// widen 70% widths in the description to 95%
			description = description.replace("70%", "95%"); //$NON-NLS-1$ //$NON-NLS-2$

			holder.txtDescription.setBackgroundColor(0x00000000);
			holder.txtDescription.loadDataWithBaseURL(EMPTY_STRING, description, "text/html", "UTF-8", EMPTY_STRING); //$NON-NLS-1$ //$NON-NLS-2$
			
			// The description WebView is kept from taking clicks, long clicks or focus itself.
			holder.txtDescription.setClickable(false);
			holder.txtDescription.setLongClickable(false);
			holder.txtDescription.setFocusable(false);
			holder.txtDescription.setFocusableInTouchMode(false);
	
			// cancel any pending image load for this recycled row
			
			final AsyncTask<Bundle, Void, Bundle> oldTask = viewToTask.get(row);
			if (oldTask != null) {
				// cancel(false) does not interrupt a load already running; a cancelled AsyncTask
				// skips onPostExecute, so its bitmap is never drawn, though it may still be
				// cached.
				oldTask.cancel(false);
			}
			
			final AsyncTask<Bundle, Void, Bundle> newTask = new LoadImg(row, product);
			viewToTask.put(row, newTask);
			// The position is recorded before execute so the new task's result can be checked
			// against it.
			viewToPosition.put(row, position);
			
			final Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_POS, position);
			newTask.execute(bundle);

		}

		return row;
	}
}
