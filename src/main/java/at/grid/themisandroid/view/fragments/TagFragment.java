/*
 * Base fragment whose subclasses each supply a string tag naming them.
 */
package at.grid.themisandroid.view.fragments;

import android.support.v4.app.Fragment;

public abstract class TagFragment extends Fragment {

    public abstract String getFragmentTag();
}
