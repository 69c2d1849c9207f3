/*
 * Runs a product search for the query from a search intent, lists the results, and routes row taps
 * to a browser, a new search or a company screen. onCreate reads the query and preferences, then
 * calls search, which shows a progress dialog and calls the application's API. The success handler
 * rebuilds raldefenListItems and a fresh adapter together and starts the ad banner load; the error
 * handler shows a single message row. The options menu switches between the saved master format
 * and its alternate: switchMF saves the choice, renames the menu item and searches again with the
 * same query.
 */
package com.raldefen.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.raldefen.AppPreferences;
import com.raldefen.RaldefenApplication;
import com.raldefen.R;
import com.raldefen.adapter.RaldefenArrayAdapter;
import com.raldefen.api.RaldefenApi;
import com.raldefen.domain.Ad;
import com.raldefen.domain.RaldefenListItem;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.Company;
import com.raldefen.domain.ListItem;
import com.raldefen.domain.SearchCategories;
import com.raldefen.domain.SearchCompanies;
import com.raldefen.domain.SearchRelated;
import com.raldefen.domain.SearchResponse;

import java.util.ArrayList;
import java.util.List;

public class RaldefenSearchActivity extends SherlockFragmentActivity {

    /**
     * Every request from this screen uses the building-products category, passed as the enum's
     * index in string form.
     */
    private static final String	SEARCH_CATEGORY_ID		= String.valueOf(SearchCategories.BuildingProductsSearch.index());
    private static final String	TAG						= RaldefenSearchActivity.class.getSimpleName();
    /**
     * Company ids that mark special rows: 00001 rows start a new search and 00000 rows open an
     * external link. Any other id opens the company screen.
     */
    private static final String	NEW_QUERY_COMPANY_ID	= "00001";
    private static final String	EXTERNAL_URL_COMPANY_ID	= "00000";

    private static final String	EMPTY_STRING			= "";
    /**
     * Menu titles are built with this prefix and onOptionsItemSelected finds the switch item by
     * it, so both uses must share this constant.
     */
    private static final String	SWITCH_TO_MF			= "Switch to MF ";

    private static final String	NETWORK_TIMEOUT_MSG	= "The search timed out. Your search terms did not find a match within our product database.  Please try another.";
    private static final String			UNKNOWN_ERROR_MSG		= "An error occurred.  Please try again";

    private transient ListView			listView;
    private transient ProgressDialog	dialog;
    private transient Context			context;
    private transient List<RaldefenListItem>		raldefenListItems;

    private transient MenuItem			switchMfItem;
    private transient AppPreferences	prefs;

    /**
     * Replaced only when the activity starts with ACTION_SEARCH. An empty query still runs a
     * search, but keeps the default action bar title.
     */
    private transient String			query						= EMPTY_STRING;
    private transient String baseUrl;
    private transient ImageView banner;

    /**
     * Positions index raldefenListItems. Each response replaces that list and the adapter together,
     * so positions and rows stay in step.
     */
    private final AdapterView.OnItemClickListener	onCompanyClick				= new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final RaldefenListItem clicked = raldefenListItems.get(position);
            if (clicked instanceof Company) {
                final Company company = (Company) clicked;
                final String companyId = company.getId();
                if (EXTERNAL_URL_COMPANY_ID.equals(companyId)) {
                    final String urlStr = company.getUrl();
                    final String[] urlSplit = ActivityUtil.ensureHttpUrl(context, urlStr).split("loc=");
                    // A url without "loc=" is opened itself.
                    final String loc = urlSplit.length > 1 ? urlSplit[1] : urlSplit[0];
                    final String url;
                    if (loc.startsWith("http://") || loc.startsWith("https://")) {
                        url = loc;
                    } else {
                        url = "http://" + loc;
                    }
                    Log.i(TAG, "External URL: " + url);
                    final Intent launch = new Intent(Intent.ACTION_VIEW);
                    launch.setData(Uri.parse(url));
                    startActivity(launch);
                } else if (NEW_QUERY_COMPANY_ID.equals(companyId)) {
                    // New-search rows and company rows with a null url do nothing when tapped.
                    if (company.getUrl() != null) {
                        ActivityUtil.startSearchActivity(context, company);
                    }
                } else {
                    if (company.getUrl() != null) {
                        ActivityUtil.startCompanyActivity(context, company);
                    }
                }
            } else if (clicked instanceof ListItem) {
                // Related-search rows start a new search from their text, and only when that text
                // is non-null.
                final ListItem listItem = (ListItem) clicked;
                if (listItem.getText() != null) {
                    ActivityUtil.startSearchActivity(context, listItem);
                }
            }

        }
    };

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.search);
        listView = (ListView) findViewById(R.id.list);
        listView.setBackgroundResource(R.drawable.bg_dark);

        // context is this activity, held for the click listener and the API callbacks, which need
        // a Context.
        context = this;

        banner = (ImageView) findViewById(R.id.banner);
        // The domain root is read once here and goes into every request that search builds.
        baseUrl = ActivityUtil.getDomainRootUrl(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        Log.d(TAG, "Query term: " + query);
        if (!EMPTY_STRING.equals(query)) {
            actionBar.setTitle("Search results for \"" + query + "\"");
        }

        // prefs must exist before search runs, since search and the menu read the master format
        // from it.
        prefs = new AppPreferences(this);

        search();
    }

    private void search() {

        final String masterFormat = prefs.getMasterFormat();
        final RaldefenRequest raldefenRequest = RaldefenRequest.getInstance(SEARCH_CATEGORY_ID, masterFormat, query, null, baseUrl);

        final RaldefenApplication app = (RaldefenApplication) getApplication();
        final RaldefenApi api = app.getApi();

        // A new dialog is created on each search. onDestroy and both handlers dismiss whichever
        // one this field holds at that moment.
        this.dialog = new ProgressDialog(this);
        dialog.setMessage	  ("Loading..."   );
        dialog.show         ();

        api.search(raldefenRequest,
                // Success handler
                new Response.Listener<SearchResponse>() {
            @Override
            public void onResponse(final SearchResponse response) {
                // The dialog may already be gone, so it is dismissed only while it is showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response == null) {
                    Log.w(TAG, "NULL Response");
                } else {
                    Log.w(TAG, response.toString());
                    final SearchCompanies results = response.getResults();
                    final SearchRelated related   = response.getRelated();
                    final List<Company> clients;
                    final List<Company> clientsWoPhotos;
                    final List<Company> nonclients;
                    if (results == null) {
                        clients       = null;
                        nonclients    = null;
                        clientsWoPhotos = null;
                    } else {
                        clients       = results.getClients();				//For Client display first
                        // Both client lists are marked as clients before display; the non-client
                        // list is left as returned.
                        SearchCompanies.setAsClients(clients);
                        clientsWoPhotos = results.getClientsWithoutPhotos();// Second set of clients
                        SearchCompanies.setAsClients(clientsWoPhotos);
                        nonclients    = results.getNonClients();
                    }
                    final List<ListItem> relatedSearches;
                    if (related == null) {
                        relatedSearches = null;
                    } else {
                        relatedSearches = related.getRelatedSearches ();// Relatedsearches for 3rd col
                    }

                    // Row order is clients, then the getClientsWithoutPhotos list, then related
                    // searches (also flagged as clients), then non-clients. Any null group is
                    // skipped.
                    raldefenListItems = new ArrayList<RaldefenListItem>();

                    if (clients != null) {
                        raldefenListItems.addAll(clients);
                    }
                    if (clientsWoPhotos != null) {
                        raldefenListItems.addAll(clientsWoPhotos);
                    }
                    if (relatedSearches != null) {
                        for (ListItem item: relatedSearches) {
                            item.setIsClient(true);
                        }
                        raldefenListItems.addAll(relatedSearches);
                    }
                    if (nonclients != null) {
                        raldefenListItems.addAll(nonclients);
                    }

                    // With no rows, one placeholder Company carries text: the server message if
                    // present, else "No results found." when there is no redirect, else a redirect
                    // notice. E.g. empty results, a null message and a non-null redirect show
                    // "Redirect issue, contact support: " followed by the query.
                    if (raldefenListItems.size() == 0) {
                        final String redirect = response.getRedirect();
                        final String message  = response.getMessage();

                        if (message != null) {
                            final Company company = new Company();
                            company.setName(message);
                            raldefenListItems.add(company);
                        } else {
                            if (redirect == null) {
                                final Company company = new Company();
                                company.setName("No results found.");
                                raldefenListItems.add(company);
                            } else {
                                final Company company = new Company();
                                company.setName("Redirect issue, contact support: " + query);
                                raldefenListItems.add(company);
                            }
                        }
                    }
                    listView.setAdapter(new RaldefenArrayAdapter(context, R.layout.rowlayout, raldefenListItems));
                    // The click listener is set again on each success because the error handler
                    // clears it.
                    listView.setOnItemClickListener(onCompanyClick);

                    // The ad banner loads only after a non-null response; an error or a null
                    // response leaves the banner as it was.
                    new AdLoadTask(context, banner).execute(new Ad[]{response.getAd()});
                }
            }
        },
        // Error handler
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                raldefenListItems = new ArrayList<RaldefenListItem>();
                // Single placeholder row carrying the error message
                final ListItem fake = new ListItem();
                raldefenListItems.add(fake);
                // A Volley TimeoutError gets the no-match text; any other error gets the generic
                // retry text.
                if (error instanceof TimeoutError) {
                    fake.setText(NETWORK_TIMEOUT_MSG);
                } else {
                    fake.setText(UNKNOWN_ERROR_MSG);
                }
                listView.setAdapter(new RaldefenArrayAdapter(context, R.layout.rowlayout, raldefenListItems));
                // The message row is not a result, so an earlier search's click handling is dropped.
                listView.setOnItemClickListener(null);
            }
        }
        );
    }

    @Override
    protected void onDestroy() {
        // A search still loading must not leave its dialog on the destroyed window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home goes to the home activity, and the switch item is recognised by its title prefix.
        // Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            ActivityUtil.startHomeActivity(context);
        } else if (item.getTitle().toString().contains(SWITCH_TO_MF)) {
            // The alternate format is read before switching, so each choice flips between the two
            // formats.
            final String masterFormat = prefs.getAltMasterFormat();
            switchMF(masterFormat);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final String masterFormat = prefs.getAltMasterFormat();
        // The item's title names the format not currently in use, using its title from
        // AppPreferences.getTitle.
        final String mfTitle = AppPreferences.getTitle(masterFormat);
        final String title = SWITCH_TO_MF + mfTitle;
        switchMfItem = menu.add(title);
        switchMfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        final MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                onSearchRequested();
                // onSearchRequested opens the search UI; returning false leaves the item's default
                // handling free to run.
                return false;
            }
        });
        return true;
    }

    /**
     * Saves the new format before reading the alternate, so the menu title names the format now
     * not in use. Then it searches again. switchMfItem is set only in onCreateOptionsMenu.
     */
    void switchMF(final String masterFormat) {
        prefs.saveMasterFormat(masterFormat);
        final String altMf = prefs.getAltMasterFormat();
        final String altMfTitle = AppPreferences.getTitle(altMf);
        final String title = SWITCH_TO_MF + altMfTitle;
        switchMfItem.setTitle(title);
        // search reads the master format from prefs, so it uses the format just saved.
        search();
    }
}
