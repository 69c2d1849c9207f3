/*
 * Fills in and submits FeedbackActivity against CatalogServer, whose list of received posts shows
 * what actually reached the server. It covers a good submission, each validation error in turn,
 * and a server that is down.
 */
package com.raldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.raldefen.activity.FeedbackActivity;
import com.raldefen.activity.RaldefenHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void goodFeedbackReachesTheServerThenThanksAndGoesHome() {
        // The list is shared across tests, so counts are taken relative to its current size; the
        // test relies on it growing as posts arrive.
        List<Map<String, String>> received = CatalogServer.feedback();
        int before = received.size();
        FeedbackActivity form = submit("ann@example.com", "Ann Lee", "A useful catalogue & search");

        // The test expects the post to be recorded by the time the form is finishing.
        Host.waitFor(form::isFinishing);
        assertEquals(before + 1, received.size());
        Map<String, String> feedback = received.get(before);
        assertEquals("Ann Lee", feedback.get("name"));
        assertEquals("ann@example.com", feedback.get("email"));
        assertEquals("A useful catalogue & search", feedback.get("details"));
        // The message has two spaces before Thanks.
        assertEquals("Your feedback was submitted.  Thanks!", ShadowToast.getTextOfLatestToast());
        // Finishing the form must also start the home screen.
        Host.next(form, RaldefenHomeActivity.class);

        // The form checks a name only if one is entered, so one left empty is sent too.
        FeedbackActivity unnamed = submit("bo@example.com", "", "Please add more CAD files");
        Host.waitFor(unnamed::isFinishing);
        assertEquals("", received.get(before + 1).get("name"));
        assertEquals("Please add more CAD files", received.get(before + 1).get("details"));
        Host.next(unnamed, RaldefenHomeActivity.class);
    }

    @Test
    public void eachInvalidFieldShowsItsErrorAndNothingIsSent() {
        int before = CatalogServer.feedback().size();
        // Each case gives the email, the name, the comments, the id name of the field that must
        // show the error, and the error text.
        String[][] cases = {
            {"", "Ann Lee", "Useful", "email", "This field is required"},
            {"ann@", "Ann Lee", "Useful", "email", "This email address is invalid"},
            {"ann@example.com", "An", "Useful", "name", "Enter at least 3 characters"},
            {"ann@example.com", "Ann Lee", "Ok", "comments", "Enter at least 3 characters"},
        };
        for (String[] invalid : cases) {
            FeedbackActivity form = submit(invalid[0], invalid[1], invalid[2]);
            // Looks the view id up by its resource name, so the id names in the table must match
            // the layout.
            int field = form.getResources().getIdentifier(invalid[3], "id", form.getPackageName());
            // String.valueOf turns a missing error into "null", so the comparison fails and shows
            // the field's actual state.
            assertEquals(invalid[4], String.valueOf(((TextView) form.findViewById(field)).getError()));
            assertEquals(View.VISIBLE, form.findViewById(R.id.feedback_form).getVisibility());
            // No screen is started for an invalid form.
            assertNull(shadowOf(form).getNextStartedActivity());
        }
        // None of the four cases may have posted anything.
        assertEquals(before, CatalogServer.feedback().size());
    }

    @Test
    public void serverErrorShowsTheAlertAndKeepsTheForm() throws Exception {
        int port = Uri.parse(Host.baseUrl()).getPort();
        // With the server stopped the post cannot connect, and the form must treat that as a
        // failure.
        CatalogServer.stop();
        try {
            FeedbackActivity form = submit("ann@example.com", "Ann Lee", "A useful catalogue");

            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Feedback submission failed. Please contact Raldefen support.",
                    shadowOf(alert).getMessage().toString());
            assertEquals(View.VISIBLE, form.findViewById(R.id.feedback_form).getVisibility());
            assertFalse(form.isFinishing());
        } finally {
            CatalogServer.start(port);
        }
    }

    /**
     * Creates and resumes a fresh form, fills the three fields and taps submit. It does not wait,
     * so callers pump the looper themselves.
     */
    private static FeedbackActivity submit(String email, String name, String comments) {
        FeedbackActivity form = Robolectric.setupActivity(FeedbackActivity.class);
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.name)).setText(name);
        ((TextView) form.findViewById(R.id.comments)).setText(comments);
        form.findViewById(R.id.submit_button).performClick();
        return form;
    }
}
