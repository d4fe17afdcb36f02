/*
 * Lets the user pick, unlock or create an event inside a DialogFragment, listing the project's
 * event search result as DataRecords on a single-page CmsRecyclerViewScreen. A tap loads the full
 * CmsEvent on a worker thread; if it is neither locked nor signed, the event becomes the project's
 * current event and the dialog is discarded. A long tap opens AddEventFragment to edit the event,
 * and the New button opens it for a new one. Locked events are unlocked and saved only after a
 * yes/no prompt. DialogFragment hands over the dialog controller through onDialogCreated before
 * this fragment's view is built, so the click handlers can use it.
 */
package at.grid.themisandroid.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.CustomViewPager;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.ObservableEmitter;

public class ChooseEventFragment  extends Fragment implements FullScreenDialogContent {

    /**
     * Kept in a field because the long-click handler reads the displayed records back through
     * getData().
     */
    CmsRecyclerViewScreen<DataRecord> listEventsScreen;
    /**
     * Set by onDialogCreated. confirm closes the dialog after AddEventFragment is opened; discard
     * closes it after a selection or a skip and runs the discard listener given in show().
     */
    FullScreenDialogController controller;


    /**
     * Opens AddEventFragment for the given id and then confirms the dialog. No confirm listener is
     * set in show(), so confirming only dismisses the chooser and skips the discard listener.
     */
    public void onAddEvent(long id) {
        AddEventFragment.show(getActivity(), id);
        controller.confirm(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_event, container, false);
        List<Fragment> screens =  new ArrayList<>();

        // Synchronized because onItemClick reads it from a worker thread started by
        // ThreadUtils.runOnThread.
        List<DataRecord> events = Collections.synchronizedList(new ArrayList<DataRecord>());

        // onLoadData supplies the project's event search result as the screen's data. The click
        // callbacks receive an index into the shown records.
        listEventsScreen = CmsRecyclerViewScreen.<DataRecord>create(getActivity(), events, getListEventsWrapper(), new CmsRecyclerViewScreenListener<DataRecord>() {

            @Override
            public List<DataRecord> onLoadData() {
                return ThemisApplication.getInstance().getProject().getEventSearchResult().getResult();
            }

            @Override
            public boolean onItemLongClick(int index) {
                DataRecord record = listEventsScreen.getData().get(index);
                // Any idsignature other than the -1 default counts as signed and blocks editing. A
                // locked record must be unlocked first. Any other record opens straight into
                // AddEventFragment with its meta_id.
                if(record.getLong("idsignature", -1L) != -1)
                    SnackbarUtils.show(getActivity(), R.string.event_is_signed, SnackbarUtils.LENGTH_EXTRA_LONG);
                else if(record.getBoolean("locked")){
                    // On confirm, the element is reloaded by meta_id off the main thread, its
                    // locked attribute is cleared and saved, and only then does onNext open
                    // AddEventFragment with the saved element's id.
                    YesNoDialog.show(getActivity(), getString(R.string.unlock_event), getString(R.string.unlock_event_edit), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProjectController.getInstance().showLoadingDialog(R.string.unlocking);
                            ThreadUtils.createObservable(new ObservableCaller<CmsElement>() {
                                @Override
                                public void onNext(CmsElement obj) {
                                    ProjectController.getInstance().hideLoadingDialog();
                                    onAddEvent(obj.getId());
                                }

                                @Override
                                public void runAsync(ObservableEmitter<CmsElement> emitter) {
                                    CmsEvent e = (CmsEvent) CmsUtils.loadElement(record.getLong("meta_id"));
                                    // If the element cannot be loaded, nothing is emitted, so
                                    // onNext and onAddEvent never run and only the loading dialog
                                    // is closed.
                                    if(e == null) {
                                        ProjectController.getInstance().hideLoadingDialog();
                                        return;
                                    }
                                    e.getBooleanAttribute("locked").setValue(false);
                                    e.save();
                                    emitter.onNext(e);
                                }
                            });
                        }
                    });
                }else
                    onAddEvent(record.getLong("meta_id"));
                return true;
            }
            @Override
            public void onItemClick(int index) {
                // Shown before the worker thread starts; every branch below hides it again.
                ProjectController.getInstance().showLoadingDialog(R.string.loading_event);
                ThreadUtils.runOnThread(()-> {
                    ThemisProject p = ThemisApplication.getInstance().getProject();
                    // An index outside 0..size-1 only hides the loading dialog and selects
                    // nothing.
                    if(index>=0 && index<events.size()) {
                        final long eventId = events.get(index).getLong("meta_id");
                        final CmsEvent event = (CmsEvent) CmsUtils.loadElement(eventId);

                        if(event == null) {
                            SnackbarUtils.show(view.findViewById(R.id.main_content), getString(R.string.failed_loading_element, eventId), SnackbarUtils.LENGTH_EXTRA_LONG);
                            ProjectController.getInstance().hideLoadingDialog();
                            return;
                        } else if(!event.isLocked() && !event.isSigned()) {

                            // Re-selecting the current event skips setCurrentEvent and
                            // setLastEventId. For example, with current id 7 and a tapped id of 7,
                            // forceReload is false, but the title update and discard still run.
                            boolean forceReload = p.getCurrentEventId() != event.getId();

                            if(forceReload) {
                                p.setCurrentEvent(event);
                                ProjectController.getInstance().setLastEventId(event.getId());
                            }

                            ProjectController.getInstance().hideLoadingDialog();
                            // A failure while updating the MainActivity title is logged and does
                            // not stop the dialog from being discarded.
                            try {
                                FragmentActivity a = getActivity();
                                if(a instanceof MainActivity)
                                    ((MainActivity) a).updateEventItemTitle();
                            } catch(Exception ex) {
                                LogUtils.addToLog(this.getClass().getName(), null, ex);
                            }
                            controller.discard();
                        }
                        else if(event.isSigned()) {
                            ProjectController.getInstance().hideLoadingDialog();
                            SnackbarUtils.show(view.findViewById(R.id.main_content), getString(R.string.event_is_signed), SnackbarUtils.LENGTH_EXTRA_LONG);
                        }
                        else {
                            ProjectController.getInstance().hideLoadingDialog();

                            // The prompt is posted to the main thread because this code runs on
                            // the worker thread. Confirming unlocks, saves and selects the event,
                            // always setting it as current.
                            ThreadUtils.runOnMain(()-> YesNoDialog.show(getActivity(), getString(R.string.unlock_event), getString(R.string.unlock_event_select), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ProjectController.getInstance().showLoadingDialog(R.string.unlocking);
                                    ThreadUtils.createObservable(new ObservableCaller<Void>() {
                                        @Override
                                        public void runAsync(ObservableEmitter<Void> emitter) {
                                            // Unlike the long-click path, this reuses the event
                                            // object already loaded instead of loading it again.
                                            event.getBooleanAttribute("locked").setValue(false);
                                            event.save();
                                            ThemisApplication.getInstance().getProject().setCurrentEvent(event);
                                            ProjectController.getInstance().setLastEventId(event.getId());
                                            // The cast fails if the host is not MainActivity; the
                                            // exception is logged and the dialog is still
                                            // discarded.
                                            try {
                                                ((MainActivity) getActivity()).updateEventItemTitle();
                                            } catch(Exception e) {
                                                LogUtils.addToLog(this.getClass().getName(), null, e);
                                            }
                                            ProjectController.getInstance().hideLoadingDialog();
                                            controller.discard();
                                        }
                                    });
                                }
                            }));
                        }
                    } else
                        ProjectController.getInstance().hideLoadingDialog();
                });
            }
        }, false, null);

        listEventsScreen.updateEmptyItem(R.drawable.ic_event_black_24dp, R.string.nothing_to_show);
        screens.add(listEventsScreen);

        CustomViewPager viewPager = (CustomViewPager) view.findViewById(R.id.pager);
        // There is only one page, so swiping is disabled and the offscreen limit works out to 0
        // (size 1 minus 1).
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(screens.size()-1);
        // The adapter serves the prebuilt screens list through the child fragment manager, so the
        // pages are nested in this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return screens.size();
            }

            @Override
            public Fragment getItem(int position) {
                return screens.get(position);
            }
        });


        ((Button) view.findViewById(R.id.skip_button)).setOnClickListener( v-> {
            // Skip closes the dialog without choosing an event; the discard listener set in show()
            // still runs.
            controller.discard();
        });

        ((Button) view.findViewById(R.id.new_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The New button passes -1, whereas list entries pass their meta_id.
                onAddEvent(-1);
            }
        });
        return view;
    }

    /**
     * Builds a non-full-screen DialogFragment, so it appears as an ordinary dialog and is closed
     * by the standard dialog dismissal. The args bundle is empty. SnackbarUtils::isEventSelected
     * runs on every discard, whether it comes from skip, back or a selection.
     */
    public static void show(AppCompatActivity activity) {
        Bundle args = new Bundle();
        DialogFragment newFragment = new DialogFragment.Builder(activity)
                .setTitle(R.string.title_activity_select_event)
                .setOnDiscardListener(SnackbarUtils::isEventSelected)
                .setContent(ChooseEventFragment.class, args)
                .setTransparentToolbar(false)
                .setFullScreen(false)
                .setShowActionBar(false)
                .build();
        newFragment.show(activity.getSupportFragmentManager(), "FULLSCREEN_CHOOSE_EVENT");
    }

    /**
     * The icon follows the same precedence as the long-click handler (signed, then locked, then
     * free). The second line combines place and time.
     */
    private TwoLineIconItemWrapper<DataRecord> getListEventsWrapper() {
        return new TwoLineIconItemWrapper<DataRecord>(DataRecord.class) {
            @Override
            protected int getIcon(DataRecord object, int index) {
                if(object.getLong("idsignature", -1L) != -1)
                    return R.drawable.ic_block_black_24dp;
                else if(object.getBoolean("locked"))
                    return R.drawable.ic_lock_outline_black_24px;
                else
                    return R.drawable.ic_calendar_clock;
            }

            @Override
            public String getSecondLine(DataRecord object, int index) {
                // For example, place "Hall 2" with an empty time gives "Hall 2, " followed by the
                // no_time text. A null place with time "09:00" gives the no_place text followed by
                // ", 09:00".
                String time = object.getString("time");
                String place = object.getString("place");
                StringBuilder res = new StringBuilder();
                res.append(place == null || place.equals("") ? getString(R.string.no_place) : place );
                res.append(", ");
                if(time == null || time.equals(""))
                    res.append(getString(R.string.no_time));
                else
                    res.append(time);
                return res.toString();
            }
        };
    }


    ////////////////////////////////////////////
    //Boilerplate methods
    ////////////////////////////////////////////

    @Override
    public void onDialogCreated(FullScreenDialogController dialogController) {
        // Called from DialogFragment.onViewCreated; the click handlers rely on this field being
        // set before they fire.
        this.controller = dialogController;

    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController) {
        // Returning false makes DialogFragment fall back to controller.confirm(null).
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController) {
        // Returning false makes DialogFragment call controller.discard(), so a back press closes
        // the chooser and runs the discard listener.
        return false;
    }
}
