/*
 * Tests call startServer from @Before, build screens with category or next, read and tap rows, and
 * drive menus built by optionsMenu. Every asynchronous result is awaited through waitFor, which
 * pumps the main looper. Tests share state through CatalogServer and through the content handler
 * factory, which can be set only once per JVM.
 */
package com.raldefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.raldefen.activity.RaldefenListItemActivity;
import com.raldefen.domain.RaldefenListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CatalogServer;

/**
 * What the tests need of the host: the stand-in server on the port that base_url names, the app's
 * next screen started as Android starts it, list rows and menu items tapped as Android taps them,
 * and the main looper run until a condition holds.
 */
final class Host {

    private Host() { }

    static String baseUrl() {
        // The tests take CatalogServer's port from this resource, so the app and the server agree
        // on one address.
        return RuntimeEnvironment.getApplication().getString(R.string.base_url);
    }

    static void startServer() throws IOException {
        // setContentHandlerFactory throws an Error if a factory is already set, which the catch
        // below absorbs.
        try {
            // Android's URLConnection.getContent hands an image body over as an InputStream, as
            // ActivityUtil.loadImage expects; the JVM would turn it into an AWT image producer.
            URLConnection.setContentHandlerFactory(mimeType -> !mimeType.startsWith("image/") ? null
                    : new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    });
        } catch (Error alreadySet) {
            // set by an earlier test class
        }
        CatalogServer.start(Uri.parse(baseUrl()).getPort());
    }

    /** A category list, started as the home screen starts it. */
    static RaldefenListItemActivity category(String cat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RaldefenListItemActivity.class);
        // setup takes the activity through create, start and resume, as the system would.
        return Robolectric.buildActivity(RaldefenListItemActivity.class, intent.putExtra("cat", cat)).setup().get();
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The titles of the rows that the list shows, once it shows any. */
    static List<String> rows(Activity activity) {
        final ListView list = list(activity);
        // Rows are read only once an adapter is attached, and every item must be a
        // RaldefenListItem.
        waitFor(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((RaldefenListItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the row with that title, as ListView does. */
    static void tap(Activity activity, String title) {
        // The first row with an equal title is used.
        int position = rows(activity).indexOf(title);
        if (position < 0) {
            fail("no row " + title + " in " + rows(activity));
        }
        ListView list = list(activity);
        // The clicked view comes from a fresh getView call, and the row id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Starts and resumes the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once and a later call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        // Robolectric records started intents without creating their activities, so the activity
        // is built here.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The activity's options menu, built and dispatched as the window builds and dispatches it. */
    static MenuBuilder optionsMenu(final Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Selecting an item reaches the activity the way the window's options panel would route
        // it.
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder builder) {
            }
        });
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare runs after create, as the window does, so items set up at prepare time get their
        // titles.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static MenuItem item(MenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as strings, so a null title matches only "null".
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the menu item with that title. */
    static void click(MenuBuilder menu, String title) {
        // Goes through the callback set in optionsMenu.
        menu.performItemAction(item(menu, title), 0);
    }

    /** Runs the main looper, where Volley and AsyncTask deliver, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Queued main-looper work runs before each check, so a condition that already holds
            // returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The pause lets background threads, such as network requests and CatalogServer,
                // make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
