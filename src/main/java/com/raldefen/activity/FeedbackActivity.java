/*
 * Shows a feedback form with name, email and comments fields, checks them on the device, and sends
 * them through the application's API. Both the submit button and the name field's editor action
 * call attemptSubmission. It validates the fields and, only when all pass, swaps the form for a
 * progress view through showProgress and posts the request. The success callback shows a toast,
 * opens the home screen and finishes. The failure callback restores the form and shows a dialog
 * that the user must close with its button.
 */
package com.raldefen.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raldefen.RaldefenApplication;
import com.raldefen.R;

/**
 * Activity which displays a feedback form to the user.
 */
public class FeedbackActivity extends Activity {

    private static final String	TAG	= FeedbackActivity.class.getSimpleName();

    // UI references.
    private EditText			mCommentsView;
    private EditText			mNameView;

    private AutoCompleteTextView			mEmailView;
    private View				mProgressView;
    private View				mFeedbackFormView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Set up the feedback form.
        setupActionBar();
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mNameView = (EditText) findViewById(R.id.name);

        // Submits when the editor action id is R.id.name or IME_NULL, which the platform reports
        // for the Enter key. Returning true consumes the event; any other action falls through to
        // default handling.
        mNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                if (id == R.id.name || id == EditorInfo.IME_NULL) {
                    attemptSubmission();
                    return true;
                }
                return false;
            }
        });
        mCommentsView = (EditText) findViewById(R.id.comments);

        final Button submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptSubmission();
            }
        });

        // showProgress toggles these two views, so both must be found here before any submission
        // can run.
        mFeedbackFormView = findViewById(R.id.feedback_form);
        mProgressView = findViewById(R.id.feedback_progress);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Show the Up button in the action bar.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Attempts to submit the feedback entered in the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual submission is made.
     */
    private void attemptSubmission() {
        // Reset errors.
        mEmailView.setError(null);
        mNameView.setError(null);
        mCommentsView    .setError(null);

        // Store values at the time of the submission attempt.
        final String email    = mEmailView   .getText().toString();
        final String name     = mNameView    .getText().toString();
        final String comments = mCommentsView.getText().toString();

        // cancel records whether any check failed. focusView ends as the last failing field in
        // check order, so an email error takes focus over a comments error, and a comments error
        // over a name error.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid name, if the user entered one.
        if (!TextUtils.isEmpty(name) && isNameInvalid(name)) {
            mNameView.setError(getString(R.string.error_invalid_name));
            focusView = mNameView;
            cancel = true;
        }

        // Check for valid comments, if the user entered any.
        if (!TextUtils.isEmpty(comments) && isNameInvalid(comments)) {
            mCommentsView.setError(getString(R.string.error_invalid_name));
            focusView    = mCommentsView;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt submission and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off the submission request.
            showProgress(true);
            // The form stays hidden behind the progress view until one of the two listeners calls
            // showProgress(false).
            final RaldefenApplication app = (RaldefenApplication) getApplication();
            app.getApi().submitFeedback(this, name, email, comments,
                                        new Response.Listener<Void>() {
                                            @Override
                                            public void onResponse(final Void v) {
                                                // Success confirms with a toast, then opens the home
                                                // activity and finishes this one, so Back does not
                                                // return to the submitted form.
                                                showProgress(false);
                                                Toast.makeText(FeedbackActivity.this, "Your feedback was submitted.  Thanks!", Toast.LENGTH_SHORT).show();
                                                final Intent intent = new Intent(FeedbackActivity.this, RaldefenHomeActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                // On failure the form comes back with the entered
                                                // values untouched, so the user can submit again.
                                                showProgress(false);
                                                Log.e(FeedbackActivity.TAG, error.getMessage(), error);
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                                                builder.setTitle("Raldefen Info");
                                                // setCancelable(false) stops Back and outside
                                                // touches from closing the dialog; only its Close
                                                // button dismisses it.
                                                builder.setMessage("Feedback submission failed. Please contact Raldefen support.")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                final AlertDialog alert = builder.create();
                                                alert.show();

                                            }
                                        }
                                        );
        }

    }

    private boolean isEmailValid(final String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isNameInvalid(final String text) {
        // Text is invalid when under three characters. Callers skip empty text, so only lengths 1
        // and 2 fail here.
        return text.length() < 3;
    }

    /**
     * Shows the progress UI and hides the feedback form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The fade length is the platform's short animation duration.
            final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again in each end listener, so both views finish
            // in the requested state after their alpha animations complete.
            mFeedbackFormView.setVisibility(show ? View.GONE   : View.VISIBLE);

            mFeedbackFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        mFeedbackFormView.setVisibility(show ? View.GONE   : View.VISIBLE);
                    }
                });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE   );
            mProgressView.animate()   .setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE   );
                    }
                });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE   );
            mFeedbackFormView.setVisibility(show ? View.GONE   : View.VISIBLE);
        }
    }

}
