package at.grid.themisandroid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.grid.themisandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "smartTHEMIS-v5.2-127";
  public static final boolean DEBUG_ENABLED = false;
  public static final String BUILD_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY).format(new Date(1612848606053L));
}
