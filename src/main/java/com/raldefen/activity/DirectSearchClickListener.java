/*
 * Turns a click on any view into a launch of RaldefenListItemActivity, passing the stored url
 * under "direct", the type, and a title. The public constructor fixes type and leaves title null,
 * so every launch from it falls back to the app name. setUrl must be called before a click, or
 * "direct" is sent as null.
 */
package com.raldefen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.raldefen.R;

/**
 * Opens RaldefenListItemActivity with "direct" (url), "type" and "title" extras.
 */
class DirectSearchClickListener implements View.OnClickListener {

    private transient final String        type;
    /**
     * The only field that can change after construction; it is read at click time, so the latest
     * setUrl value wins.
     */
    private transient String        url = null;
    private transient final String        title;

    private static final String         TAG = DirectSearchClickListener.class.getSimpleName();

    public DirectSearchClickListener(final String type) {
        this.type = type;
        title = null;
    }

    private DirectSearchClickListener(final String url, final String type, final String title) {
        this.url  = url;
        this.type = type;
        this.title = title;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public void onClick(final View view) {
        final Context context = view.getContext();
        // The Context comes from the clicked view at click time, so the listener keeps no Context
        // of its own.
        DirectSearchClickListener.startDirectSearch(context, url, type, title);
    }

    private static void startDirectSearch(final Context context, final String url, final String type,
            final String title) {
        final Intent intent = new Intent(context, RaldefenListItemActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putString  ("direct", url  );
        bundle.putString  ("type"  , type );

        // A null title is replaced by the app name string, so the extra is never left null.
        if (title == null) {
            bundle.putString  ("title", context.getResources().getString(R.string.app_name));
        } else {
            bundle.putString  ("title", title);
        }
        intent.putExtras(bundle);
        Log.d(TAG, "URL: " + url);
        context.startActivity(intent);
    }

}
