/*
 * Hosts the system settings inside a full-screen dialog. onCreateView inflates the settings_system
 * layout and places a new SystemSettingsFragment in it through the child fragment manager. The
 * dialog callbacks act on nothing: confirm and discard both return false.
 */
package at.grid.themisandroid.view.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

public class SettingsWrapperFragment extends Fragment implements FullScreenDialogContent{

    /**
     * Empty: the controller is not kept, so this fragment holds no handle on the dialog after
     * creation.
     */
    @Override
    public void onDialogCreated(FullScreenDialogController dialogController){

    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController){
        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController){
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.settings_system,container,false);
        // The transaction uses this fragment's child fragment manager, so R.id.container is looked up in
        // this fragment's views. The step is skipped while no activity is attached.
        if (this.getActivity() != null){
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container,new SystemSettingsFragment());
            transaction.commit();
        }
        // The layout is returned even when no activity was attached, and its container then stays
        // empty.
        return view;
    }

}
