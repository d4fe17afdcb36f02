/*
 * Helpers to restore a fragment from saved instance state and to swap the fragment shown in a
 * container. Every public replaceFragment overload funnels into replaceFragmentNow through
 * ThreadUtils.runOnMain. The overloads default the container to R.id.fragment_container and, for a
 * TagFragment, use its own tag and always add to the back stack.
 */
package at.grid.themisandroid.util.system;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.fragments.TagFragment;

public class FragmentUtils
{
	public static <T> T getFragmentByTag(
		AppCompatActivity activity,
		Bundle savedInstanceState,
		String fragmentTag
	)
	{
		// The cast to T is erased, so a fragment of the wrong type is not caught here but fails at
		// the caller's assignment. A failing lookup is logged and yields null.
		T fragment = null;

		try
		{
			fragment = (T)activity
				.getSupportFragmentManager()
				.getFragment(
					savedInstanceState, fragmentTag
				);
		}
		catch(Exception ex)
		{
			LogUtils.addToLog(
				FragmentUtils.class.getName(),
				null,
				ex
			);
		}

		return fragment;
	}

	public static void replaceFragment(
		Fragment fragment,
		AppCompatActivity activity,
		String tag,
		boolean addToBackStack
	)
	{
		replaceFragment(fragment, activity, tag, addToBackStack, R.id.fragment_container);
	}

	public static void replaceFragment(
		Fragment fragment,
		AppCompatActivity activity,
		String tag,
		boolean addToBackStack,
		int fragmentContainer
	)
	{
		// Routed through ThreadUtils.runOnMain so that callers on background threads can request a
		// swap as well.
		ThreadUtils.runOnMain(() ->
		{
			replaceFragmentNow(
				fragment, activity, tag, addToBackStack, fragmentContainer);
		});
	}

	public static void replaceFragment(
		TagFragment fragment,
		AppCompatActivity activity
	)
	{
		replaceFragment(fragment, activity, fragment.getFragmentTag(), true);
	}

	private static void replaceFragmentNow(
		Fragment fragment,
		AppCompatActivity activity,
		String tag,
		boolean addToBackStack,
		int fragmentContainer
	)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// A fragment that is already added is only shown, so neither the container contents nor
		// the back stack change. The tag is used only as the back-stack entry name, never as the
		// fragment's own tag.
		if(fragment.isAdded())
		{
			transaction.show(fragment);
		}
		else
		{
			if(addToBackStack)
			{
				transaction
					.replace(fragmentContainer, fragment)
					.addToBackStack(tag);
			}
			else
			{
				transaction
					.replace(fragmentContainer, fragment);
			}
		}

		// Allows the commit even after the activity has saved its state, where a plain commit
		// would throw; the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

}
