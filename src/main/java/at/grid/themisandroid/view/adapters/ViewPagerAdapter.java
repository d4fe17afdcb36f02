/*
 * Feeds a ViewPager pages from a fixed list of fragments, with tab titles matched to them by
 * index; the page count follows the fragment list.
 */
package at.grid.themisandroid.view.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fixed fragments with their tab titles; the fragments are kept, not their state.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private final List<String> titles;

    public ViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles may be null or shorter than the fragments: with three fragments and two
        // titles, the third tab gets no title.
        return titles != null && position < titles.size() ? titles.get(position) : null;
    }
}
