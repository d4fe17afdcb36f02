package at.grid.themisandroid.util.system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;

public class PermissionUtils
{
	private static final String[] permissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.CAMERA,
		Manifest.permission.GET_ACCOUNTS
	};

	/**
	 * Same as permissions with RECORD_AUDIO inserted after CAMERA, so indexes 0 to 4 match in both
	 * arrays.
	 */
	private static final String[] permissionsAll = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.CAMERA,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.GET_ACCOUNTS
	};

	/**
	 * Positions in permissions, used by checkPermissions, so reordering either array breaks those
	 * checks.
	 */
	private static final int IDX_STORAGE = 0;
	private static final int IDX_PHONE_STATE = 3;
	private static final int IDX_CAMERA = 4;

	/**
	 * Checks, if all permissions are granted
	 * by catching all grant results.
	 *
	 * @param grantResults grantResults of the onRequestPermissionsResult callback return array
	 */
	public static boolean allGranted(int[] grantResults)
	{
		// An empty array counts as all granted.
		for(int result : grantResults)
		{
			if(result != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Catches all essential permissions without the permission for audio record
	 *
	 * @param activity activity of the aplication
	 * @return true if some of the requested permissions need to be granted
	 */
	public static boolean checkAndRequestPermissions(final Activity activity)
	{
		return checkAndRequestPermissions(activity, false);
	}

	/**
	 * Catches all essential permissions: STORAGE, INTERNET etc.
	 *
	 * @param activity     activity of the aplication
	 * @param includeAudio if true all essential permissions and the
	 *                     permission for audio record is catched
	 * @return true if some of the requested permissions need to be granted
	 */
	@SuppressLint("NewApi")
	public static boolean checkAndRequestPermissions(final Activity activity, boolean includeAudio)
	{
		boolean requestPermissions = false;

		// hasPermissions returns true below API 23, so requestPermissions is only reached on API
		// 23 and up. This is why NewApi is suppressed.
		if(!hasPermissions(
			activity,
			includeAudio ? permissionsAll : permissions)
			)
		{
			try
			{
				// The answer comes back through onRequestPermissionsResult with request code 111.
				activity.requestPermissions(
					includeAudio ? permissionsAll : permissions,
					Constants.REQUEST_PERMISSIONS
				);
				// True only when a request was actually issued. A SecurityException is logged and
				// gives false.
				requestPermissions = true;
			}
			catch(SecurityException ex)
			{
				System.out.println("Could not obtain permission - SecurityException");
				LogUtils.addToLog(
					PermissionUtils.class.getName(),
					null,
					ex
				);
			}
		}

		return requestPermissions;
	}

	/**
	 * Checks all essential permissions and shows snackbar if audio or camera permissions are missing.
	 *
	 * @param activity the activity of the aplication
	 * @return true if some of the essential permissions are missing
	 */
	public static boolean checkPermissions(Activity activity)
	{
		return checkPermissions(activity, true);
	}

	/**
	 * Checks all essential permissions and shows snackbar if audio or camera permissions are missing if
	 * showSnackbar is true.
	 *
	 * @param activity the activity of the aplication
	 * @return true if some of the essential permissions are missing
	 */
	public static boolean checkPermissions(Activity activity, boolean showSnackbar)
	{
		boolean requestPermissions = false;

		// Storage and phone state are required. Audio and camera only switch their features on or
		// off.
		if(hasPermission(activity, permissions[IDX_STORAGE])
			&& hasPermission(activity, permissions[IDX_PHONE_STATE]))
		{
			// storage and phone_state permission is granted
			if(hasPermission(activity, Manifest.permission.RECORD_AUDIO)
				&& hasPermission(activity, permissions[IDX_CAMERA]))
			{
				// also record_audio and camera permission is granted
				// -> enable recording and camera
				ProjectController.getInstance().setRecordEnabled(true);
				// Both optional permissions granted: recording and camera are enabled with no
				// snackbar.
				ProjectController.getInstance().setCameraEnabled(true);
			}
			else
			{
				// audio record or camera permission is missing
				if(!hasPermission(activity, Manifest.permission.RECORD_AUDIO))
				{
					// Each feature flag follows its own permission. The snackbar is shown whenever
					// at least one is missing.
					ProjectController.getInstance().setRecordEnabled(false);
				}
				else
				{
					ProjectController.getInstance().setRecordEnabled(true);
				}

				if(!hasPermission(activity, permissions[IDX_CAMERA]))
				{
					ProjectController.getInstance().setCameraEnabled(false);
				}
				else
				{
					ProjectController.getInstance().setCameraEnabled(true);
				}

				// show snackbar because features are disabled
				if(showSnackbar)
				{
					SnackbarUtils.featuresDisabled(activity);
				}
			}
		}
		else
		{
			// missing essential permission -> app does not work ...
			AlertDialog alertWifiDialog = DialogUtils.createTwoActionsDialog(
				activity,
				R.string.permission_missing,
				!hasPermission(activity, permissions[IDX_PHONE_STATE])
					? R.string.permission_missing_msg_phone_state
					: R.string.permission_missing_msg,
				R.string.settings,
				R.string.exit,
				(dialog, id) ->
				{
					// exit the app
					System.exit(0);
				},
				(dialog, id) ->
				{
					// open the app details settings
					IntentUtils.startInstalledAppDetailsActivity(activity);
				}
			);
			alertWifiDialog.show();
			// Called after show(), since an AlertDialog's buttons exist only once it is shown.
			DialogUtils.setDialogButtonColor(activity, alertWifiDialog);
			requestPermissions = true;
		}

		return requestPermissions;
	}

	/**
	 * Checks, if the given permission is granted.
	 *
	 * @param context    context of the aplication
	 * @param permission permission to check
	 * @return true, if the requested permission is granted
	 */
	public static boolean hasPermission(Context context, String permission)
	{
		// Below API 23, a null context or a null permission counts as granted.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| context == null
			|| permission == null)
		{
			return true;
		}

		return ActivityCompat.checkSelfPermission(context, permission)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks, if all given permissions are granted.
	 *
	 * @param context     context of the aplication
	 * @param permissions set of permissions
	 * @return true, if all requested permission are granted
	 */
	public static boolean hasPermissions(Context context, String... permissions)
	{
		// Below API 23, a null context, or a null or empty array all count as granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& context != null
			&& permissions != null)
		{
			for(String permission : permissions)
			{
				if(ActivityCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}
}
