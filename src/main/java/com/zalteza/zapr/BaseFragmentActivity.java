package com.zalteza.zapr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.zapr.zapreuropredictor.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the game screens: shared typefaces and the navigation drawer.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so subclasses can use them after super.onCreate.
     */
    protected Typeface tfThin;
    protected Typeface tfLight;

    /**
     * Drawer entries: the label's string id and the name of the activity's public
     * handler(View) that the entry calls, the way an android:onClick attribute names one.
     */
    private static final int[] DRAWER_LABELS = {R.string.global_leaderboard, R.string.friends_leaderboard};
    private static final String[] DRAWER_HANDLERS = {"onGlobalRank", "onFriendsRank"};

    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tfThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        tfLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Sets up the layout's drawer (drawer_layout with the list left_drawer) and opens it from
     * the action bar's home button. Call after setContentView. The list shows only the entries
     * whose handler this activity has; with none the drawer stays locked closed.
     */
    public void navigationDrawerSetup() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        if (drawerLayout == null || drawerList == null) {
            return;
        }

        List<String> labels = new ArrayList<String>();
        final List<Method> handlers = new ArrayList<Method>();
        for (int i = 0; i < DRAWER_HANDLERS.length; i++) {
            try {
                handlers.add(getClass().getMethod(DRAWER_HANDLERS[i], View.class));
                labels.add(getString(DRAWER_LABELS[i]));
            } catch (NoSuchMethodException e) {
                // This screen does not handle the entry, so it is not listed.
            }
        }
        if (handlers.isEmpty()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                try {
                    handlers.get(position).invoke(BaseFragmentActivity.this, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Could not run the drawer entry's handler", e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Could not run the drawer entry's handler", e);
                }
            }
        });

        // 0 for the open and close descriptions: the action bar keeps its default one.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
