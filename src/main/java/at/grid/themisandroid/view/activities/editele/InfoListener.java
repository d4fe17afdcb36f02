/*
 * Handles user actions on the linked info document list in FileInfoView, reading and changing its
 * infoScreen. Stored infos are loaded only for an existing element. A click opens the document's
 * upload item list. A long click removes the entry from the on-screen list after a snackbar
 * confirmation and offers an undo.
 */
package at.grid.themisandroid.view.activities.editele;

import android.graphics.Color;
import android.support.design.widget.Snackbar;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.UploadItemListActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;

import java.util.ArrayList;
import java.util.List;

class InfoListener extends CmsRecyclerViewScreenListener<CmsInfo> {

    final EditEleActivity activity;
    final boolean existing;
    final CmsElement element;
    final FileInfoView fileInfoView;

    InfoListener(FileInfoView fileInfoView, boolean existing, CmsElement element, EditEleActivity activity) {
        this.fileInfoView = fileInfoView;
        this.existing = existing;
        this.element = element;
        this.activity = activity;
    }

    @Override
    public List<CmsInfo> onLoadData() {
        // Returns null for a new element, and an empty list when no project is open.
        if (existing) {
            ThemisApplication app = ThemisApplication.getInstance();
            if (app.isProjectOpen()) {
                return CmsUtils.getInfos(element);
            } else return new ArrayList<>();
        }
        return null;
    }

    @Override
    public void onItemClick(int position) {
        CmsInfo info = fileInfoView.infoScreen.getData().get(position);
        UploadItemListActivity.start(activity, info);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Removal happens only when the snackbar action is tapped. Only the on-screen list
        // changes; no CmsUtils delete is called.
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.remove_item_from_list, SnackbarUtils.LENGTH_EXTRA_LONG)
                .setAction(R.string.remove, view2 -> {
                    CmsInfo deletedItem = fileInfoView.infoScreen.deleteByPosition(position);
                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.item_removed, SnackbarUtils.LENGTH_EXTRA_LONG)
                            .setAction(R.string.undo, view -> {
                                // Undo adds the same removed object back to the list.
                                fileInfoView.infoScreen.addItem(deletedItem);
                            }).setActionTextColor(Color.RED).show();
                }).setActionTextColor(Color.RED).show();
        return true;
    }
}
