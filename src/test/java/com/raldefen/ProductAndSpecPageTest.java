/*
 * Exercises the product list and spec page screens under Robolectric. The screens are reached in
 * two ways: by walking from a company profile through its Products section and a product line, or
 * by building the activity straight from an Intent with "cat", "scat", "title" or "url" extras.
 * storefront2000 and page are the shared entry points, and ListBrowsingTest and CompanyTest supply
 * detail rows and company screens. The tests assert on list rows, started Intents, option menus
 * and dialogs. Because rows, descriptions and icons load asynchronously, each check that depends
 * on them first waits with Host.waitFor instead of assuming setup has finished.
 */
package com.raldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import com.raldefen.domain.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductAndSpecPageTest {

    /**
     * Runs before every test, because the screens below load their data from Host.baseUrl() and
     * the spec URLs asserted here are built on it.
     */
    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void productListShowsIconNamesAndDescriptionAndATapOpensTheSpecPage() {
        ProductListActivity products = storefront2000();
        ListView list = Host.list(products);
        // This product line is expected to hold exactly one product, so row 0 is the only row to
        // inspect.
        assertEquals(1, list.getAdapter().getCount());
        // Builds the row straight from the adapter with no recycled view, which is enough to read
        // its children without laying out the list.
        View row = list.getAdapter().getView(0, null, list);

        assertEquals("Storefront 2000", text(row, R.id.product_name));
        assertEquals("AcmeFront\u00ae", text(row, R.id.trade_name));
        // The description is rendered as HTML in a WebView, so the test reads the data last given
        // to loadDataWithBaseURL through the shadow rather than any visible text.
        String description = shadowOf((WebView) row.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
        assertTrue(description.contains("Thermally broken aluminum storefront framing."));
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // The icon is fetched in the background, so the test polls until a drawable is set instead
        // of checking right after the row is built.
        Host.waitFor(() -> icon.getDrawable() != null);

        // The click must start SpecWebViewActivity with the spec URL under the base URL and with
        // isWrapped set; because the assertion passes false as the default, a missing extra fails
        // it.
        row.performClick();
        Intent spec = shadowOf(products).getNextStartedActivity();
        assertEquals(SpecWebViewActivity.class.getName(), spec.getComponent().getClassName());
        assertEquals(Host.baseUrl() + "/specs/101/084113.html", spec.getStringExtra("url"));
        assertTrue(spec.getBooleanExtra("isWrapped", false));
    }

    @Test
    public void productListSwitchesFormatAndSaysWhenThereAreNone() {
        ProductListActivity products = storefront2000();
        // Under the default format, section numbers look like "08 41 13". Switching to MF 95 must
        // reload the list so the same product shows "08410" numbering, and it must save "95" in
        // AppPreferences.
        assertTrue(product(products).getDescription().contains("Section 08 41 13"));

        MenuBuilder menu = Host.optionsMenu(products);
        Host.click(menu, "Switch to MF 95");
        Host.waitFor(() -> product(products).getDescription().contains("Section 08410"));
        assertEquals("95", new AppPreferences(products).getMasterFormat());
        Host.item(menu, "Switch to MF 14");

        // Category "1200" with no subcategory has no products, yet the adapter is not empty: it
        // holds one placeholder Product whose name is the no-results message.
        Intent none = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class).putExtra("cat", "1200");
        ProductListActivity empty = Robolectric.buildActivity(ProductListActivity.class, none).setup().get();
        Host.waitFor(() -> Host.list(empty).getAdapter() != null);
        assertEquals("No results found.", product(empty).getProductName());

        // The action bar title comes from the division name in the saved format. Since this test
        // already saved MF 95, cat 500 with scat 3 is expected to show the 95 name.
        Intent division = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
                .putExtra("cat", "500").putExtra("scat", "3");
        ProductListActivity openings = Robolectric.buildActivity(ProductListActivity.class, division).setup().get();
        Host.waitFor(() -> Host.list(openings).getAdapter() != null);
        assertEquals("08 Doors and Windows", openings.getSupportActionBar().getTitle());
    }

    @Test
    public void specPageSharesItsLink() {
        SpecWebViewActivity spec = ListBrowsingTest.detailRow("1400", "08 41 13 Aluminum-Framed Entrances and Storefronts");

        // The send Intent is wrapped in a chooser, so it is read back from EXTRA_INTENT. Its text
        // names the spec title and the company, then ends with a blank line and the absolute spec
        // URL.
        Host.click(Host.optionsMenu(spec), "Share");
        Intent chooser = shadowOf(spec).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Have a look at the 08 41 13 Aluminum-Framed Entrances and Storefronts"
                + " by Acme Glazing Systems"));
        assertTrue(text, text.endsWith("\n\n" + Host.baseUrl() + "/specs/101/084113.html"));
    }

    @Test
    public void specPageTakesARelativePdfUnderTheBaseUrlAndSharesASecureLinkAsItIs() {
        // A relative PDF path is joined to the base URL. The full address is then appended as the
        // url parameter of the embedded document viewer that the WebView loads.
        SpecWebViewActivity pdf = page("/files/leed/101-1.pdf");
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Host.baseUrl() + "/files/leed/101-1.pdf",
                ListBrowsingTest.loadedUrl(pdf));

        // An absolute https URL is kept as given, so the shared link is exactly that address.
        SpecWebViewActivity secure = page("https://www.example.org/guide.html");
        Host.click(Host.optionsMenu(secure), "Share");
        Intent send = shadowOf(secure).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("\n\nhttps://www.example.org/guide.html"));
    }

    @Test
    public void eCatalogPageOffersInfoInsteadOfShare() {
        // An e-catalog page has a single menu item, Info, in place of Share, and the dialog it
        // opens shows the ecatalog_msg string.
        SpecWebViewActivity catalog = ListBrowsingTest.detailRow("2000", "Storefront Systems e-Catalog");
        MenuBuilder menu = Host.optionsMenu(catalog);
        assertEquals(1, menu.size());

        Host.click(menu, "Info");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(catalog.getString(R.string.ecatalog_msg), shadowOf(info).getMessage().toString());
    }

    @Test
    public void upGoesHomeFromProductsSpecPagesAndCompanies() {
        // Up from each of these screens must start the home activity with FLAG_ACTIVITY_CLEAR_TOP,
        // so the screens above home are cleared rather than a second home being stacked.
        ProductListActivity products = storefront2000();
        assertUpGoesHome(products);
        assertUpGoesHome(ListBrowsingTest.detailRow("1500", "Storefront 2000 family"));
        assertUpGoesHome(CompanyTest.company("04 Masonry", "Cinder Ridge Masonry"));
    }

    /** Acme's product list for Storefront 2000, opened from its profile's Products section. */
    private static ProductListActivity storefront2000() {
        RaldefenCompanyActivity acme = CompanyTest.company("08 Openings", "Acme Glazing Systems");
        // The Products section is shown only after the profile data has loaded; clicking before
        // then would hit a hidden view.
        Host.waitFor(() -> acme.findViewById(R.id.products).getVisibility() == View.VISIBLE);
        acme.findViewById(R.id.products).performClick();
        RaldefenListItemActivity lines = Host.next(acme, RaldefenListItemActivity.class);
        Host.tap(lines, "Storefront 2000");
        ProductListActivity products = Host.next(lines, ProductListActivity.class);
        // The adapter is set only once the product request completes, so callers can read rows as
        // soon as this returns.
        Host.waitFor(() -> Host.list(products).getAdapter() != null);
        return products;
    }

    /** The spec page at that url, started as a LEED or spec row starts it. */
    private static SpecWebViewActivity page(String url) {
        // Only title and url are put, so the page is built without the isWrapped flag that product
        // rows set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecWebViewActivity.class)
                .putExtra("title", "Guide").putExtra("url", url);
        return Robolectric.buildActivity(SpecWebViewActivity.class, intent).setup().get();
    }

    private static Product product(ProductListActivity products) {
        // Row 0 is the only row these tests rely on, whether it holds a real product or the
        // no-results placeholder.
        return (Product) Host.list(products).getAdapter().getItem(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertUpGoesHome(Activity activity) {
        // android.R.id.home is the id of the action bar's Up item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(RaldefenHomeActivity.class.getName(), home.getComponent().getClassName());
        // Masks out the one flag, so the check passes whatever other flags are also set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
