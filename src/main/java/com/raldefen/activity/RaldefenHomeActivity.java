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
import android.widget.ImageView;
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
	
	private transient MenuItem menu1;
	private transient MenuItem menu2;
	private transient AppPreferences prefs;
	
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);    
        setContentView(R.layout.main);
        Log.e(TAG, "DENSITY: " + getResources().getDisplayMetrics().density);
        findViewById(R.id.linearLayout1).setBackgroundResource(R.drawable.background);
        getSupportActionBar().setTitle("Home");
        ((ImageView) findViewById(R.id.banner)).setVisibility(View.GONE);
        prefs = new AppPreferences(this);

		// Rows follow the order of Categories.FOR_HOME_VIEW. The adapter holds this same list, so
		// a clicked position indexes it directly.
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
				// The row id is the category index as a string. Integer.valueOf throws
				// NumberFormatException if it is not numeric.
				String categoryIndex = ((RaldefenListItem) items.get(position))
						.getId();
				int catIndex = Integer.valueOf(categoryIndex);
				Categories cat = Categories.valueOf(catIndex);

				// The search category opens the search UI instead of a list. Failures are logged
				// and not rethrown.
				if (cat == Categories.SearchCategory) {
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
		
		// Each item saves a master format code and refreshes the labels. The second item stores
		// "04", which is what getMasterFormat later returns.
		menu1 = menu.add("MF 95");
		menu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		switchListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switchMF("95");
				// Returning false leaves the click unconsumed, so normal menu dispatch continues.
				return false;
			}
		};
		menu1.setOnMenuItemClickListener(switchListener);

		menu2 = menu.add("MF 14");
		menu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		switchListener = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switchMF("04");
				return false;
			}
		};
		menu2.setOnMenuItemClickListener(switchListener);

		// Icon-only item with an empty title that opens the info dialog.
		MenuItem m3 = menu.add("");
		m3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m3.setIcon(android.R.drawable.ic_dialog_info);
		OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RaldefenHomeActivity.this);
				 builder.setTitle("Raldefen");
				 // Not cancelable, so the dialog closes only through OK or Feedback.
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
				            	 // Home is finished after Feedback is started, so it is not kept
				            	 // behind it.
				            	 finish();
				                 dialog.dismiss();
				             }
				         });
				 AlertDialog alert = builder.create();
				 alert.show();
				return false;
			}
		};		
		m3.setOnMenuItemClickListener(onMenuItemClickListener);
		// Must run after menu1 and menu2 are assigned; they are null until this method runs.
		setFormat();

		return true;
	}
	
    /**
     * Saves first so setFormat reflects the new value.
     */
    private void switchMF(String masterFormat) {
	    prefs.saveMasterFormat(masterFormat);
	    setFormat();	    
	}
    
    private void setFormat() {
    	ActivityUtil.setFormat(menu1, menu2, prefs);
    }
}
