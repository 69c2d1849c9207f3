package com.raldefen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.activity.RaldefenHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTitleAndTheEightCategoryRows() {
        RaldefenHomeActivity home = Robolectric.setupActivity(RaldefenHomeActivity.class);
        assertEquals("Home", home.getSupportActionBar().getTitle());
        assertEquals(View.GONE, home.findViewById(R.id.banner).getVisibility());
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(8, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Search", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
    }
}
