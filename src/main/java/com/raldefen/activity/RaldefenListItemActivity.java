/*
 * Shows one list screen fetched from the API, for either a category, subcategory and query string
 * or a direct URL taken from the launching intent. loadListItems builds the URL with
 * getListItemsUrl, shows a progress dialog and fills the ListView from the response, with
 * ListItemClickListener sending each tapped row to a screen chosen by the page's target view. The
 * master format preference is part of every URL: onResume and the menu's switch item call
 * alignDataToMf, which rebuilds or rewrites the URL and reloads when its format no longer matches.
 * The fields directUrl, lastRootUrl, loadingDialog and menuItemMf carry that state between the
 * lifecycle callbacks, the menu and the loads.
 */
package com.raldefen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.raldefen.adapter.RaldefenArrayAdapter;
import com.raldefen.api.RaldefenApi;
import com.raldefen.domain.RaldefenListItem;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.ListItem;
import com.raldefen.domain.ListItemPage;
import com.raldefen.domain.ListItemResponse;

import java.util.ArrayList;
import java.util.List;

public class RaldefenListItemActivity extends SherlockFragmentActivity
{
	/**
	 * Target view names compared with the page's and each item's getTargetView() to pick how rows
	 * are built and where a tap goes.
	 */
	private static final String PRODUCT_DETAIL = "productdetail";
	private static final String PROFILES = "profiles";
	private static final String LIST_ITEMS = "listitems";
	private static final String LEED_DETAIL = "leeddetail";
	private static final String CAD_DETAIL = "caddetail";
	private static final String BIM_DETAIL = "bimdetail";
	private static final String CATALOG_DETAIL = "catalogdetail";
	private static final String SPEC_DETAIL = "specdetail";
	private static final String PRODUCTS = "products";
	private static final String VIDEO_DETAIL = "videodetail";
	/**
	 * Query tokens alignDataToMf searches for in directUrl; the full tokens are tried before the
	 * bare MF prefix, because replacing only the prefix in "&mf=04" with "&mf=95" would leave
	 * "&mf=9504".
	 */
	private static final String MF95 = "&mf=95";
	private static final String MF = "&mf=";
	private static final String MF14 = "&mf=04";
	private static final String SWITCH_TO_MF = "Switch to MF ";
	private final static String TAG = RaldefenListItemActivity.class.getSimpleName();
	private transient ImageView banner;
	/**
	 * Prefix for directUrl and the base passed to RaldefenRequest, read once in onCreate.
	 */
	private transient String baseUrl;
	private transient ListView listView;
	/**
	 * Used to build the request only while directUrl is null; getListItemsUrl also fills in a
	 * missing scatId, and the filled value persists for later calls.
	 */
	private transient String catId;
	private transient String scatId;
	private transient String qstr;
	private transient ActionBar actionBar;
	/**
	 * Path appended to baseUrl when present; alignDataToMf may rewrite its mf parameter in place.
	 */
	private transient String directUrl;
	private transient AppPreferences prefs;
	/**
	 * Null until onCreateOptionsMenu runs, which is why setSwitchMfMenuItem checks it.
	 */
	private transient MenuItem menuItemMf;
	/**
	 * URL of the most recent load, overwritten by every getListItemsUrl call and compared in
	 * alignDataToMf.
	 */
	private String lastRootUrl;
	private boolean wasPaused; // did we pause coz user switched away?
	private transient ProgressDialog loadingDialog; // the latest load's dialog

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.w(TAG, "LIST ITEM ACTIVITY");

		setContentView(R.layout.main);

		banner = (ImageView)findViewById(R.id.banner);		
		baseUrl = ActivityUtil.getDomainRootUrl(this);
		LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout1);
		ll.setBackgroundResource(R.drawable.bg_dark);

		Intent intent = getIntent();

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		String	title = intent.getStringExtra("title");
		if (title==null)
			actionBar.setTitle("Give me a title plz!");
		else
			actionBar.setTitle(title);

		directUrl = intent.getStringExtra("direct");
		catId = intent.getStringExtra("cat");
		scatId = intent.getStringExtra("scat");
		qstr = intent.getStringExtra("qstr");

		Log.w(TAG, directUrl+" "+catId+" "+scatId+" "+qstr);


		// Must exist before loadListItems, since getListItemsUrl reads the master format from it.
		prefs = new AppPreferences(this);

		loadListItems();
		listView = (ListView)findViewById(R.id.list);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With a direct URL whose mf value differs from the preference, this first resume rewrites
		// it and loads a second time right after onCreate's load.
		alignDataToMf();
		setSwitchMfMenuItem();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onDestroy()
	{
		// A list still loading must not leave its dialog on the destroyed window.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		super.onDestroy();
	}

	private void loadListItems()
	{
		// Errors while building the URL or starting the request are only logged; the screen keeps
		// whatever it showed before.
		try
		{
			String rootUrl = getListItemsUrl();

			final ProgressDialog dialog = new ProgressDialog(RaldefenListItemActivity.this);
			dialog.setMessage("Loading...");
			dialog.show();
			// The callbacks below dismiss the captured dialog, not this field, so each request
			// closes its own dialog even after a later load has replaced the field.
			loadingDialog = dialog;

			RaldefenApplication app = (RaldefenApplication)getApplication();
			RaldefenApi api = app.getApi();


			api.getListItems(rootUrl, 
					new Response.Listener<ListItemResponse>() {
				@Override
				public void onResponse(ListItemResponse response)
				{
					if (dialog.isShowing())
						dialog.dismiss();
					if (response==null)
						Log.w(TAG, "NULL Response");
					else
					{
						Log.v(TAG, response.toString());

						final ListItemPage page = response.getPage();

						String pageTitle = page.getPageTitle();
						// The server's page title replaces the intent's title only when it is
						// non-empty.
						if (!TextUtils.isEmpty(pageTitle))
							actionBar.setTitle(pageTitle);

						new AdLoadTask(RaldefenListItemActivity.this, banner).execute(page.getAd());

						String targetView = page.getTargetView();

						final List<RaldefenListItem> listItems = new ArrayList<RaldefenListItem>();

						// For profiles, clients come first, then non-clients, each flagged with
						// setIsClient; three clients and two non-clients give five rows with the
						// clients at positions 0 to 2.
						if (PROFILES.equals(targetView))
						{
							int cCount = 0;
							List<ListItem> clients = page.getClients();
							if (clients!=null)
							{
								for(ListItem client : clients)
									client.setIsClient(true);
								listItems.addAll(clients);
								cCount = clients.size();
							}
							int ncCount = 0;
							List<ListItem> nonClients = page.getNonClients();
							if (nonClients!=null)
							{
								for(ListItem nonClient : nonClients)
									nonClient.setIsClient(false);
								listItems.addAll(nonClients);
								ncCount = nonClients.size();
							}
							int total = cCount + ncCount;
							Log.d(TAG, "Total list items: "+total);
						}
						else
						{
							// Other views turn each item's HTML text into plain text in place
							// before it is shown.
							List<ListItem> elements = page.getListItems();
							if (elements!=null)
							{
								for(ListItem li : elements)
								{
									String text = li.getText();
									String html2text = Html.fromHtml(text).toString();
									li.setText(html2text);
								}
								listItems.addAll(elements);
							}
						}

						if (listItems.isEmpty())
						{
							// Display some text rather than emptiness
							ListItem placeholder = new ListItem();
							// The placeholder also gets tapped like any row, so the click listener
							// sees an item with no URL or link.
							placeholder.setText("No results were found");
							listItems.add(placeholder);
						}

						Activity parent = RaldefenListItemActivity.this;
						listView.setAdapter(new RaldefenArrayAdapter(parent, R.layout.rowlayout, listItems));

						// The listener gets the same list as the adapter, so a clicked position
						// indexes the row that was shown.
						listView.setOnItemClickListener(new ListItemClickListener(parent, page, listItems));
					}
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// On failure the previous adapter, if any, stays in place.
					Log.e(TAG, error.getMessage(), error);
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});


		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Builds the request URL from the extras, or from baseUrl plus directUrl, appends
	 * "&server=dev." when the URL contains the dev host, and records the result in lastRootUrl.
	 */
	private String getListItemsUrl()
	{
		StringBuilder rootUrl = new StringBuilder();

		if (directUrl == null)
		{
			// Without a direct URL or a "scat" extra, the scat is "99" when there is no query
			// string and "1" when there is one.
			String mf = prefs.getMasterFormat();
			if (scatId==null && qstr==null)
				scatId = "99";
			else if (scatId==null)
				scatId = "1";

			// The current preference's master format goes into the URL, so a format change yields
			// a different string, which alignDataToMf detects.
			RaldefenRequest request = new RaldefenRequest(catId, scatId, mf, qstr, null, baseUrl);

			rootUrl.append(request.getUrl());
		}
		else
			rootUrl.append(baseUrl).append(directUrl);

		String url = rootUrl.toString();
		if (url.contains("dev.www.catalog.example"))
			rootUrl.append("&server=dev.");

		lastRootUrl = rootUrl.toString();

		return lastRootUrl;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Icon-only item with an empty title that starts the search.
		MenuItem searchItem = menu.add("");
		searchItem.setIcon(R.drawable.ic_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onSearchRequested();
				return false;
			}
		});

		// The switch item is labelled with the alternate format, the one a tap would change to.
		String altMf = prefs.getAltMasterFormat();
		String altTitle = AppPreferences.getTitle(altMf);
		String title = SWITCH_TO_MF+altTitle;

		menuItemMf = menu.add(title);
		menuItemMf.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemMf.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switchMF();
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed in the action bar.
			ActivityUtil.startHomeActivity(this);
			return true;
		}
		// Every item reports handled; the two added items do their work in their own click
		// listeners.
		return true;
	}

	private void switchMF()
	{
		// The alternate format becomes the saved format, then the data and the menu label are
		// brought in line with it.
		String prefAltMf = prefs.getAltMasterFormat();
		prefs.saveMasterFormat(prefAltMf);

		// Redisplay with values for new MF
		alignDataToMf();
		setSwitchMfMenuItem();
	}

	// Assumes current master format pref is accurate 
	private void alignDataToMf()
	{
		// newMf is the full query token for the preference, e.g. "04" gives "&mf=04".
		String prefMf = prefs.getMasterFormat();
		String newMf = MF+prefMf; 

		
		if (directUrl == null)
		{
			// getListItemsUrl() also overwrites lastRootUrl, so the left operand must read the old
			// value first, as Java's left-to-right evaluation ensures. On the first onResume after
			// onCreate the url is unchanged, so nothing reloads because onCreate already loaded;
			// after switchMF, or a return to this screen in another format, it reloads.
			if (!TextUtils.equals(lastRootUrl, getListItemsUrl()))
			{
				Log.d(TAG, "Back btn with different MF, refreshing the data");
				loadListItems();
			}
			else
				Log.d(TAG, "No direct URL, not refreshing the data");
			return;
		}
		
		
		Log.d(TAG, "OLD ====>\n"+directUrl);
		
		// If already desired MF, then leave it be
		if (directUrl.contains(newMf) ||
				(prefMf.equals(AppPreferences.MASTER_FORMAT_95) && !directUrl.contains(MF14)))
			return;

		// Translate URL to desired MF
		if (directUrl.contains(MF95))
			directUrl = directUrl.replace(MF95, newMf);
		else if (directUrl.contains(MF14))
			directUrl = directUrl.replace(MF14, newMf);
		else if (directUrl.contains(MF))
			directUrl = directUrl.replace(MF, newMf);
		else // If no MF token to be found, simply append &mf=<new value>
			directUrl += newMf;

		Log.d(TAG, "NEW (LOADING) ====>\n"+directUrl);
		
		// Now load data from translated URL page
		loadListItems();
	}

	private void setSwitchMfMenuItem()
	{
		// Before the menu exists there is nothing to relabel; onCreateOptionsMenu sets the same
		// title when it builds the item.
		if (menuItemMf != null)
		{
			String altMf = prefs.getAltMasterFormat();
			String altTitle = AppPreferences.getTitle(altMf);
			String title = SWITCH_TO_MF+altTitle;

			// Change the display to be in line with the actual master format value
			menuItemMf.setTitle(title);			
		}
	}

	/**
	 * Routes a tapped row to the next screen according to the page's target view, and inside
	 * list-item pages according to the row's own target view.
	 */
	public static class ListItemClickListener implements AdapterView.OnItemClickListener
	{
		private final Context context;
		private final ListItemPage page;
		private final List<RaldefenListItem> listItems;
		private final String pageTargetView;

		public ListItemClickListener(Context context, ListItemPage page, List<RaldefenListItem> listItems)
		{
			this.context = context;
			this.page = page;
			this.listItems = listItems;
			// The page's target view is read once here, so routing follows the page the listener
			// was built for.
			this.pageTargetView = page.getTargetView();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			RaldefenListItem listItem = listItems.get(position);

			/* Start new activity that matches the target view */

			if (LIST_ITEMS.equals(pageTargetView))
			{
				String targetView = listItem.getTargetView();
				if (PROFILES.equals(targetView))
				{
					Log.w(TAG, listItem.toString());
					ActivityUtil.startCompanyActivity(context, listItem);
				}
				else
				{
					String q = null;
					ListItem li = null;
					if (listItem instanceof ListItem)
					{
						li = ((ListItem)listItem);
						q = li.getLink();
					}

					if (q!=null && q.startsWith("http"))
					{
						ActivityUtil.startExternalUrlActivity(context, li);
					}
					else
					{
						Intent i = new Intent(context, RaldefenListItemActivity.class);
						i.putExtra("title", listItem.getTitle());
						i.putExtra("direct", listItem.getUrl());

						context.startActivity(i);
					}
				}
			}
			else if (BIM_DETAIL.equals(pageTargetView) ||
					CATALOG_DETAIL.equals(pageTargetView) ||
					CAD_DETAIL.equals(pageTargetView))
			{
				Intent i = new Intent(context, SpecWebViewActivity.class);
				ListItem li = ((ListItem)listItem);
				i.putExtra("company", li.getCompany());
				i.putExtra("title", li.getText());
				i.putExtra("graphic", li.getGraphic());
				i.putExtra("text", li.getText());
				i.putExtra("link", li.getLink());
				context.startActivity(i);
			}
			else if (LEED_DETAIL.equals(pageTargetView))
			{
				String url = listItem.getUrl();
				// A LEED row with a blank or missing URL does nothing when tapped.
				if (url!=null && url.trim().length()>0)
				{
					Intent i = new Intent(context, SpecWebViewActivity.class);
					ListItem li = ((ListItem)listItem);
					i.putExtra("company", li.getCompany());
					i.putExtra("title", li.getText());
					i.putExtra("text", li.getText());
					i.putExtra("url", li.getUrl());

					context.startActivity(i);
				}
			}
			else if (SPEC_DETAIL.equals(pageTargetView))
			{
				Intent i = new Intent(context, SpecWebViewActivity.class);
				ListItem li = ((ListItem)listItem);
				i.putExtra("company", li.getCompany());
				i.putExtra("title", li.getText());
				i.putExtra("text", li.getText());
				i.putExtra("url", li.getUrl());
				i.putExtra("link", li.getLink());

				context.startActivity(i);
			}
			else if (PRODUCT_DETAIL.equals(pageTargetView))
			{
				Intent i = new Intent(context, ProductListActivity.class);
				i.putExtra("title", page.getPageTitle());
				i.putExtra("text", listItem.getTitle());
				// The direct value is the page's switcher data, not the row's URL, so every row
				// here opens the same list, differing only in its text.
				i.putExtra("direct", page.getSwitcherData());

				context.startActivity(i);
			}
			else if (PRODUCTS.equals(pageTargetView))
			{
				Intent i = new Intent(context, ProductListActivity.class);
				i.putExtra("title", page.getPageTitle());
				i.putExtra("text", listItem.getTitle());
				i.putExtra("direct", listItem.getUrl());

				context.startActivity(i);
			}
			else if (VIDEO_DETAIL.equals(pageTargetView))
			{
				ListItem li = ((ListItem)listItem);
				String q = listItem.getUrl();
				// The row's URL is preferred; the link is the fallback when the URL is null or
				// empty.
				if (TextUtils.isEmpty(q))
					q = li.getLink();
				// Rows with neither a URL nor a link, such as the placeholder, do nothing when clicked.
				if (q==null)
					return;
				if (!q.contains("http"))
					q = "http://"+q;
				Intent vid = new Intent(Intent.ACTION_VIEW, Uri.parse(q));
				context.startActivity(vid);
			}
			else if (PROFILES.equals(pageTargetView))
			{
				ActivityUtil.startCompanyActivity(context, listItem);
			}
			else
			{
				// Any unrecognised target view, including a null one, follows the same
				// link-or-list rule as non-profile rows in list-item pages.
				String q = null;
				ListItem li = null;
				if (listItem instanceof ListItem)
				{
					li = ((ListItem)listItem);
					q = li.getLink();
				}

				if (q!=null && q.startsWith("http"))
				{
					ActivityUtil.startExternalUrlActivity(context, li);
				}
				else
				{
					Intent i = new Intent(context, RaldefenListItemActivity.class);
					i.putExtra("title", listItem.getTitle());
					i.putExtra("direct", listItem.getUrl());

					context.startActivity(i);
				}
			}		
		}
	}
}
