/*
 * Stores app settings in one private SharedPreferences file through a lazily created singleton,
 * with typed getters and setters over string keys. Some keys are built at run time by joining a
 * value with a prefix or suffix constant, as setLastServerAndUsername does. Every setter writes
 * with apply.
 */
package at.grid.themisandroid.settings;

import android.content.Context;
import android.content.SharedPreferences;

import at.grid.themisandroid.controller.ProjectController;

import java.util.HashSet;
import java.util.Set;

public class LocalSettings
{
    // SETTINGS KEY CONSTANTS
    public static final int SORT_ALPHABETICAL = 0;
    public static final int SORT_LAST_CHANGE = 1;
    public static final String PREFS_NAME = "themis_prefs";
    public static final String PREF_CAMERA_STORAGE_LOCATION = "camera_storage_location";
    public static final String PREF_DEFAULT_CAMERA = "default_camera";
    public static final String PREF_FIRST_LAUNCH = "first_launch";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_LAST_FLASH = "last_flash";
    public static final String PREF_LAST_LICENSE_CHECK = "last_license_check";
    public static final String PREF_LAST_LICENSE_KEY = "last_license_key";
    public static final String PREF_LAST_LOCAL_PATH_PREFIX = "last_local_path_";
    public static final String PREF_LAST_PATH_EXPORT_EVENT = "last_path_export_event";
    public static final String PREF_LAST_PATH_SUFFIX = "_last_path";
    public static final String PREF_LAST_SYNC_SUFFIX = "_last_sync";
    public static final String PREF_LAST_PATH_IMPORT_EVENT = "last_path_import_event";
    public static final String PREF_LAST_PDF_EXPORT_PATH = "last_export_path";
    public static final String PREF_LAST_SERVER = "last_server";
    public static final String PREF_LAST_VOLUME = "last_volume";
    public static final String PREF_LAST_VOLUME_EXPORT_EVENT = "last_volume_export_event";
    public static final String PREF_LAST_VOLUME_IMPORT_EVENT = "last_volume_import_event";
    public static final String PREF_LAST_VOLUME_REPORT = "last_volume_report";
    public static final String PREF_OWNCLOUD_SERVERS = "owncloud_servers";
    public static final String PREF_OWNCLOUD_SERVER_PROTOCOL_SUFFIX = "_protocol";
    public static final String PREF_OWNCLOUD_SERVER_USER_SUFFIX = "_username";
    public static final String PREF_PROJECT_FOLDERS = "project_folders";
    public static final String PREF_SORT_PROJECTS = "sort_projects";
    public static final String PREF_URI_SD_CARD = "uri_sd_card_";
    public static final String PREF_USERNAMES = "usernames";
    public static final String PREF_VERSION_CODE = "version_code";
    public static final String DEFAULT_LANGUAGE = "Deutsch";
    private static LocalSettings INSTANCE = null;
    private SharedPreferences prefs = null;

    private LocalSettings(Context context)
    {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LocalSettings getInstance()
    {
        return getInstance(null);
    }

    /**
     * The first successful call creates the instance and later calls return it, ignoring their
     * context. With no context it falls back to the ProjectController activity, and returns null
     * if that is missing and no instance exists yet.
     */
    public static LocalSettings getInstance(Context context)
    {
        if(INSTANCE != null)
        {
            return INSTANCE;
        }
        if(context == null)
        {
            Context activity = ProjectController.getInstance().getActivity();
            if(activity == null)
            {
                return null;
            }
            context = activity;
        }
        INSTANCE = new LocalSettings(context);
        return INSTANCE;
    }

    public boolean getBoolPrefByKey(String key, boolean defaultValue)
    {
        return this.prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns -1 when the key is not set.
     */
    public int getIntPrefByKey(String key)
    {
        return getIntPrefByKey(key, -1);
    }

    public int getIntPrefByKey(String key, int defaultValue)
    {
        return this.prefs.getInt(key, defaultValue);
    }

    public long getLongPrefByKey(String key)
    {
        return this.prefs.getLong(key, -1);
    }

    public String getPrefLanguage()
    {
        return this.prefs.getString(PREF_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Returns an empty string when the key is not set.
     */
    public String getStringPrefByKey(String key)
    {
        return this.prefs.getString(key, "");
    }

    public String getStringPrefByKey(String key, String defaultValue)
    {
        return this.prefs.getString(key, defaultValue);
    }

    /**
     * Returns a new empty set when the key is not set.
     */
    public Set<String> getStringSetPrefByKey(String key)
    {
        return this.prefs.getStringSet(key, new HashSet<>());
    }

    /**
     * Returns true once for each rise of the version code compared with the stored one, and stores
     * the new code. Example: the stored value starts at 0, so the first call sees 0 < 127, saves
     * 127 and returns true; later calls see 127 and return false.
     */
    public boolean isAppUpdated()
    {
        int currentVersionCode = 127; // this is a manual process
        int savedVersionCode = getIntPrefByKey(PREF_VERSION_CODE, 0);

        if(savedVersionCode < currentVersionCode)
        {
            this.prefs.edit().putInt(PREF_VERSION_CODE, currentVersionCode).apply();
            return true;
        }

        return false;
    }

    public boolean isFirstLaunch()
    {
        // True until setPrefFirstLaunch stores false, because an unset key defaults to true.
        return getBoolPrefByKey(PREF_FIRST_LAUNCH, true);
    }

    public void setBoolPrefByKey(String key, boolean value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setIntPrefByKey(String key, int value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * The username is stored under a key built from the server value, e.g. server "srv1" stores
     * its user under "srv1_username".
     */
    public void setLastServerAndUsername(String lastServer, String lastUsername)
    {
        setStringPrefByKey(PREF_LAST_SERVER, lastServer);
        setStringPrefByKey(lastServer + PREF_OWNCLOUD_SERVER_USER_SUFFIX, lastUsername);
    }

    public void setLongPrefByKey(String key, long value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putLong(key, value);
        editor.apply();
    }

    public void setPrefFirstLaunch(boolean firstLaunch)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putBoolean(PREF_FIRST_LAUNCH, firstLaunch);
        editor.apply();
    }

    /**
     * Writes under the given key rather than PREF_LANGUAGE, so getPrefLanguage reads it only when
     * the caller passes that key.
     */
    public void setPrefLanguage(String key, String language)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putString(key, language);
        editor.apply();
    }

    public void setStringPrefByKey(String key, String value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The key is cleared and the change applied before the new set is written and applied again,
     * so the stored set is replaced in two steps.
     */
    public void setStringSetPrefByKey(String key, Set<String> value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putStringSet(key, null);
        editor.apply();
        editor.putStringSet(key, value);
        editor.apply();
    }
}
