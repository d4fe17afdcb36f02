/*
 * Wraps an activity's support fragment manager and parallel fragment and title lists into a
 * ViewPagerAdapter, created as an empty anonymous subclass.
 */
package at.grid.themisandroid.util.view;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.view.adapters.ViewPagerAdapter;

import java.util.List;

public class AdapterUtils {
    public static ViewPagerAdapter createViewPagerAdapterWithoutState(AppCompatActivity activity, List<Fragment>
            fragmentList, List<String> fragmentTitleList) {
        return new ViewPagerAdapter(activity.getSupportFragmentManager(), fragmentList, fragmentTitleList) {
        };
    }
}
