/*
 * Checks the home screen without a server: its title, the hidden banner, one row per category with
 * that category's icon, the MasterFormat choice in the options menu, and the info dialog's two
 * buttons.
 */
package com.raldefen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.raldefen.activity.FeedbackActivity;
import com.raldefen.activity.RaldefenHomeActivity;
import com.raldefen.domain.Categories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTitleAndOneRowWithIconPerCategory() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);

        assertEquals("Home", home.getSupportActionBar().getTitle());
        assertEquals(View.GONE, home.findViewById(R.id.banner).getVisibility());
        // The rows must come in the same order as Categories.FOR_HOME_VIEW, which the icon loop
        // below indexes by position.
        assertEquals(asList("Search", "Building Products", "BIM Library", "Spec Library", "CAD Library",
                "e-Catalogs", "Video", "What's New"), Host.rows(home));
        ListView list = Host.list(home);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so each icon is the one set
            // for that position.
            ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.icon);
            assertEquals(Categories.FOR_HOME_VIEW[i].icon(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void masterFormatItemsSaveTheFormatMarkItAndKeepIt() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);
        MenuBuilder menu = Host.optionsMenu(home);
        // Before any choice, MF 14 carries the brackets that mark the current format.
        Host.item(menu, "[MF 14]");

        Host.click(menu, "MF 95");
        // Choosing MF 95 stores "95" and moves the brackets to it.
        assertEquals("95", new AppPreferences(home).getMasterFormat());
        Host.item(menu, "[MF 95]");
        Host.item(menu, "MF 14");

        // A new home screen reads the stored choice back into its menu.
        MenuBuilder again = Host.optionsMenu(Robolectric.setupActivity(RaldefenHomeActivity.class));
        Host.item(again, "[MF 95]");
        Host.click(again, "MF 14");
        // MF 14 is stored as "04", not "14".
        assertEquals("04", new AppPreferences(home).getMasterFormat());
        Host.item(again, "[MF 14]");
    }

    @Test
    public void infoDialogClosesOnOkAndOpensFeedback() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);
        MenuBuilder menu = Host.optionsMenu(home);

        // The info item is the one whose title is empty.
        Host.click(menu, "");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.info_msg), shadowOf(info).getMessage().toString());
        // The positive button only closes the dialog; the negative one starts feedback and
        // finishes home.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !info.isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        Host.click(menu, "");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !again.isShowing());
        Host.next(home, FeedbackActivity.class);
        assertTrue(home.isFinishing());
    }

}
