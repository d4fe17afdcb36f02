/*
 * Starts system screens and other apps from an Activity: folder pickers, app settings, an app
 * restart, document viewers and email drafts. Folder and settings requests use
 * startActivityForResult with request codes from Constants, so their results return to the calling
 * Activity. sendErrorEmail merges the app's log files into one file and shares it as a file URI.
 * Both it and viewDocument call disableStrictMode first, so that such URIs can leave the app on
 * Android 7 and later.
 */
package at.grid.themisandroid.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;

import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.SplashActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLConnection;

    public class IntentUtils {

        /**
         * Returns true when the document-tree picker ran (Android 5 and later) and false when the
         * older content picker ran instead.
         */
        public static boolean chooseFolder(Activity view) {
            return requestChooseFolder(view, Constants.REQUEST_CHOOSE_FOLDER, Intent.CATEGORY_DEFAULT);
        }

        public static void disableStrictMode() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch(Exception e) {
                    LogUtils.addToLog(IntentUtils.class.getName(), null, e);
                }
            }
        }

        /**
         * Only an intent naming an explicit component whose package contains this app's
         * package_string can return true. Implicit intents and null arguments give false.
         */
        public static boolean intentInsideApp(Activity activity, Intent intent) {
            if (activity != null && intent != null) {
                ComponentName cn = intent.getComponent();

                if (cn != null) {
                    String packageName = cn.getPackageName();

                    return packageName != null && packageName.contains(activity.getString(R.string.package_string));
                }
            }

            return false;
        }

        /**
         * The document-tree action yields a tree URI. Before Android 5.0, the fallback instead
         * asks ACTION_GET_CONTENT for a directory MIME type and ignores argCategories.
         */
        private static boolean requestChooseFolder(Activity activity, int requestCode, String ... argCategories) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                for (String category : argCategories) {
                    intent.addCategory(category);
                }

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivityForResult(intent, requestCode);

                return true;
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                activity.startActivityForResult(intent, requestCode);

                return false;
            }
        }

        /**
         * Opens the same picker as chooseFolder, but its result arrives under
         * REQUEST_FOLDER_PERMISSION. No extra categories are passed, so only CATEGORY_DEFAULT is
         * set.
         */
        public static boolean requestPermission(Activity activity) {
            return requestChooseFolder(activity, Constants.REQUEST_FOLDER_PERMISSION);
        }

        /**
         * Starts the splash screen, then finishes this activity and those below it with the same
         * affinity, so the app starts again from its entry screen.
         */
        public static void restartApplication(Activity activity) {
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.finishAffinity();
        }

        /**
         * Builds the report from errorMessage, then each log file as a banner with its name,
         * followed by its lines. subject is a string resource id.
         */
        public static void sendErrorEmail(Activity activity, String errorMessage, int subject) {
            StringBuilder errorLog = new StringBuilder(errorMessage);
            errorLog.append("\n\nLOG FILES\n\n");
            File logFile = null;

            try {
                File logDirectory = activity.getExternalFilesDir("logs");
                // getExternalFilesDir or listFiles can return null. The exception that follows is
                // caught below and logged, and no email is sent.
                File[] files = logDirectory.listFiles();

                for(File file : files) {
                    errorLog.append("===========================\n");
                    errorLog.append(file.getName() + "\n");
                    errorLog.append("===========================\n");

                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            errorLog.append(line);
                            errorLog.append('\n');
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException closeException) {
                                closeException.printStackTrace();
                            }
                        }
                    }
                    errorLog.append("\n");
                    // The file is deleted even if reading it failed partway, so its contents
                    // survive only in the merged file.
                    file.delete();
                }
                // The merged file is written to the same directory, so a later call will fold it
                // into the next report and delete it as well.
                logFile = new File(logDirectory, "merged_" + System.currentTimeMillis() + ".txt");
                FileUtils.writeToFile(new ByteArrayInputStream(errorLog.toString().getBytes()), new FileOutputStream(logFile));
                LogUtils.clearLog();
            } catch(Exception e) {
                LogUtils.addToLog(IntentUtils.class.getName(), null, e);
                return;
            }
            LogUtils.addToLog(IntentUtils.class.getName(), "Successfully created log string.", null);

            final Uri uri = Uri.fromFile(logFile);
            ThreadUtils.runOnMain(() -> {
                disableStrictMode();
                ShareCompat.IntentBuilder.from(activity)
                        .setType("message/rfc822")
                        .addEmailTo(activity.getString(R.string.error_mail))
                        .setSubject(activity.getString(subject))
                        .setText("\n\n" + activity.getString(R.string.log_email_body) + "\n\n" + LogUtils.getDeviceInfo(activity))
                        .setStream(uri)
                        .setChooserTitle(activity.getString(R.string.email_chooser_title))
                        .startChooser();
            });
        }

        /**
         * Opens this app's page in the system settings under REQUEST_ADD_PERMISSION. A null
         * activity does nothing.
         */
        public static void startInstalledAppDetailsActivity(final Activity context) {
            if (context == null) {
                return;
            }

            final Intent intent = new Intent();

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));

            context.startActivityForResult(intent, Constants.REQUEST_ADD_PERMISSION);
        }

        /**
         * Drafts an email with one labelled line per field, with the values inserted as given. A
         * null argument appears as the text "null".
         */
        public static void startRequestDemoLicenseIntent(Activity activity, String name, String company, String email, String phone, String message) {
            ShareCompat.IntentBuilder.from(activity)
                    .setType("message/rfc822")
                    .addEmailTo(activity.getString(R.string.info_mail))
                    .setSubject(activity.getString(R.string.request_demo_license_title))
                    .setText(
                            activity.getString(R.string.name) + ": " + name + "\n" +
                            activity.getString(R.string.company) + ": " + company + "\n" +
                            activity.getString(R.string.email) + ": " + email + "\n" +
                            activity.getString(R.string.phone) + ": " + phone + "\n" +
                            activity.getString(R.string.comment) + ": " + message
                    )
                    .setChooserTitle(activity.getString(R.string.email_chooser_title))
                    .startChooser();
        }

        public static void viewDocument(Activity activity, Uri uri, String mimeType) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            final Intent chooserIntent = Intent.createChooser(intent, activity.getString(R.string.open_with));

            disableStrictMode();

            // If no app can open this URI and MIME type, a snackbar is shown instead of crashing.
            try {
                activity.startActivity(chooserIntent);
            } catch (final ActivityNotFoundException e) {
                SnackbarUtils.show(activity, R.string.no_app_installed, SnackbarUtils.LENGTH_EXTRA_LONG);
            }
        }

        public static void viewDocument(final UriRequestActivity context, String path) {
            final File file = new File(path);
            // Holds a MIME type guessed from the file name's extension. It is null for unknown
            // extensions, which leaves the intent without a type.
            final String extension = URLConnection.guessContentTypeFromName(path);
            viewDocument(context, Uri.fromFile(file), extension);
        }
    }
