/*
 * The lookup first reads the named activity's metadata. It uses that activity directly if the
 * metadata has a searchable entry. Otherwise it takes the default searchable name, checking the
 * activity's metadata before the application's. It then reads that target's metadata and builds
 * SearchableInfo from it.
 */
package com.raldefen;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Answers getSearchableInfo as the system does, where Robolectric answers null and so never shows
 * the search dialog: the activity's own searchable metadata, else that of the default searchable
 * activity that it or its application names.
 */
@Implements(SearchManager.class)
public class SystemSearchables extends ShadowSearchManager {

    private static final String SEARCHABLE = "android.app.searchable";
    private static final String DEFAULT_SEARCHABLE = "android.app.default_searchable";

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName activity) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packages = context.getPackageManager();
        try {
            ActivityInfo info = packages.getActivityInfo(activity, PackageManager.GET_META_DATA);
            // An activity with no metadata, or none naming a searchable, falls back to a default
            // searchable activity.
            if (info.metaData == null || !info.metaData.containsKey(SEARCHABLE)) {
                Bundle appMetaData = packages.getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                String name = info.metaData != null && info.metaData.containsKey(DEFAULT_SEARCHABLE)
                        ? info.metaData.getString(DEFAULT_SEARCHABLE)
                        : appMetaData == null ? null : appMetaData.getString(DEFAULT_SEARCHABLE);
                // With no default named at either level there is nothing to search, so the dialog
                // stays hidden.
                if (name == null) {
                    return null;
                }
                // A name starting with "." is relative to the package. For example, ".Search"
                // under com.raldefen becomes com.raldefen.Search.
                String className = name.startsWith(".") ? activity.getPackageName() + name : name;
                info = packages.getActivityInfo(new ComponentName(activity.getPackageName(), className),
                        PackageManager.GET_META_DATA);
            }
            return SearchableInfo.getActivityMetaData(context, info, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
