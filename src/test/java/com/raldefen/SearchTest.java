/*
 * Runs the search screen against the stub server. Each screen is built from the same ACTION_SEARCH
 * Intent the search dialog sends, and its rows are read through Host. The tests cover row order
 * and size, the message rows shown in place of results, and server silence or failure. They also
 * cover where each kind of row leads when tapped, and repeating a search after a format switch.
 * The failure test stops the stub server and must restart it on the same port, because later tests
 * rely on Host.baseUrl().
 */
package com.raldefen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.raldefen.activity.RaldefenCompanyActivity;
import com.raldefen.activity.RaldefenSearchActivity;
import com.raldefen.domain.RaldefenListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void searchListsClientsThenClientsWithoutPhotosThenRelatedThenNonClientsWithTheAd() {
        RaldefenSearchActivity results = search("entrances");

        // The title quotes the query. Rows run from client companies, through the related category
        // and terms, to the non-client listing last.
        assertEquals("Search results for \"entrances\"", results.getSupportActionBar().getTitle());
        assertEquals(asList("Acme Glazing Systems", "Cinder Ridge Masonry", "08 Openings", "storefront",
                "curtain wall", "glazing", "04 Masonry", "Fjord Door Hardware"), Host.rows(results));
        // Every row but the eighth, the last non-client, is big.
        for (int i = 0; i < 8; i++) {
            assertEquals(i < 7, ((RaldefenListItem) Host.list(results).getAdapter().getItem(i)).isBig());
        }
        ImageView banner = (ImageView) results.findViewById(R.id.banner);
        // The ad banner image loads in the background, so the test polls for it.
        Host.waitFor(() -> banner.getDrawable() != null);
    }

    @Test
    public void searchWithoutRowsShowsTheMessageElseNoResultsElseTheRedirectNotice() {
        // A two-letter query is under the three-character minimum and gives only that message.
        assertEquals(asList("Please enter at least 3 characters."), Host.rows(search("ab")));
        assertEquals(asList("No results found."), Host.rows(search("zzzzzz")));
        RaldefenSearchActivity redirected = search("cad library");
        // The redirect notice names the query and hides the ad banner.
        assertEquals(asList("Redirect issue, contact support: cad library"), Host.rows(redirected));
        ImageView banner = (ImageView) redirected.findViewById(R.id.banner);
        Host.waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void aServerThatDoesNotAnswerOrIsDownGivesAMessageRow() throws Exception {
        int port = Uri.parse(Host.baseUrl()).getPort();
        CatalogServer.stop();
        try {
            // Binding the stub's port with a socket that never accepts lets connections queue in
            // the backlog of 50 without any reply.
            try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
                ActivityController<RaldefenSearchActivity> closed = Robolectric.buildActivity(
                        RaldefenSearchActivity.class, searchIntent("glazing")).setup();
                // The progress dialog stays up while the request waits, and tearing the activity
                // down must dismiss it.
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                closed.pause().stop().destroy();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // A fresh search against the silent socket ends in the timeout row.
                assertEquals(asList("The search timed out. Your search terms did not find a match within our product"
                        + " database.  Please try another."), Host.rows(search("glazing")));
            }
            // With the socket closed the connection is refused, which gives the generic error row.
            assertEquals(asList("An error occurred.  Please try again"), Host.rows(search("glazing")));
        } finally {
            // Restarts the stub on the same port even when an assertion failed, so later tests
            // still find the base URL.
            CatalogServer.start(port);
        }
    }

    @Test
    public void tapsOpenTheCompanyTheExternalPageOrANewSearch() {
        RaldefenSearchActivity results = search("entrances");
        Host.tap(results, "Acme Glazing Systems");
        Intent company = shadowOf(results).getNextStartedActivity();
        assertEquals(RaldefenCompanyActivity.class.getName(), company.getComponent().getClassName());
        // A search result opens the company under cat "1000", whatever category the company is
        // listed under elsewhere.
        assertEquals("1000", company.getStringExtra("cat"));
        assertEquals("101", company.getStringExtra("coid"));
        assertTrue(company.getBooleanExtra("isClient", false));
        // A related term starts a new search for that term.
        Host.tap(results, "storefront");
        assertNewSearch(results, "storefront");

        RaldefenSearchActivity external = search("leed");
        Host.tap(external, "LEED credits for building products");
        // External pages open in the browser with ACTION_VIEW and an absolute URL under the base
        // URL.
        Intent browser = shadowOf(external).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Host.baseUrl() + "/pages/leed-credits.html", browser.getDataString());
        RaldefenSearchActivity direct = search("fire codes");
        Host.tap(direct, "Fire code tables");
        assertEquals(Host.baseUrl() + "/pages/fire-codes.html", shadowOf(direct).getNextStartedActivity().getDataString());

        RaldefenSearchActivity typo = search("storfront");
        // The suggestion row searches for the corrected term, not the typo.
        Host.tap(typo, "Did you mean: storefront?");
        assertNewSearch(typo, "storefront");
    }

    @Test
    public void switchingFormatSearchesAgainInIt() {
        RaldefenSearchActivity results = search("entrances");
        assertTrue(Host.rows(results).contains("08 Openings"));

        // The switch repeats the same query under MF 95, so the division row takes its 95 name and
        // the earlier name is gone.
        Host.click(Host.optionsMenu(results), "Switch to MF 95");
        Host.waitFor(() -> Host.rows(results).contains("08 Doors and Windows"));
        assertEquals("95", new AppPreferences(results).getMasterFormat());
        assertFalse(Host.rows(results).contains("08 Openings"));
    }

    /** The search screen as the search dialog starts it. */
    static RaldefenSearchActivity search(String query) {
        return Robolectric.buildActivity(RaldefenSearchActivity.class, searchIntent(query)).setup().get();
    }

    private static Intent searchIntent(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), RaldefenSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static void assertNewSearch(RaldefenSearchActivity from, String query) {
        Intent search = shadowOf(from).getNextStartedActivity();
        assertEquals(RaldefenSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(query, search.getStringExtra(SearchManager.QUERY));
    }
}
