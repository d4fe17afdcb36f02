package at.grid.themisandroid.view.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.fragments.themis.CmsEInputScreen;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

/**
 * Editor of an event (appointment) in a full-screen dialog: the event's attributes as a form.
 * Saving makes the event the current one.
 */
public class AddEventFragment extends CmsEInputScreen<CmsEvent> implements FullScreenDialogContent {

    /**
     * @param eventId the event to edit, -1 for a new one
     */
    public static void show(FragmentActivity activity, long eventId) {
        Bundle args = new Bundle();
        args.putString("elementtype", "event");
        args.putLong("element_id", eventId);

        new MyFullScreenDialogFragment.Builder(activity)
                .setTitle(R.string.title_activity_select_event)
                .setConfirmButton(R.string.save)
                .setContent(AddEventFragment.class, args)
                .setShowActionBar(true)
                .build()
                .show(activity.getSupportFragmentManager(), "add_event_fragment");
    }

    @Override
    public void onDialogCreated(FullScreenDialogController dialogController) {
    }

    /**
     * An empty required field keeps the dialog open (the form shows why).
     */
    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController) {
        CmsEvent event = createCmsElement();
        if (event == null) {
            return true;
        }
        ThemisApplication.getInstance().getProject().setCurrentEvent(event);
        ProjectController.getInstance().setLastEventId(event.getId());
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateEventItemTitle();
        }
        dialogController.confirm(null);
        return true;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController) {
        return false;
    }
}
