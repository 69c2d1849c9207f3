/*
 * Shows a product list fetched from the app's API. onCreate reads the title, direct path,
 * category, subcategory and query extras from the launching intent, then loadListItems builds a
 * URL with getListItemsUrl and requests it while a progress dialog is up. The response callback
 * replaces listItems, decodes HTML in the product names and sets a fresh ProductArrayAdapter on
 * the ListView; the error callback only logs and dismisses the dialog. The options menu adds a
 * search action and an item that swaps the stored master format and reloads. The latest dialog is
 * kept in loadingDialog so that onDestroy can dismiss it.
 */
package com.raldefen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raldefen.AppPreferences;
import com.raldefen.RaldefenApplication;
import com.raldefen.R;
import com.raldefen.adapter.ProductArrayAdapter;
import com.raldefen.api.RaldefenApi;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.ListItemPage;
import com.raldefen.domain.ListItemResponse;
import com.raldefen.domain.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends SherlockFragmentActivity {

	/**
	 * Prefix of the master-format menu title; the format's display title is appended to it, both
	 * in onCreateOptionsMenu and again in switchMF.
	 */
	private static final String SWITCH_TO_MF = "Switch to MF ";
	private static final String TAG = ProductListActivity.class.getSimpleName();

	/**
	 * Relative path from the "direct" extra. When it is non-null, it is appended to baseUrl as it
	 * is and the category fields are ignored.
	 */
	private transient String directUrl;
	private transient String catId;
	/**
	 * Subcategory id. getListItemsUrl fills it in when it is absent, so after the first load it is
	 * never null.
	 */
	private transient String scatId;
	private transient String qstr;
	private transient List<Product> listItems;
	private transient ListView list;
	private transient ActionBar actionBar;
	private transient String baseUrl;
	private transient AppPreferences prefs;
	private transient ProgressDialog loadingDialog; // the latest load's dialog

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Log.w(TAG, "LIST ITEM ACTIVITY");

		setContentView(R.layout.product_list);

		baseUrl = ActivityUtil.getDomainRootUrl(this);

		findViewById(R.id.product_list).setBackgroundResource(R.drawable.bg_dark);

		Intent intent = getIntent();

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		String title = intent.getStringExtra("title");

		if (title == null) {
			actionBar.setTitle("Give me a title plz!");
		} else {
			actionBar.setTitle(title);
		}

		directUrl = intent.getStringExtra("direct");
		catId = intent.getStringExtra("cat");
		scatId = intent.getStringExtra("scat");
		qstr = intent.getStringExtra("qstr");

		prefs = new AppPreferences(this);

		// Volley delivers callbacks later on the main thread, so list, assigned just below, is set
		// before onResponse uses it.
		loadListItems();

		list = (ListView) findViewById(R.id.list);

	}

	@Override
	protected void onDestroy() {
		// A list still loading must not leave its dialog on the destroyed window.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	private void loadListItems() {

		try {

			String listItemsUrl = getListItemsUrl();

			// ...(this) will fail unless you are inside an activity so Activity
			// must be context type.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Loading...");
			dialog.show();
			// Kept so onDestroy can dismiss it. A reload from switchMF replaces it, while each
			// callback still dismisses the dialog it captured.
			loadingDialog = dialog;


			RaldefenApplication app = (RaldefenApplication) getApplication();
			RaldefenApi api = app.getApi();

			api.getListItems(listItemsUrl,

			new Response.Listener<ListItemResponse>() {
				@Override
				public void onResponse(ListItemResponse response) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// A null response is only logged; the dialog is already gone and the current
					// rows stay.
					if (response == null) {
						Log.w(TAG, "NULL Response");
					} else {
						Log.v(TAG, response.toString());

						ListItemPage page = response.getPage();

						String pageTitle = page.getPageTitle();
						if (!TextUtils.isEmpty(pageTitle)) {
							actionBar.setTitle(pageTitle);
						}

						List<Product> products = page.getProducts();

						// A null product list becomes a single placeholder Product carrying the
						// no-results text, so the list still shows one row.
						if (products == null) {
							listItems = new ArrayList<Product>();
							Product noItems = new Product();
							noItems.setProductName("No results found.");
							listItems.add(noItems);
						} else {
							listItems = products;
						}

						// Names may carry HTML entities or tags; Html.fromHtml turns "A &amp; B"
						// into "A & B". Null names are left alone.
						for (Product product : listItems) {
							String pName = product.getProductName();
							if (pName != null) {
								product.setProductName(Html.fromHtml(pName)
										.toString());
							}
						}

						// A new adapter is set on every load, so a reload after a format switch
						// replaces all rows.
						list.setAdapter(new ProductArrayAdapter(ProductListActivity.this,
								R.layout.product_item, listItems));
					}

				}
			},

			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, error.getMessage(), error);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}

				}
			}

			);

		} catch (Exception e) {
			// Any exception while building the URL or starting the request is only logged, and the
			// list keeps what it showed before.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Without a direct path, the URL comes from RaldefenRequest using category, subcategory, the
	 * stored master format, query and base URL. With one, it is the base URL plus the direct path.
	 */
	private String getListItemsUrl() {

		StringBuilder listItemsUrl = new StringBuilder();

		if (directUrl == null) {

			String mf = prefs.getMasterFormat(); 
			
			RaldefenRequest raldefenRequest;
			
			// Default subcategory is "99" when neither subcategory nor query was given, and "1"
			// when only a query was given. The field itself is overwritten, so later reloads reuse
			// the chosen value.
			if (scatId == null && qstr == null) {
				scatId = "99";
			} else if (scatId == null) {
				scatId = "1";
			}
			
			
			raldefenRequest = new RaldefenRequest(catId, scatId, mf, qstr, null, baseUrl);
			listItemsUrl.append(raldefenRequest.getUrl());
			
			
		} else {
			listItemsUrl.append(baseUrl).append(directUrl);
		}
		
		// A URL on the dev host gets a server parameter appended with a leading &, which relies on
		// the URL already having a query string.
		if (listItemsUrl.toString().contains("dev.www.specs.example")) {
			listItemsUrl.append("&server=dev.");
		}
		
		return listItemsUrl.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The empty title leaves only the search icon; tapping it starts the activity's search
		// through onSearchRequested.
		MenuItem menuItemSearch = menu.add("");
		menuItemSearch.setIcon(R.drawable.ic_search);
		menuItemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				ProductListActivity.this.onSearchRequested();
				return false;
			}
		});

		// The item always offers the format not currently in use, as the prefix followed by the
		// alternate format's title.
		String masterFormat = prefs.getAltMasterFormat();
		String mfTitle = AppPreferences.getTitle(masterFormat);
		String title = SWITCH_TO_MF + mfTitle;

		MenuItem menuItemMf = menu.add(title);
		menuItemMf.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemMf.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switchMF(menuItem);
				return false;
			}
		});

		return true;
	}

	/**
	 * The alternate format becomes the current one, the item offers the opposite one, and the
	 * list loads again in the new format.
	 */
	private void switchMF(MenuItem menuItemMf) {
		prefs.saveMasterFormat(prefs.getAltMasterFormat());
		menuItemMf.setTitle(SWITCH_TO_MF + AppPreferences.getTitle(prefs.getAltMasterFormat()));
		// A direct path carries its own mf parameter, so every "&mf=..." pair is stripped and the
		// new one appended. For example "x?a=1&mf=A&b=2" switched to B becomes "x?a=1&b=2&mf=B".
		// Category URLs read the format from prefs in getListItemsUrl instead.
		if (directUrl != null) {
			directUrl = directUrl.replaceAll("&mf=[^&]*", "") + "&mf=" + prefs.getMasterFormat();
		}
		loadListItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns to the home screen; every item is reported as handled by returning true.
		if (item.getItemId() == android.R.id.home) {
			ActivityUtil.startHomeActivity(this);
		}
		return true;
	}

}
