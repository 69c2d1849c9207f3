/*
 * Checks that the system search dialog opens from the home screen's Search row and from the search
 * icons of the list, product and search screens. Submitting a query there must start
 * RaldefenSearchActivity with ACTION_SEARCH and the query extra. SystemSearchables stands in for
 * SearchManager so the dialog can show at all. searchDialogQuery finds the dialog's SearchView and
 * submits through it.
 */
package com.raldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.SearchView;

import com.raldefen.activity.ProductListActivity;
import com.raldefen.activity.RaldefenHomeActivity;
import com.raldefen.activity.RaldefenSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSearchables.class)
public class SearchFromAppTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void homeSearchRowOpensTheSearchDialogThatSearchesOnTheSearchScreen() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);
        Host.tap(home, "Search");
        SearchView query = searchDialogQuery();
        assertEquals(home.getString(R.string.search_hint), query.getQueryHint().toString());

        // Passing true submits the query, as the search key would.
        query.setQuery("entrances", true);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(RaldefenSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("entrances", search.getStringExtra(SearchManager.QUERY));
        // The results screen is built from the very Intent the dialog started, so the path is
        // checked end to end.
        RaldefenSearchActivity results = Robolectric.buildActivity(RaldefenSearchActivity.class, search).setup().get();
        assertTrue(Host.rows(results).contains("Acme Glazing Systems"));
    }

    @Test
    public void searchIconsOfListProductAndSearchScreensOpenTheSearchDialog() {
        Intent products = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class).putExtra("cat", "1200");
        Activity[] screens = {Host.category("500"),
                Robolectric.buildActivity(ProductListActivity.class, products).setup().get(),
                SearchTest.search("entrances")};
        // icons[i] is the menu title that Host.click looks for on screens[i]: empty on the list
        // and product screens, and "Search" on the search screen.
        String[] icons = {"", "", "Search"};
        for (int i = 0; i < screens.length; i++) {
            Host.click(Host.optionsMenu(screens[i]), icons[i]);
            searchDialogQuery().setQuery("glazing", true);
            Intent search = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(RaldefenSearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals("glazing", search.getStringExtra(SearchManager.QUERY));
        }
    }

    /** The query field of the system search dialog, which must be showing. */
    private static SearchView searchDialogQuery() {
        // The cast fails unless the latest dialog is the search dialog, and it must also be
        // showing.
        SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The query field is found by the platform's internal search_view id.
        return (SearchView) dialog.findViewById(com.android.internal.R.id.search_view);
    }
}
