/*
 * Starts whatever launcher activity the package manager resolves for the app. It loads that class
 * by name and builds it through its full lifecycle. The home screen is cast to
 * SherlockFragmentActivity to read its action bar title. Each list row is built from the adapter
 * to print its txtTitle, numbered from 1.
 */
package com.raldefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the app in its host, Robolectric, as Android
 * does (the launcher activity that the manifest names, under RaldefenApplication) and prints what
 * the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager answers with the app's main launcher Intent. If none existed, the
        // getComponent call below would fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        SherlockFragmentActivity home =
                (SherlockFragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println(context.getClass().getSimpleName() + " started " + launcher.getSimpleName());
        System.out.println("Title: " + home.getSupportActionBar().getTitle());
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row views are built straight from the adapter, so titles print without the list
            // being laid out.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle);
            System.out.println("  " + (i + 1) + ". " + title.getText());
        }
    }
}
