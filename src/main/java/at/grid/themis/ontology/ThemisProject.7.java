package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * THEMIS project handling
 */
public final class ThemisProject extends CmsApplication {

  /**
   * The order of the entries must match the cases 0, 1 and 2 of the reminder switch in open().
   */
  public static Object[] OPTIONS_YES_NO_DONTSHOW;

  private long copiedLocationId;
  private long editLocGeometryId;
  private long mapRefToLocId;

  private Properties themisProperties;

  ThemisApplication application = ThemisApplication.getInstance();

  /**
   * true if the database was copied to a local folder
   */
  boolean databaseCopied = false;
  /**
   * project element
   */
  private CmsProject project = null;
  /**
   * project error, for reporting back that open() is not successful
   */
  private String projectError = null;
  /**
   * currently logged in user
   */
  private CmsUser currentUser = null;

  ArrayList<Long> elementIds = new ArrayList<>();
  /**
   * list of selected locations
   */
  private ArrayList<Long> selectedLocationIds = new ArrayList<>();

  /**
   * contains the current project folder location
   */
  private File projectFolder;

  /**
   * open a project
   *
   * @param file             project folder
   * @param currentDirectory base path used to locate the database of a connected Android device
   * @param projectProperties
   *                         new properties for project (e.g. created by cert/cer file), or null for no additional
   *                         properties are loaded
   * @param trigger
   *                         if true the project open actions are triggered
   * @param copyDbToLocalFolder
   *                         if true the database may be copied to a local folder
   * @param progressHandler  progress handler, or null
   */
  public void open(File file, String currentDirectory, Properties projectProperties, boolean trigger,
                   boolean copyDbToLocalFolder, ProgressHandler progressHandler) {
    File tempDatabaseFolder = null;
    // clear error message
    projectError = null;
    // While the action provider is inactive, every early return below reactivates it when trigger
    // is false. Any new return path has to do the same.
    if (!trigger) {
      application.getActionProvider().setActive(false);
    }
    Date timeStart = new Date();
    // time spent in dialogs, excluded from the timing log
    long timePause = 0;

    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Start of open project");
    //update progress dialog
    if (progressHandler != null){
        progressHandler.progress(application.getProject().getResourceText("ThemisProject.prepareProject.text", application.getLocale()), 2);
    }
    // Evaluated before the project folders are created below, so it reflects the folder as it was
    // passed in.
    boolean isNewProject = !isProjectFolder(file);

    currentUser = null;
    clearSelectedLocationIds();
    clearSelectedObservationIds();
    // -1 means no id is set.
    copiedLocationId = -1;
    editLocGeometryId = -1;
    mapRefToLocId = -1;

    // setup project folder
    projectFolder = file;

    if (!projectFolder.exists()) {
      getLogger().info("creating project folder '" + projectFolder.getAbsolutePath() + "' ...");
    }
    getFileAccess().mkdirs(projectFolder);
    getFileAccess().mkdirs(new File(projectFolder, "conf"));
    getFileAccess().mkdirs(new File(projectFolder, "db"));
    getFileAccess().mkdirs(new File(projectFolder, "data"));
    getFileAccess().mkdirs(new File(projectFolder, "temp"));

    // prepare properties used for db connection
    getLogger().info("creating properties ...");
    themisProperties = loadProperties();
    File originalDatabaseDirectory = getDatabaseFile();

    databaseCopied = false;
    // copy database to local folder, if available
    if (copyDbToLocalFolder && application.getSettings().getLocalCopyOfDatabase()) {
      tempDatabaseFolder = getDatabaseTempFile();
      // if database exists in local temp db folder,
      // then last exit did not work correctly
      File themisLock = new File(tempDatabaseFolder.getParentFile(), "themis.lock");
      // A temp database together with a lock file means the previous session did not exit cleanly.
      // Declining the dialog returns before anything is copied over it.
      if (tempDatabaseFolder.isFile() && themisLock.isFile()) {
        Properties props = loadProperties(themisLock);
        String user = props.getProperty("user", "(unbekannt)");
        String accessStart = props.getProperty("access.start", "(unbekannt)");
        String source = props.getProperty("source", "");
        // format details string
        projectError = getResourceText("project-error-existing-tempdb");
        if (!application.getDialog().showConfirmDialog(
                MessageFormat.format(projectError, user, accessStart, source),
                getResourceText("project-error-existing-tempdb-title"))) {
          if (!trigger) {
            application.getActionProvider().setActive(true);
          }
          return;
        }
      }
      // start copy
      getLogger().fine("Copying database to a local folder: '" + tempDatabaseFolder.getAbsolutePath() + "'");
      tempDatabaseFolder.getParentFile().mkdirs();

      // The copy is taken from the project's database before the Android redirect below, so when
      // databaseCopied is true the URI points at this copy.
      databaseCopied = getFileAccess().copy(originalDatabaseDirectory, tempDatabaseFolder);
    }

    // use the database of the Android app for connect mode, if a SmartTHEMIS license exists
    boolean isAndroidConnect = false;
    // Android connect mode needs both the db/themis.h2.db.android marker and a SmartTHEMIS
    // license. The database path is rebuilt under currentDirectory from the path getDatabaseFile()
    // returned.
    if (new File(getProjectFolder().getAbsolutePath() + "/db/themis.h2.db.android").isFile() && ThemisLicense.isSmartTHEMIS(application)) {
      // Android Mode
      String liveDbFile = originalDatabaseDirectory.getAbsolutePath();
      // Live-Database in the Themis for Android Folder
      originalDatabaseDirectory = new File(currentDirectory + "/Android/data/at.grid.themisandroid/files/projects/" + liveDbFile);
      isAndroidConnect = true;
    }

    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished variable init and project folder creation");

    // Check if database is in use, if so warn user
    File fTL = new File(originalDatabaseDirectory.getParentFile(), "themis.lock");
    // With a SmartTHEMIS license an existing lock file does not stop the open and no dialog is
    // shown.
    if (!ThemisLicense.isSmartTHEMIS(application) && fTL.exists()) {
      Properties props = loadProperties(fTL);
      String user = props.getProperty("user", "(unbekannt)");
      String accessStart = props.getProperty("access.start", "(unbekannt)");
      String computer = props.getProperty("computer", "");
      if (!"".equals(computer)) computer += "/";
      projectError = getResourceText("project-error-other-user");
      if (!application.getDialog().showConfirmDialog(
              MessageFormat.format(projectError, user, accessStart, computer),
              getResourceText("project-in-use"))) {
        if (!trigger) {
          application.getActionProvider().setActive(true);
        }
        return;
      }
    }

    // write lock file, in Android connect mode move it into the project's db folder
    try {
      // Errors while creating, writing or moving the lock are ignored, so a lock that cannot be
      // written never blocks opening. In Android connect mode the lock ends up in the project's
      // own db folder.
      fTL.createNewFile();
      writeLockFile(fTL);
      if (isAndroidConnect) {
        getFileAccess().move(fTL, new File(getProjectFolder().getAbsolutePath() + "/db/themis.lock"));
      }
    } catch (Exception e) { /* ignore */ }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished themis.lock creation for locking access");

    // add properties with fixed values
    themisProperties.setProperty("cms.upload.1.location",
            new File(projectFolder, "data").getAbsolutePath());

    // Backslashes become forward slashes for the JDBC URL, and "themis" is the database base name.
    // For example, folder C:\p\db gives jdbc:h2:C:/p/db/themis;MV_STORE=FALSE;MVCC=FALSE.
    if (databaseCopied) {
      // use copied database folder
      themisProperties.setProperty("db.uri", "jdbc:h2:"
              + tempDatabaseFolder.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/"
              + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
    } else {
      // use original database folder
      themisProperties.setProperty("db.uri", "jdbc:h2:" + originalDatabaseDirectory.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/"
              + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
    }
    // clear memory structure
    getElementtypesRoot();
    getKeytables().clear();

    boolean initSuccess = false;
    // set if the first connection attempt failed; the database password is updated after opening
    boolean connectAuthorizationUpdate = false;

    // When the database file does not exist, a single attempt with the prepared properties creates
    // an empty database, with no password fallbacks.
    if (originalDatabaseDirectory.isFile()) {
      try {
        // first attempt with the prepared properties
        initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
      } catch ( SQLException e) {
        initSuccess = false;
      }
      if (!initSuccess) {
        // second attempt: previous password
        themisProperties.setProperty("db.password", "<old-db-password>");
        try {
          initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
        } catch ( SQLException e) {
          // do nothing
        }
        if (!initSuccess) {
          // third attempt: no password
          themisProperties.remove("db.password");
          try {
            initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
          } catch ( SQLException e) {
            // do nothing
          }
        }
        // Set whenever the first attempt failed, even if a fallback fails too. If all attempts
        // fail, the method returns below before the password update runs, so the update only
        // follows a successful fallback connection.
        connectAuthorizationUpdate = true;
      }
    } else {
      try {
        // first try to open empty database
        initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
      } catch ( SQLException e) {
        // do nothing
      }
    }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished db initialisation");

    if (!initSuccess) {
      // The lock written earlier is removed, so a failed open does not leave the project marked as
      // in use.
      tryDeleteThemisLog(fTL);
      projectError = getResourceText("project.error-general");
      application.getDialog().showErrorDialog(projectError);
      if (!trigger) {
        application.getActionProvider().setActive(true);
      }
      return;
    }

    // open project
    try {
      if (isOpen()) {
        // remove the connection uri, since it is no longer
        // needed and shouldn't be visible somewhere for others to see
        getDatastorage().removeConfig("db.uri");
        if (connectAuthorizationUpdate) {
          // Runs only after the database opened with the previous password or with none, and sets
          // the password to the current one so the first attempt succeeds next time.
          getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '<db-password>'", true);
        }

        if (progressHandler != null){
            progressHandler.progress(getResourceText("ThemisProject.open.loadElement", application.getLocale()), 8);
        }
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Begin load project element");

        // load or create project element
        CmsBasicSearch search = new CmsBasicSearch(this, getUser(), "project");
        search.setSort("e.idelement");
        DataRecord rec = search.search().firstRow();
        if (rec != null) {
          // load project element (ignore rights for now)
          getLogger().info("loading project element ...");
          project = (CmsProject) loadElement(rec.getLong("meta_id"), getUser());
          // ensure project id
          if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
          }
        } else {
          // create project element (ignore rights for now)
          getLogger().info("creating project element ...");
          // Title, location, client, number and info come from the project properties, with "(kein
          // Titel)" as the only non-empty default.
          project = (CmsProject) createElement("project");
          project.getLongAttribute("projectid").setValue(new Date().getTime());
          project.setAttributeValue("projecttitle",
                  getProjectProperty("project.title", "(kein Titel)"));
          project.setAttributeValue("projectlocation",
                  getProjectProperty("project.location", ""));
          project.setAttributeValue("customer",
                  getProjectProperty("project.client", ""));
          project.setAttributeValue("projectnumber",
                  getProjectProperty("project.number", ""));
          project.setAttributeValue("info",
                  getProjectProperty("project.info", ""));
          project.save();
        }

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished load project element");

      // check license
        if (isNewProject) {
           // A new project is stamped with the license level the application has now.
           setLicenseLevel(ThemisLicense.getLicenseLevel(application)) ;
        }

        application.getLicense().clearProjectLicenseLevel(trigger);
        int projectLicenseLevel = getLicenseLevel();

        // Skipped when the application's license level is 0. The database stays open and the
        // project license level is set to 0.
        if (projectLicenseLevel > ThemisLicense.getLicenseLevel(application) && ThemisLicense
                .getLicenseLevel(application) != 0) {
          // show error
          application.getDialog().showErrorDialog("license.insufficient-for-project");
          // keep database open
          application.getLicense().setProjectLicenseLevel(0, trigger);
          // add log entry
          createActionLog("project_open", 0, "failed, insufficient license");
        }

        // reduce current license, if projectLicenseLevel is lower
        if (projectLicenseLevel < ThemisLicense.getLicenseLevel(application)) {
          application.getLicense().setProjectLicenseLevel(projectLicenseLevel, trigger);

          Date l = new Date();
          application.getDialog().showInfoDialog("license.reduced-for-project");
          // Time in the info dialog is excluded from the timing logs.
          timePause += (new Date().getTime() - l.getTime());
          // add log entry
          createActionLog("license_reduced", 0, "");
        }

        // store application version in project properties
        int appversion = getDatastorage().getDatabaseApplicationVersion(getProjectCode());
        int dbversion = getDatastorage().getDatabaseVersion();
        // A project whose stored application or database version is above these limits is closed.
        // This check must stay before project.version is written below, so a newer project is not
        // stamped with this software's version.
        if (appversion > 52 || dbversion > 21) {
          application.getDialog().showInfoDialog("project.error-version");
          close();
          projectError = getResourceText("project.error-version");
          if (!trigger) {
            application.getActionProvider().setActive(true);
          }
          return;
        }
        setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Begin init themis attributes");
        // initialise themis attributes
        application.getSettings().initialiseAttributes(application);
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished init themis attributes");

        // apply local project settings or preset global program settings for new projects
        if (isNewProject) {
         application.getSettings().presetProgramSettings();
        } else {
          application.getSettings().applyProjectSettings();
        }
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished apply settings");

        // add log entry
        createActionLog(isNewProject ? "project_create" : "project_open", 0, "");

        if (trigger) {
          getLogger().info("triggering opened project ...");
          application.getActionProvider().invokeAction(
                  ThemisAction.PROJECT_OPENED.from(this, "project loaded"));
        }

      } else {
        // abort
        tryDeleteThemisLog(fTL);
        // add log entry
        createActionLog("project_open", 0, "failed");
        projectError = getResourceText("project.error-general");
        if (!trigger) {
          application.getActionProvider().setActive(true);
        }
        return;
      }
    } catch (Exception e) {
      application.getDialog().showErrorDialog(
              getResourceText("ThemisProject.errorInitialisingProject.text", application.getLocale()),
              e);
      // The connection opened above is closed whenever loading the project fails with an
      // exception.
      close();
      if (!trigger) {
        application.getActionProvider().setActive(true);
      }
      return;
    }

    // transfer additional properties from database to themis properties
    getLogger().info("updating database properties ...");
    Properties dbProps = getDatastorage().getConfig();
    // Stored database config overwrites the file-based properties, and transient projectProperties
    // then overwrite both.
    for (String property : dbProps.stringPropertyNames()) {
      themisProperties.setProperty(property, dbProps.getProperty(property));
    }

    // overwrite with transient properties
    if (projectProperties != null) {
      setProjectProperties(projectProperties);
    }

    // make sure that title is not null
    if (getProjectProperty("project.title") == null) {
      setProjectProperty("project.title", getResourceText("ThemisProject.Project.text", application.getLocale()));
    }

    getLogger().info("clearing filter ...");
    application.getFilter().clearAll();
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished clear filter");

    // /////////////// backup ///////////////////
    if (application.getSettings().getDoMonthlyDatabaseBackup() && !isNewProject) {
        if (progressHandler != null){
            progressHandler.progress(getResourceText("ThemisProject.open.createDump", application.getLocale()), 9);
        }
      // determine backup file name
      File dump = null;
      if (databaseCopied) {
        // When the database was copied, dumps are kept beside the local copy.
        dump = new File(tempDatabaseFolder.getParentFile(), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      } else {
        dump = new File(new File(projectFolder, "db"), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      }
      // determine zip file name
      File zipdump = new File(dump.getParentFile(), Util.getFileNameWithoutExtension(dump) + ".zip");
      File compareDump = new File(dump.getParentFile(), Util.getFileNameWithoutExtension(dump) + "_zip.zip");
      getLogger().fine("Checking database backup '" + zipdump.getAbsolutePath() + "' ...");

      // check if backup files exist in the backup folder and next to the database
      File checkDump = new File(originalDatabaseDirectory.getParentFile(), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      File checkZip = new File(checkDump.getParentFile(), Util.getFileNameWithoutExtension(checkDump) + ".zip");
      // The dump name carries the year and month, so at most one backup is made per month. A zip
      // in either the dump folder or next to the database skips it.
      if (zipdump.exists() || checkZip.exists()) {
        // backup exists...
        getLogger().fine("Backup exists, skipping database dump");
      } else {
        // create backup
        getLogger().fine("Creating database dump '" + dump.getAbsolutePath() + "'");
        // the dump is created next to the database
        File createdDump = getDatastorage().createSqlDump(checkDump, getFileAccess());
        getLogger().fine("Backup done");

        boolean dumpexists = createdDump.exists();
        long dumplength = createdDump.length();

        // Cleanup only runs after a non-empty dump, so a failed dump never removes older backups.
        if (dumpexists && dumplength > 0) {
          // check for Android mode
          if (isAndroidConnect) {
            // move the backup from the database folder to the project folder
            getFileAccess().move(createdDump, dump);
          }
          // delete trace files and all but the newest dumps
          String createdBackupFile = dump.getName();
          List<String> dumps = new ArrayList<>();
          for (File allDumps : dump.getParentFile().listFiles()) {
            if (allDumps.getName().startsWith("trace_")) {
              getFileAccess().delete(allDumps);
            }
            if (allDumps.getName().startsWith("dump_")) {
              // collect dumps for cleanup
              dumps.add(allDumps.getName());
            }
          }
          Collections.sort(dumps);
          // Dump names are sorted by file name, and every name except the last three in that order
          // is deleted, except the dump just created. With 5 dumps, indices 0 and 1 are removed.
          // With 3 or fewer, size() - 3 is zero or negative and nothing is deleted.
          for (int i = 0; i < dumps.size() - 3; i++) {
            String backupFile = dumps.get(i);
            if (!backupFile.equals(createdBackupFile)) {
              getFileAccess().delete(new File(dump.getParentFile(), backupFile));
            }
          }
        }
      }
    } else {
      // new project, no backup required
      getLogger().fine("New project, no database dump required");
    }
      getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished db dump");

    // check duedate notification
    if (trigger && application.getSettings().getNotificationDueTasks()) {
      if (progressHandler != null){
          progressHandler.progress(getResourceText("ThemisProject.open.checkNotification", application.getLocale()), 10);
      }
      getLogger().info("checking dates for reminders ...");

      ThemisFilter filter = new ThemisFilter(application);
      filter.setTriggerEnabled(false);
      String[] reminder = application.getAppointmentInfo();
      // Both reminder entries are parsed with Integer.parseInt, so a non-numeric entry throws
      // NumberFormatException out of open().
      Date when = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(reminder[1]), Integer.parseInt(reminder[0]));
      filter.setDuedate(when, this);
      filter.setStatus(3, this);
      List<?> records = filter.getFilteredObservations();
      getLogger().info("found " + records.size() + " records for reminder ...");

      if (!records.isEmpty()) {
        getLogger().info("showing reminder dialog ...");
        // show reminder dialog
        Date dl = new Date();
        // The result is used as an index into OPTIONS_YES_NO_DONTSHOW. Any value other than 0, 1
        // or 2 leaves filter and settings unchanged.
        int opt = application.getDialog().showInfoOptionDialog(
                ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"),
                OPTIONS_YES_NO_DONTSHOW);
        timePause += (new Date().getTime() - dl.getTime());

        switch (opt) {
        // option first: show records
        case 0:
          getLogger().info("Applying filter ...");
          // apply filter
          application.getFilter().setTriggerEnabled(false);
          application.getFilter().setDuedate(when, this);
          application.getFilter().setStatus(3, this);
          application.getFilter().setTriggerEnabled(true);
          break;
        // option second: no reminder
        case 1:
          break;
        // option third: don't show reminders any more
        case 2:
          application.getSettings().setNotificationDueTasks(false);
          break;
        }
      }
      getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished checking duedate");
    }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished open project");
    if (progressHandler != null){
        progressHandler.progress(getResourceText("ThemisProject.open.done", application.getLocale()), 11);
    }
  }


  /**
   * open a project
   *
   * @param file
   *            project folder
   */
  public void open(File file, Properties projectProperties, boolean trigger) {
    // Uses no Android base path, never copies the database locally, and reports no progress.
    open(file, null, projectProperties, trigger, false, null);
  }


  @Override
  public void postCreateTables() {
    // Each table is created only when it is missing, so repeated calls do not fail on existing
    // tables.
    if (!getDatastorage().hasTable("tdtaDrawing")) {
      String bt = getDatastorage().getFieldType(13, 0);
      String st = getDatastorage().getFieldType(7, 0);
      getDatastorage().executeUpdate(
              "CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry "
              + bt + ", geometrytype " + st + ", color " + st + ", linewidth " + st
              + ", PRIMARY KEY (idfileupload,idgeometry));", true);
    }
    // used to connect several elements to one event
    if (!getDatastorage().hasTable("trelEventElement")) {
      // Rows disappear together with the referenced event or element through the cascading foreign
      // keys.
      getDatastorage().executeUpdate(
              "CREATE TABLE trelEventElement (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade, idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade, PRIMARY KEY (idevent,idelement));"
              , true);
    }
  }


  /**
   * remove location id
   *
   * @param locationId
   */
  public void removeSelectedLocationId(long locationId) {
    // The long argument is boxed to Long, so this calls remove(Object) and removes the matching id
    // by value, not by index.
    selectedLocationIds.remove(locationId);
    // reset observation ids
    clearSelectedObservationIds();
  }

  /**
   * rename the Android replacement database file back to the live database file name
   *
   * @param file project folder
   */
  public void renameAndroidReplacementFile(File file){
    File liveDatabaseFileV2 = new File(file, "db/themis.h2.db");
    File liveDbFileV2Debug = new File(file, "db/themis.h2.db.android");
    // The .android file is what enables Android connect mode in open(). After the rename, that
    // mode no longer applies to this folder. The boolean result of renameTo is not checked.
    liveDbFileV2Debug.renameTo(liveDatabaseFileV2);
  }

  public void saveElementsAsZip(ArrayList<Long> selectedIds, CmsElement exportElement,
                                FileOutputStream fos, boolean dynamicZipSize, boolean loadObservations,
                                boolean loadDocuments, boolean loadImages, boolean loadMaterials,
                                ProgressHandler progressHandler) {
    saveElementsAsZip(selectedIds, exportElement, fos, false, dynamicZipSize, loadObservations, loadDocuments, loadImages, loadMaterials, progressHandler);
  }

}
