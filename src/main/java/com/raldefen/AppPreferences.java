package com.raldefen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "com.raldefen.prefs" store. The master format is stored as "04" or "95", and
 * getTitle maps a stored value to its display title.
 */
public class AppPreferences {

	private final transient SharedPreferences appSharedPrefs;
    
    private static final String FILTER_KEY = "filter";
    private static final String DEFAULT_FILTER = "1";

    private static final String MASTER_FORMAT_KEY = "mf";
    public static final String MASTER_FORMAT_14 = "04";
    private static final String MASTER_FORMAT_14_TITLE = "14";
    public static final String MASTER_FORMAT_95 = "95";
    private static final String MASTER_FORMAT_95_TITLE = "95";
    
    public static final String SWITCH_TO_MF = "Switch to MF ";
    
    private static final String APP_SHARED_PREFS = "com.raldefen.prefs";

    public AppPreferences(final Context context) {
        this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
    }
    
    /*
     * Master Format Preferences
     */
    
    public String getMasterFormat() {
        return appSharedPrefs.getString(MASTER_FORMAT_KEY, MASTER_FORMAT_14);
    }
    
    /**
     * Any stored value other than "95" yields "95". With nothing stored, the format is "04", as
     * getMasterFormat says, so "95" is returned.
     */
    public String getAltMasterFormat() {
    	final String current = appSharedPrefs.getString(MASTER_FORMAT_KEY, MASTER_FORMAT_14);
    	return MASTER_FORMAT_95.equals(current) ? MASTER_FORMAT_14 : MASTER_FORMAT_95;
    }

    public void saveMasterFormat(final String masterFormatKey) {
        final SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // Only the two stored codes are accepted, and the check runs before anything is put.
        // Anything else, null included, throws and leaves the stored value unchanged.
        if (!MASTER_FORMAT_95.equals(masterFormatKey) && !MASTER_FORMAT_14.equals(masterFormatKey)) {
        	throw new IllegalStateException("Illegal master format: " + masterFormatKey);        			
        }
        prefsEditor.putString(MASTER_FORMAT_KEY, masterFormatKey);
        // commit() writes synchronously, so a following read sees the new format.
        prefsEditor.commit();
    }
    
    /**
     * Anything but "95", null included, gets the "14" title.
     */
    public static String getTitle(final String masterFormatKey) {
    	return MASTER_FORMAT_95.equals(masterFormatKey) ? MASTER_FORMAT_95_TITLE : MASTER_FORMAT_14_TITLE;
    }
}
