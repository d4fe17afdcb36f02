/*
 * Builds one intro slide from a layout resource plus an optional background colour, title,
 * description and icon. newInstance puts all the resource ids into the fragment arguments.
 * onCreate reads the layout id. onCreateView inflates that layout and fills in each resource that
 * is present. The layout must contain views with the ids main (a LinearLayout), slide_title,
 * slide_description and slide_image for each resource that is set.
 */
package at.grid.themisandroid.view.fragments.intro;

import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grid.themisandroid.R;

public class DefaultSlide extends Fragment {

	private static final String ARG_LAYOUT_RES_ID = "layoutResId";

	private int layoutResId;
	/**
	 * Arguments kept from onCreate so onCreateView can read the optional resource ids.
	 */
	private Bundle bundle;

	public static DefaultSlide newInstance(int layoutResId, @ColorRes int color, @StringRes int title, @StringRes int description, @DrawableRes int icon) {
		DefaultSlide slide = new DefaultSlide();

		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
		args.putInt("color", color);
		args.putInt("activity_title", title);
		args.putInt("description", description);
		args.putInt("icon_drawable", icon);
		slide.setArguments(args);
		return slide;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getArguments();

		if (bundle != null && bundle.containsKey(ARG_LAYOUT_RES_ID)) {
			// If the layout id is missing, layoutResId keeps its default of 0.
			layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(layoutResId, container, false);

		if (bundle != null) {
			// -1 marks a missing key. Each view is changed only when its resource id was stored,
			// so a slide can leave out any of the four.
			int colorRes = bundle.getInt("color", -1);
			int titleRes = bundle.getInt("activity_title", -1);
			int descriptionRes = bundle.getInt("description", -1);
			int iconRes = bundle.getInt("icon_drawable", -1);

			if (colorRes != -1) {
				LinearLayout main = view.findViewById(R.id.main);
				// The colour resource is resolved against the activity, so this runs only while
				// the fragment is attached.
				main.setBackgroundColor(ContextCompat.getColor(getActivity(), colorRes));
			}

			if (titleRes != -1) {
				TextView title = view.findViewById(R.id.slide_title);
				title.setText(titleRes);
			}

			if (descriptionRes != -1) {
				TextView description = view.findViewById(R.id.slide_description);
				description.setText(descriptionRes);
			}

			if (iconRes != -1) {
				ImageView image = view.findViewById(R.id.slide_image);
				image.setImageResource(iconRes);
			}
		}

		return view;
	}
}
