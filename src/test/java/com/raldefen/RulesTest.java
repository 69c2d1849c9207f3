/*
 * Checks, each in isolation, rules that the browsing code depends on. They cover how a company
 * list item's URL becomes the cat and coid extras, how a failed image load ends, and how the
 * master format preference stores and maps its codes. They also cover how a company page derives
 * its section flags from its list, and how a search ad is parsed out of its HTML. JSON fixtures go
 * through Gson, so domain objects are built as they would be from a server response, with no
 * server running.
 */
package com.raldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.raldefen.activity.ActivityUtil;
import com.raldefen.activity.RaldefenCompanyActivity;
import com.raldefen.activity.RaldefenHomeActivity;
import com.raldefen.domain.Ad;
import com.raldefen.domain.CompanyPage;
import com.raldefen.domain.CompanyProfile;
import com.raldefen.domain.ListItem;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.SearchResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The rules that the browsing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One Gson instance serves every fixture; Gson keeps no per-call state, so sharing it is
     * harmless.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void companyUrlNeedsANonBlankCatAndCoid() {
        RaldefenHomeActivity context = Robolectric.setupActivity(RaldefenHomeActivity.class);
        // The query supplies cat 500 and coid 101; mf is present in the URL but is not among the
        // extras checked below.
        ListItem client = listItem("Acme", "/mobile/mobile_app.pl?cat=500&coid=101&mf=04");
        client.setIsClient(true);

        ActivityUtil.startCompanyActivity(context, client);
        Intent company = shadowOf(context).getNextStartedActivity();
        assertEquals(RaldefenCompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("Acme", company.getStringExtra("title"));
        assertEquals("500", company.getStringExtra("cat"));
        assertEquals("101", company.getStringExtra("coid"));
        assertTrue(company.getBooleanExtra("isClient", false));

        // Each URL lacks a usable cat or coid: no coid, a blank cat, an empty cat, no query at
        // all, or no URL. Every one must start nothing and show the missing-URL alert instead.
        for (String url : new String[] {"/mobile/mobile_app.pl?cat=500&mf=04", "/p?cat= &coid=101", "/p?cat=&coid=101",
                "/profiles/acme", null}) {
            ActivityUtil.startCompanyActivity(context, listItem("Acme", url));
            assertNull(url, shadowOf(context).getNextStartedActivity());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Missing company data URL.\nReport issue to Nordwell.", shadowOf(alert).getMessage().toString());
            // Dismissing the alert keeps each round's dialog from staying open into the next
            // round.
            alert.dismiss();
        }
    }

    @Test
    public void anImageThatCannotBeFetchedGivesNullAfterOneTryOfTheBrokenLinkImage() throws Exception {
        Bitmap[] loaded = {null};
        // The load runs on its own daemon thread against port 1 on loopback, so a refused
        // connection fails fast. The 10-second join means a hang fails the test instead of
        // blocking the run.
        Thread load = new Thread(() -> loaded[0] = ActivityUtil.loadImage("http://127.0.0.1:1/none.png"));
        load.setDaemon(true);
        load.start();
        load.join(10000);
        // Two log lines under the ActivityUtil tag are expected: one for the image and one for the
        // single try of the broken-link image, so the failure does not loop.
        assertEquals(2, ShadowLog.getLogsForTag("ActivityUtil").size());
        assertFalse(load.isAlive());
        assertNull(loaded[0]);
    }

    @Test
    public void masterFormatIsFourteenUntilSavedAndOnlyKnownCodesAreTaken() {
        AppPreferences prefs = new AppPreferences(Robolectric.setupActivity(RaldefenHomeActivity.class));
        // With nothing saved, the stored code is "04" and its alternative is "95"; saving "95"
        // flips the alternative to "04".
        assertEquals("04", prefs.getMasterFormat());
        assertEquals("95", prefs.getAltMasterFormat());

        prefs.saveMasterFormat("95");
        assertEquals("04", prefs.getAltMasterFormat());
        try {
            // "14" is only the display title of code "04", so saving it throws
            // IllegalStateException and leaves the stored "95" unchanged.
            prefs.saveMasterFormat("14");
            fail("14 is a title, not a stored code");
        } catch (IllegalStateException expected) {
            assertEquals("95", prefs.getMasterFormat());
        }
        // getTitle maps a stored code to its menu title: "04" shows as "14", while "95" shows as
        // itself.
        assertEquals("14", AppPreferences.getTitle("04"));
        assertEquals("95", AppPreferences.getTitle("95"));
        try {
            // The request constructor rejects the format "14" with IllegalArgumentException, so a
            // request is only ever built with a stored code.
            new RaldefenRequest("500", "99", "14", null, null, "http://host");
            fail("a request takes 95 or 04 only");
        } catch (IllegalArgumentException expected) {
            // no request with a bad format
        }
    }

    @Test
    public void companySectionsComeFromTheKnownTextsOfItsList() {
        // The list holds "BIM" twice, a lowercase "bim", and "LEED Data". The later "BIM" URL b2
        // wins, and the map ends with only bim_url and leed_url.
        CompanyPage page = GSON.fromJson("{\"profile\":{\"coid\":\"1\"},\"list\":["
                + "{\"text\":\"BIM\",\"url\":\"b1\"},{\"text\":\"LEED Data\",\"url\":\"l\"},"
                + "{\"text\":\"bim\",\"url\":\"x\"},{\"text\":\"BIM\",\"url\":\"b2\"}]}", CompanyPage.class);
        // initState must run after Gson fills the page, because the flags and extra values are
        // derived from the list rather than deserialized.
        page.initState();
        CompanyProfile profile = page.getProfile();
        assertTrue(profile.getHasBim());
        assertTrue(profile.getHasLeed());
        assertFalse(profile.getHasCad() || profile.getHasSpecs() || profile.getHasVideos()
                || profile.getHasCatalogs() || profile.getHasProducts());
        assertEquals("b2", profile.getExtraValues().get("bim_url"));
        assertEquals("l", profile.getExtraValues().get("leed_url"));
        assertEquals(2, profile.getExtraValues().size());

        // A page with no list at all gives all flags false and an empty map rather than a failure.
        CompanyPage bare = GSON.fromJson("{\"profile\":{\"coid\":\"2\"}}", CompanyPage.class);
        bare.initState();
        assertFalse(bare.getProfile().getHasBim());
        assertTrue(bare.getProfile().getExtraValues().isEmpty());
    }

    @Test
    public void searchAdTakesCompanyAndImageFromTheAdHtml() {
        // The ad arrives as an HTML string. The company id comes from the href's coid and the
        // image URL from the uppercase IMG SRC. The category is "1000" although the link says
        // cat=5, so the category is not read from the link.
        SearchResponse response = GSON.fromJson("{\"ad\":\"<a href=\\\"/p?cat=5&coid=123&mf=04\\\">"
                + "<IMG SRC=\\\"/ads/123.png\\\" ALT=\\\"Acme\\\"></a>\"}", SearchResponse.class);
        Ad ad = response.getAd();
        assertEquals("1000", ad.getCategory());
        assertEquals("123", ad.getCompanyId());
        assertEquals("/ads/123.png", ad.getUrl());
        // assertSame shows that getAd parses once and returns the same Ad on later calls.
        assertSame(ad, response.getAd());

        // Without an anchor, neither the company id nor the image URL is taken, even though an img
        // src is present; a response with no ad at all gives a null Ad.
        Ad bare = GSON.fromJson("{\"ad\":\"<img src=\\\"/ads/1.png\\\">\"}", SearchResponse.class).getAd();
        assertNull(bare.getCompanyId());
        assertNull(bare.getUrl());
        assertNull(new SearchResponse().getAd());
    }

    private static ListItem listItem(String text, String url) {
        ListItem item = new ListItem();
        item.setText(text);
        // A null url leaves an item with only its text set. Otherwise Gson builds the item so the
        // URL is set as a server response would set it. Text and url are pasted into the JSON
        // unescaped, so fixtures must not contain quotes.
        return url == null ? item : GSON.fromJson("{\"text\":\"" + text + "\",\"url\":\"" + url + "\"}", ListItem.class);
    }
}
