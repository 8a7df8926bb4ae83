/*
 * Hosts the options screen: a toolbar with a back button, a paging view with three settings
 * fragments (sprayer configuration, section widths, units) and a tab strip whose tabs carry custom
 * title-and-icon views. onCreate sets up the toolbar, then the pager and its adapter, then the
 * tabs, an order the tab setup depends on. Leaving the screen, by the toolbar button or the system
 * back key, first tells every BaseSectionFragment held by the fragment manager that settings
 * changed. pagingListener lets paging be switched on or off from outside the pager.
 */
package com.torbevan.boomsectioncontroller.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.fragment.BaseSectionFragment;
import com.torbevan.boomsectioncontroller.fragment.SectionControlFragment;
import com.torbevan.boomsectioncontroller.fragment.SprayerConfigFragment;
import com.torbevan.boomsectioncontroller.fragment.UnitConfigFragment;
import com.torbevan.boomsectioncontroller.userinterface.CustomViewPager;
import com.torbevan.boomsectioncontroller.userinterface.PagingListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionsTabActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private CustomViewPager viewPager;
    private Button backButton;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;

    /**
     * Forwards enable and disable requests to viewPager.setPagingEnabled; it stays null until the
     * end of onCreate.
     */
    PagingListener pagingListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_tab_activity);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.dynamic_icon);
        backButton = (Button)findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through onBackPressed so the toolbar button also notifies the fragments
                // before the screen closes.
                onBackPressed();
            }
        });


        viewPager = (CustomViewPager)findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the adapter must already be set;
        // setupTabs then needs those three tabs to exist.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        // add paging listener to the viewpager

        pagingListener = new PagingListener() {

            @Override
            public void onPagingEnabledChanged(boolean enabled) {
                viewPager.setPagingEnabled(enabled);
            }

        };



    }

    /*

        Overrides

     */

    @Override
    public void onBackPressed() {

        // loop through fragments and signal settings changed for each

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The notification reaches the instances the pager shows, also those the fragment
            // manager restored after a recreation; nulls and other fragment types are skipped. It
            // happens before super.onBackPressed leaves the screen.
            if (fragment == null)
                continue;
            if (! (fragment instanceof BaseSectionFragment))
                continue;
            ((BaseSectionFragment) fragment).onSettingsChanged();
        }

        super.onBackPressed();
    }

    private void setupViewPager(ViewPager viewPager) {
        // The tab order, and the tab indexes used in setupTabs, follow the order of these
        // addFragment calls.
        adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SprayerConfigFragment(), getString(R.string.controller_config));
        adapter.addFragment(new SectionControlFragment(), getString(R.string.section_width));
        adapter.addFragment(new UnitConfigFragment(),getString(R.string.unit_config));
        viewPager.setAdapter(adapter);
        // All three pages are built at once, so the units page's first spinner selections and
        // their broadcasts come before anything is typed on the other tabs.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setupTabs() {
        TextView child1, child2, child3;

        // Each tab gets its own inflated custom view with the title, the font and an icon drawn
        // above the text; getTabAt(i) must match the i-th page added in setupViewPager.
        child1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        child1.setText(getResources().getString(R.string.controller_config));
        child1.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(),"fonts/Impact/impact.ttf"));
        child1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.symbol_controller, 0, 0);

        tabLayout.getTabAt(0).setCustomView(child1);

        child2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        child2.setText(getResources().getString(R.string.section_width));
        child2.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(),"fonts/Impact/impact.ttf"));
        child2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.symbol_machine_width, 0, 0);
        tabLayout.getTabAt(1).setCustomView(child2);

        child3 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        child3.setText(getResources().getString(R.string.unit_config));
        child3.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(),"fonts/Impact/impact.ttf"));
        child3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.symbol_units, 0, 0);
        tabLayout.getTabAt(2).setCustomView(child3);


    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each describes the same
     * page.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating a new one. After a recreation the
            // pager takes the fragment manager's restored instances and does not call this.
            return fragments.get(position);
        }

        /**
         * Appends to both lists together, which keeps them the same length; getCount relies on the
         * fragment list alone.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            return titles.get(position);
        }
    }

}
