/*
 * Shows the home screen: a list with one row per category in Categories.FOR_HOME_VIEW. Tapping the
 * search category opens the search UI, and any other category opens RaldefenListItemActivity with
 * its id and title. The action bar carries MF 95 and MF 14 buttons that save the chosen master
 * format to AppPreferences and refresh the buttons through ActivityUtil.setFormat. An info button
 * opens a dialog that can launch FeedbackActivity. The saved format is the one
 * RaldefenCompanyActivity reads when building its request.
 */
package com.raldefen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.raldefen.AppPreferences;
import com.raldefen.R;
import com.raldefen.adapter.RaldefenImageArrayAdapter;
import com.raldefen.domain.RaldefenListItem;
import com.raldefen.domain.Categories;
import com.raldefen.domain.HomeRow;

import java.util.ArrayList;

/**
 * Home Activity
 */ 
public class RaldefenHomeActivity extends SherlockFragmentActivity {
	private static final String TAG = RaldefenHomeActivity.class.getSimpleName();
	
	/**
	 * Kept as fields so setFormat can update both buttons after each format switch.
	 */
	private transient MenuItem mf95Item;
	private transient MenuItem mf14Item;
	/**
	 * Created in onCreate; switchMF writes the format through it and setFormat passes it on.
	 */
	private transient AppPreferences prefs;
	
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);    
        setContentView(R.layout.main);
        Log.e(TAG, "DENSITY: " + getResources().getDisplayMetrics().density);
        findViewById(R.id.linearLayout1).setBackgroundResource(R.drawable.background);
        getSupportActionBar().setTitle("Home");
        findViewById(R.id.banner).setVisibility(View.GONE);
        prefs = new AppPreferences(this);

		// The same list backs the adapter and the click listener, so a list position indexes both
		// the shown row and its category.
		ArrayList<RaldefenListItem> items = new ArrayList<RaldefenListItem>();

		for (Categories cat : Categories.FOR_HOME_VIEW) {
			items.add(new HomeRow(cat));
		}
		ListView listView = (ListView) findViewById(R.id.list);

		RaldefenImageArrayAdapter adapter = new RaldefenImageArrayAdapter(this,
				R.layout.imagerowlayout, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id must be a decimal string: id "3" gives catIndex 3 for the lookup,
				// while the string itself is passed unchanged as the "cat" extra. A non-numeric id
				// throws NumberFormatException here, outside the try.
				String categoryIndex = items.get(position).getId();
				int catIndex = Integer.valueOf(categoryIndex);
				Categories cat = Categories.valueOf(catIndex);

				if (cat == Categories.SearchCategory) {
					// Only the search request is guarded; a failure is logged and the tap does
					// nothing else.
					try {
						onSearchRequested();
					} catch (Exception e) {
						Log.d("onSearchRequested", "Fail");
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					Context context = getApplicationContext();
					Intent intent = new Intent(context,
							RaldefenListItemActivity.class);
					intent.putExtra("cat", categoryIndex);
					intent.putExtra("title", cat.title());
					startActivity(intent);
				}

			}

		});
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OnMenuItemClickListener switchListener;
		
		mf95Item = menu.add("MF 95");
		mf95Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		switchListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switchMF(AppPreferences.MASTER_FORMAT_95);
				// Returning false leaves the click unconsumed, so it may still go on to
				// onOptionsItemSelected, which this activity does not override.
				return false;
			}
		};
		mf95Item.setOnMenuItemClickListener(switchListener);

		mf14Item = menu.add("MF 14");
		mf14Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		switchListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switchMF(AppPreferences.MASTER_FORMAT_14);
				return false;
			}
		};
		mf14Item.setOnMenuItemClickListener(switchListener);

		// Empty title: the item shows only the info icon set below.
		MenuItem infoItem = menu.add("");
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		infoItem.setIcon(android.R.drawable.ic_dialog_info);
		OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaldefenHomeActivity.this);
				 builder.setTitle("Raldefen");
				 builder.setMessage(R.string.info_msg)
				        .setCancelable(false)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				            }
				        })
				         .setNegativeButton("Feedback", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int id) {
				            	 Intent intent = new Intent(RaldefenHomeActivity.this, FeedbackActivity.class);
				            	 startActivity(intent);
				            	 // Finishing home here means backing out of feedback does not
				            	 // return to this screen.
				            	 finish();
				                 dialog.dismiss();
				             }
				         });
				 AlertDialog alert = builder.create();
				 alert.show();
				return false;
			}
		};		
		infoItem.setOnMenuItemClickListener(onMenuItemClickListener);
		// Must run after mf95Item and mf14Item are assigned; they are null until this method runs.
		setFormat();

		return true;
	}
	
    private void switchMF(String masterFormat) {
	    // The new format is stored before setFormat receives prefs to refresh the buttons.
	    prefs.saveMasterFormat(masterFormat);
	    setFormat();	    
	}
    
    private void setFormat() {
    	ActivityUtil.setFormat(mf95Item, mf14Item, prefs);
    }
}
