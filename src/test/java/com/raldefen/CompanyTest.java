/*
 * Opens company profiles the way a user reaches them, from a division list through a company row,
 * against CatalogServer, which Host.startServer restarts before each test. It checks the contact
 * block, the logo, which section buttons show and where each leads. The last test puts a socket
 * that never answers on the server's port, so the profile stays in its loading state.
 */
package com.raldefen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.activity.RaldefenCompanyActivity;
import com.raldefen.activity.RaldefenListItemActivity;
import com.raldefen.activity.SpecWebViewActivity;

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
import java.util.ArrayList;
import java.util.List;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /**
     * Section button ids; contactRows also uses their count to tell when the contact holder has
     * been filled.
     */
    private static final int[] SECTIONS = {R.id.bim, R.id.videos, R.id.cad, R.id.specs, R.id.leed,
            R.id.catalog, R.id.products};

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void companyShowsContactsLogoAndSectionsThatOpenTheirLists() {
        RaldefenCompanyActivity acme = company("08 Openings", "Acme Glazing Systems");

        // The first five contact rows, in the order the profile adds them: two phones, email, web
        // address, street address.
        assertEquals(asList("(555) 010-1101", "(555) 010-1102", "sales@acme-glazing.example",
                "www.acme-glazing.example", "12 Harbour Road, Portside, ME 04101"), contactRows(acme, 5));
        ImageView logo = (ImageView) acme.findViewById(R.id.graphic);
        // The logo loads after the profile, so the test pumps the main looper until a drawable is
        // set.
        Host.waitFor(() -> logo.getDrawable() != null);
        for (int section : SECTIONS) {
            assertEquals(View.VISIBLE, acme.findViewById(section).getVisibility());
        }

        acme.findViewById(R.id.bim).performClick();
        RaldefenListItemActivity bim = Host.next(acme, RaldefenListItemActivity.class);
        // The section's list learns what to show from the type extra.
        assertEquals("bim", bim.getIntent().getStringExtra("type"));
        assertEquals(asList("Storefront 2000 family", "Curtain Wall 500 family"), Host.rows(bim));

        acme.findViewById(R.id.leed).performClick();
        RaldefenListItemActivity leed = Host.next(acme, RaldefenListItemActivity.class);
        Host.tap(leed, "Recycled aluminum content");
        SpecWebViewActivity leedPage = Host.next(leed, SpecWebViewActivity.class);
        // A PDF is loaded through the Google Docs viewer, with the file's full url appended, not
        // loaded directly.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Host.baseUrl() + "/files/leed/101-1.pdf",
                ListBrowsingTest.loadedUrl(leedPage));

        LinearLayout info = (LinearLayout) acme.findViewById(R.id.contact_holder);
        // Child 4 is the address row. Tapping it starts a map view whose query is the address
        // form-encoded, with spaces as + and the comma as %2C.
        info.getChildAt(4).performClick();
        Intent map = shadowOf(acme).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=12+Harbour+Road%2C+Portside%2C+ME+04101", map.getDataString());
    }

    @Test
    public void nonClientGetsNoLogoAndOnlyItsSectionsAndNoProfileSaysSo() {
        RaldefenCompanyActivity fjord = company("08 Openings", "Fjord Door Hardware");
        // The default here is true, so the assertion fails unless the intent carries isClient as
        // false.
        assertFalse(fjord.getIntent().getBooleanExtra("isClient", true));
        assertEquals("(555) 010-1601", contactRows(fjord, 1).get(0));
        assertNull(((ImageView) fjord.findViewById(R.id.graphic)).getDrawable());
        for (int section : SECTIONS) {
            // Of the seven sections, only videos stays visible for this company.
            assertEquals(section == R.id.videos ? View.VISIBLE : View.GONE,
                    fjord.findViewById(section).getVisibility());
        }

        // Started directly with a company id the server does not know, so the profile shows its
        // not-found row where the contacts would be.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), RaldefenCompanyActivity.class)
                .putExtra("cat", "1000").putExtra("coid", "999");
        RaldefenCompanyActivity none = Robolectric.buildActivity(RaldefenCompanyActivity.class, unknown).setup().get();
        assertEquals(asList("No company found."), contactRows(none, 1));

        RaldefenCompanyActivity noAddress = company("26 Electrical", "Evergreen Electrical Supply");
        // This profile still fills three rows, the last two with empty text.
        assertEquals(asList("(555) 010-1501", "", ""), contactRows(noAddress, 3));
    }

    @Test
    public void closingTheProfileWhileItLoadsTakesItsDialogAway() throws Exception {
        int port = Uri.parse(Host.baseUrl()).getPort();
        CatalogServer.stop();
        // With CatalogServer stopped, binding its port here lets the profile's request connect and
        // then get no answer, so the loading dialog stays up.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            Intent acme = new Intent(RuntimeEnvironment.getApplication(), RaldefenCompanyActivity.class)
                    .putExtra("cat", "1000").putExtra("coid", "101");
            ActivityController<RaldefenCompanyActivity> loading =
                    Robolectric.buildActivity(RaldefenCompanyActivity.class, acme).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Tearing the activity down must also dismiss its dialog.
            loading.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Try-with-resources has already closed the socket before this runs, so the port is
            // free again.
            CatalogServer.start(port);
        }
    }

    /** The company's profile, opened from its division's list as a tap opens it. */
    static RaldefenCompanyActivity company(String division, String name) {
        RaldefenListItemActivity divisions = Host.category("500");
        Host.tap(divisions, division);
        RaldefenListItemActivity companies = Host.next(divisions, RaldefenListItemActivity.class);
        Host.tap(companies, name);
        return Host.next(companies, RaldefenCompanyActivity.class);
    }

    /** The texts of the first rows of the contact block, once the profile has loaded. */
    private static List<String> contactRows(RaldefenCompanyActivity company, int count) {
        LinearLayout info = (LinearLayout) company.findViewById(R.id.contact_holder);
        // Waits until the holder has more children than there are section buttons, which the test
        // takes to mean the contact rows have been added.
        Host.waitFor(() -> info.getChildCount() > SECTIONS.length);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(((TextView) info.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }
}
