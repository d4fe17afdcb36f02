/*
 * Drives the main screen's side drawer. It fills the menu with the project title, the current
 * event and the user name, loads the project logo into the header, and routes item taps to the
 * activity's screens, dialogs and exports. Setup is handed to ThreadUtils.runOnThread, while each
 * view change is posted with runOnMain. The menu and the user and event items are stored by init
 * and read later by the update methods. Every tap closes the drawer.
 */
package at.grid.themisandroid.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.UserUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.EventUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.fragments.ChooseEventFragment;

import java.io.File;

/**
 * Navigation drawer for {@link MainActivity}
 */
public class NavigationDrawer implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by init; until then it is null.
     */
    private Menu menu;
    private MainActivity activity;
    /**
     * These items are refreshed by updateUserTitle and updateEventItemTitle. Both stay null until
     * init finds them, and the updaters skip a null item.
     */
    private MenuItem userItem;
    private MenuItem eventItem;

    public NavigationDrawer(MainActivity activity) {
        this.activity = activity;
        // init is handed off instead of running inline. Until it has run, the item fields are null
        // and the update methods leave the titles untouched.
        ThreadUtils.runOnThread(this::init);
    }

    private void init() {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
        eventItem = menu.findItem(R.id.nav_event);
        // Runs after eventItem is assigned, so the null check in updateEventItemTitle passes here.
        updateEventItemTitle();

        // Set project title
        CmsProject project = ProjectController.getInstance().getCmsProject();
        // A null title leaves the menu item as laid out. An empty title shows the default
        // active-project string.
        String projectTitle = project.getTitle();
        updateProjectTitle(projectTitle, menu);

        // Set user title
        userItem = menu.findItem(R.id.nav_user);
        updateUserTitle();

        // Init logo
        ImageView logo = headerView.findViewById(R.id.header_image);
        // The logo comes from the first upload of the project's projectimage attribute. With no
        // file, the header image is hidden.
        File projectFile = ProjectController.getInstance().getCmsProject().getUploadAttribute("projectimage").getFirstUploadItemFile();
        if (projectFile != null) {
            ThreadUtils.runOnMain(() -> {
                // If the load fails, the image view is hidden. Returning false from both callbacks
                // lets Glide go on with its usual handling of the target.
                ImageUtils.loadImage(projectFile.getAbsolutePath(), logo, true, new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        logo.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                });
            });
        } else {
            ThreadUtils.runOnMain(() -> logo.setVisibility(View.GONE));
        }

        // Hide developer items
        ThreadUtils.runOnMain(() -> menu.setGroupVisible(R.id.dev_items, false));
    }

    /**
     * Shows the project's title, number, customer, info and location for editing. Saving writes
     * all five attributes back, saves the project and puts the new name into the drawer.
     */
    private void showProjectDialog(MainActivity activity) {
        CmsProject project = ProjectController.getInstance().getCmsProject();
        // Reads every field from the dialog at the moment it is saved. An empty project title
        // makes the drawer fall back to the default string.
        AlertDialog dialog = DialogUtils.createFromLayout(activity, R.layout.dialog_new_project, R.string.save, (DialogInterface di, int i) -> {
            AlertDialog dia = (AlertDialog) di;
            String projectName = ((EditText) dia.findViewById(R.id.project_title)).getText().toString();
            project.setAttributeValue("projecttitle", projectName);
            project.setAttributeValue("projectnumber", ((EditText) dia.findViewById(R.id.project_number)).getText().toString());
            project.setAttributeValue("customer", ((EditText) dia.findViewById(R.id.customer)).getText().toString());
            project.setAttributeValue("info", ((EditText) dia.findViewById(R.id.project_info)).getText().toString());
            project.setAttributeValue("projectlocation", ((EditText) dia.findViewById(R.id.project_location)).getText().toString());
            project.save();
            updateProjectTitle(projectName, menu);
        }, R.string.close, null, true);

        // An AlertDialog's content views can be found only after it is shown, so show comes before
        // the lookups. The folder and filename controls of the shared layout are then hidden and
        // the fields are filled.
        dialog.show();
        dialog.findViewById(R.id.title_project_folder).setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_project_folder).setVisibility(View.GONE);
        dialog.findViewById(R.id.project_filename).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.project_details_title);

        ((EditText) dialog.findViewById(R.id.project_title)).setText(project.getAttributeValue("projecttitle"));
        ((EditText) dialog.findViewById(R.id.project_number)).setText(project.getAttributeValue("projectnumber"));
        ((EditText) dialog.findViewById(R.id.customer)).setText(project.getAttributeValue("customer"));
        ((EditText) dialog.findViewById(R.id.project_info)).setText(project.getAttributeValue("info"));
        ((EditText) dialog.findViewById(R.id.project_location)).setText(project.getAttributeValue("projectlocation"));
    }

    /**
     * Posts the change to the main thread. A null title is ignored, and an empty one shows
     * R.string.active_project instead of a blank entry.
     */
    private void updateProjectTitle(String projectTitle, Menu menu) {
        if (projectTitle != null) {
            ThreadUtils.runOnMain(() -> {
                if (projectTitle.isEmpty()) {
                    menu.findItem(R.id.nav_active_project).setTitle(R.string.active_project);
                } else {
                    menu.findItem(R.id.nav_active_project).setTitle(projectTitle);
                }
            });
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            // The current-event entry only displays the event name, so tapping it just closes the
            // drawer.
            case R.id.nav_event:
                break;
            case R.id.nav_change_event:
                ChooseEventFragment.show(activity);
                break;
            case R.id.nav_close:
                activity.startOpenProjectActivity();
                break;
            case R.id.nav_about:
                DialogUtils.showAboutDialog(activity);
                break;
            case R.id.nav_licensing:
                DialogUtils.createLicenseDialog(activity);
                break;
            case R.id.nav_export_pdf: {
                activity.exportPdfReport();
            }
            break;
            // Sealing and the zip export run only while an event is selected. Otherwise the tap
            // just closes the drawer.
            case R.id.nav_sign_event: {
                if (SnackbarUtils.isEventSelected()) {
                    EventUtils.createSealEventDialog(activity);
                }
            }
            break;
            case R.id.nav_export_event_zip: {
                if (SnackbarUtils.isEventSelected()) {
                    activity.exportEventAsZip();
                }
            }
            break;
            case R.id.nav_export_all: {
                activity.exportAll();
            }
            break;
            case R.id.nav_version: {
                DialogUtils.createWhatsNewDialog(activity);
                break;
            }
            case R.id.nav_project_details: {
                showProjectDialog(activity);
                break;
            }
            case R.id.nav_change_user: {
                // The current name is kept so that it can be put back if the new user fails
                // authentication.
                String userBackup = ProjectController.getInstance().getUsername();
                UserUtils.chooseUsername(activity, () -> {
                    ProjectController.getInstance().setUsername(activity);

                    // On success, the drawer shows the new user. On failure, the backup name is
                    // stored again and applied to the activity before the title is refreshed, so
                    // the drawer shows the old user.
                    UserUtils.checkUserAuthentication(
                            activity,
                            this::updateUserTitle,
                            () -> {
                                // The name is restored first and then applied to the activity, the
                                // same order the success path uses after a new name is chosen.
                                ProjectController.getInstance().setUsername(userBackup);
                                ProjectController.getInstance().setUsername(activity);
                                updateUserTitle();
                            }
                    );
                }, true);
                break;
            }
            case R.id.nav_settings: {
                activity.showSettings();
                break;
            }
        }

        // Reached for every id, including ones no case matches. Returning true makes
        // NavigationView mark the tapped item as selected.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the project's current event through runOnThread and posts only the title change to the
     * main thread. With no project loaded nothing changes, and with no current event the title
     * reads no_event_selected.
     */
    public void updateEventItemTitle() {
        ThreadUtils.runOnThread(() -> {
            if (eventItem != null) {
                ThemisProject project = ThemisApplication.getInstance().getProject();
                if (project == null) {
                    return;
                }

                CmsEvent current = project.getCurrentEvent();
                ThreadUtils.runOnMain(() -> {
                    if (current != null) {
                        eventItem.setTitle(current.getTitle());
                    } else {
                        eventItem.setTitle(R.string.no_event_selected);
                    }
                });
            }
        });
    }

    /**
     * Any exception, such as from a null project or user, is logged instead of thrown, and the
     * previous title stays.
     */
    public void updateUserTitle() {
        ThreadUtils.runOnMain(() -> {
            try {
                String username = ThemisApplication.getInstance().getProject().getUser().getUsername();
                if (userItem != null) {
                    userItem.setTitle(username);
                }
            } catch (Exception e) {
                LogUtils.addToLog(getClass().getName(), "Could not update user title. Reason: " + e.getLocalizedMessage());
            }
        });
    }
}
