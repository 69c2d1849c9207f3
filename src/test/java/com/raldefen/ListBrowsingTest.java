/*
 * Browses lists the way a user does, from the home screen or from a category started directly,
 * against CatalogServer. It checks the rows each list shows, where each row leads, the ad banner,
 * the MasterFormat switch and the up button. One test takes CatalogServer's port with a raw socket
 * to read the exact request a list sends and to keep lists loading while they are destroyed.
 */
package com.raldefen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.raldefen.activity.ProductListActivity;
import com.raldefen.activity.RaldefenCompanyActivity;
import com.raldefen.activity.RaldefenHomeActivity;
import com.raldefen.activity.RaldefenListItemActivity;
import com.raldefen.activity.SpecWebViewActivity;
import com.raldefen.domain.RaldefenListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class ListBrowsingTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void homeRowOpensTheCategoryListWithItsAd() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);
        Host.tap(home, "Building Products");
        RaldefenListItemActivity divisions = Host.next(home, RaldefenListItemActivity.class);

        assertEquals(asList("03 Concrete", "04 Masonry", "08 Openings", "09 Finishes", "26 Electrical",
                "10 Specialties"), Host.rows(divisions));
        assertEquals("Building Products", divisions.getSupportActionBar().getTitle());
        ImageView banner = (ImageView) divisions.findViewById(R.id.banner);
        // The banner image arrives after the list, so the looper is pumped until it is drawn.
        Host.waitFor(() -> banner.getDrawable() != null);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void profilesListClientsInBoldFirstAndAnEmptyPageSaysSo() {
        RaldefenListItemActivity divisions = Host.category("500");

        Host.tap(divisions, "08 Openings");
        RaldefenListItemActivity openings = Host.next(divisions, RaldefenListItemActivity.class);
        assertEquals(asList("Acme Glazing Systems", "Fjord Door Hardware"), Host.rows(openings));
        // Client rows come first and are drawn big; the other companies are not.
        assertTrue(isBig(openings, 0));
        assertFalse(isBig(openings, 1));

        // The same divisions screen can be tapped again, since next has already taken the previous
        // intent.
        Host.tap(divisions, "10 Specialties");
        RaldefenListItemActivity empty = Host.next(divisions, RaldefenListItemActivity.class);
        // An empty result still yields one row, which carries the message.
        assertEquals(asList("No results were found"), Host.rows(empty));
    }

    @Test
    public void listItemsRowsOpenACompanyAnExternalPageOrANestedList() {
        RaldefenListItemActivity news = Host.category("1800");

        Host.tap(news, "Fjord Door Hardware joins the catalogue");
        // Only the intent is checked; the company screen itself is never built here.
        Intent company = shadowOf(news).getNextStartedActivity();
        assertEquals(RaldefenCompanyActivity.class.getName(), company.getComponent().getClassName());
        // The company screen gets its own cat and coid extras, not the news list's cat.
        assertEquals("1300", company.getStringExtra("cat"));
        assertEquals("106", company.getStringExtra("coid"));

        Host.tap(news, "New e-catalog: Acme storefront systems");
        SpecWebViewActivity catalog = Host.next(news, SpecWebViewActivity.class);
        assertTrue(loadedUrl(catalog).endsWith("/ecatalog/101-1/html5/index.html"));

        Host.tap(news, "New from Borealis: hollow-core plank");
        // A news row can also open another list, one level deeper.
        RaldefenListItemActivity nested = Host.next(news, RaldefenListItemActivity.class);
        assertEquals(asList("Hollow-Core Plank"), Host.rows(nested));
        Host.tap(nested, "Hollow-Core Plank");
        ProductListActivity products = Host.next(nested, ProductListActivity.class);
        // The title is checked only after the product list has loaded.
        Host.waitFor(() -> Host.list(products).getAdapter() != null);
        assertEquals("Borealis Concrete Products: Products", products.getSupportActionBar().getTitle());
    }

    @Test
    public void detailRowsOpenTheSpecPageAtTheirUrlOrTheVideo() {
        String base = Host.baseUrl();
        // Each detail category opens its row in SpecWebViewActivity: an image url as it stands, a
        // PDF through the Docs viewer, and HTML pages directly.
        assertEquals(base + "/images/bim/101-1.png", loadedUrl(detailRow("1500", "Storefront 2000 family")));
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + base + "/files/cad/101-1.pdf",
                loadedUrl(detailRow("1600", "Storefront sill detail")));
        assertEquals(base + "/ecatalog/101-1/html5/index.html",
                loadedUrl(detailRow("2000", "Storefront Systems e-Catalog")));
        assertEquals(base + "/specs/101/084113.html",
                loadedUrl(detailRow("1400", "08 41 13 Aluminum-Framed Entrances and Storefronts")));

        RaldefenListItemActivity videos = firstCompany("1900");
        Host.tap(videos, "Installing a storefront frame");
        // Video rows start ACTION_VIEW on the video file instead of opening a web page.
        Intent video = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(base + "/videos/101-1.mp4", video.getDataString());

        // The direct extra gives the list its own path and query in place of cat. Tapping its only
        // row, the no-results message, starts nothing.
        RaldefenListItemActivity noVideos = Robolectric.buildActivity(RaldefenListItemActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), RaldefenListItemActivity.class)
                .putExtra("direct", "/mobile/mobile_app.pl?cat=1300&scat=video&coid=105&mf=04")).setup().get();
        Host.tap(noVideos, "No results were found");
        assertNull(shadowOf(noVideos).getNextStartedActivity());
    }

    @Test
    public void aListKeepsItsSubcategorySendsItsQueryEncodedOnceAndTakesItsDialogAwayWhenClosed() throws Exception {
        int port = Uri.parse(Host.baseUrl()).getPort();
        CatalogServer.stop();
        // CatalogServer is stopped so this socket can bind its port and receive the request. It
        // never answers, which keeps both loading dialogs up.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // accept fails after ten seconds if the list never sends its request.
            server.setSoTimeout(10000);
            ActivityController<RaldefenListItemActivity> list = Robolectric.buildActivity(RaldefenListItemActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RaldefenListItemActivity.class).putExtra("cat", "500")
                    .putExtra("scat", "3").putExtra("qstr", "doors & 100% glass #2")).setup();
            try (Socket request = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // The request line reads like "GET /path?query HTTP/1.1", so the second token is
                // the path with its query.
                Uri sent = Uri.parse(line.split(" ")[1]);
                // getQueryParameter decodes once, so this catches double encoding: an & sent as
                // %2526 would come back as %26, not &.
                assertEquals("doors & 100% glass #2", sent.getQueryParameter("qstr"));
                assertEquals("3", sent.getQueryParameter("scat"));
                // A list started without coid must not send one.
                assertFalse(line, sent.getQueryParameterNames().contains("coid"));

                // A product list started with no extras shows its own loading dialog, which makes
                // two.
                ActivityController<ProductListActivity> products = Robolectric.buildActivity(ProductListActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)).setup();
                assertEquals(2, ShadowDialog.getShownDialogs().size());
                list.pause().stop().destroy();
                products.pause().stop().destroy();
                // Destroying each screen must have dismissed its dialog.
                for (Dialog loading : ShadowDialog.getShownDialogs()) {
                    assertFalse(loading.isShowing());
                }
            }
        } finally {
            // The socket and the server socket are closed by then, so CatalogServer can take the
            // port back.
            CatalogServer.start(port);
        }
    }

    @Test
    public void switchingFormatShowsTheListInItAndUpGoesHome() {
        RaldefenListItemActivity divisions = Host.category("500");
        assertTrue(Host.rows(divisions).contains("08 Openings"));
        MenuBuilder menu = Host.optionsMenu(divisions);

        Host.click(menu, "Switch to MF 95");
        // The list reloads asynchronously, so the test waits for the same division's MF 95 title.
        Host.waitFor(() -> Host.rows(divisions).contains("08 Doors and Windows"));
        assertEquals("95", new AppPreferences(divisions).getMasterFormat());
        // The menu item now offers the way back.
        Host.item(menu, "Switch to MF 14");

        // Up starts the home screen with CLEAR_TOP set.
        shadowOf(divisions).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(divisions).getNextStartedActivity();
        assertEquals(RaldefenHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void switchingFormatOnANestedListLoadsItsUrlInTheOtherFormat() {
        RaldefenListItemActivity divisions = Host.category("500");
        Host.tap(divisions, "08 Openings");
        RaldefenListItemActivity openings = Host.next(divisions, RaldefenListItemActivity.class);
        // Waits until the nested list shows its MF 14 title.
        Host.waitFor(() -> "08 Openings".equals(openings.getSupportActionBar().getTitle()));

        Host.click(Host.optionsMenu(openings), "Switch to MF 95");
        // After the switch the same list shows the division's MF 95 title, so it reloaded its own
        // url and not the top list's.
        Host.waitFor(() -> "08 Doors and Windows".equals(openings.getSupportActionBar().getTitle()));
    }

    @Test
    public void adBannerTapOpensTheAdvertiser() {
        RaldefenListItemActivity divisions = Host.category("500");
        ImageView banner = (ImageView) divisions.findViewById(R.id.banner);
        // The ad must have loaded before the banner is tapped.
        Host.waitFor(() -> banner.getDrawable() != null);

        banner.performClick();
        RaldefenCompanyActivity company = Host.next(divisions, RaldefenCompanyActivity.class);
        // The advertiser's company id comes from the ad, and the profile then loads the company's
        // name into its title.
        assertEquals("101", company.getIntent().getStringExtra("coid"));
        Host.waitFor(() -> "Acme Glazing Systems".equals(company.getSupportActionBar().getTitle()));
    }

    /** The category's first company's detail list, as a tap on its row opens it. */
    static RaldefenListItemActivity firstCompany(String cat) {
        RaldefenListItemActivity companies = Host.category(cat);
        // Taps whichever company the server lists first.
        Host.tap(companies, Host.rows(companies).get(0));
        return Host.next(companies, RaldefenListItemActivity.class);
    }

    static SpecWebViewActivity detailRow(String cat, String title) {
        RaldefenListItemActivity detail = firstCompany(cat);
        Host.tap(detail, title);
        return Host.next(detail, SpecWebViewActivity.class);
    }

    static String loadedUrl(SpecWebViewActivity page) {
        // The url the WebView was last asked to load, as Robolectric records it.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Whether the row is a client's, drawn as a heading: bigger than the others. */
    private static boolean isBig(RaldefenListItemActivity activity, int position) {
        ListView list = Host.list(activity);
        TextView title = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtTitle);
        // Both must hold, the item flagged big and its title at text size 22, so a flag without
        // the matching style reads as not big.
        return ((RaldefenListItem) list.getAdapter().getItem(position)).isBig() && title.getTextSize() == 22;
    }
}
