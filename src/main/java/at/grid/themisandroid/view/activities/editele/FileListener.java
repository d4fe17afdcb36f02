/*
 * Handles user actions on the media file list in FileInfoView, reading and changing that view's
 * fileScreen. For an existing element it loads the stored uploads under the "files" key and marks
 * them as saved. A click shows a .jpg or .png in a full-screen viewer and plays any other file as
 * audio. A long click on a picture edits its comment. A swipe asks whether to delete the entry,
 * and for an existing element the stored upload is deleted as well.
 */
package at.grid.themisandroid.view.activities.editele;

import android.graphics.Canvas;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.RecyclerViewUtils;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.YesNoDialog;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;

import java.util.ArrayList;
import java.util.List;

class FileListener extends CmsRecyclerViewScreenListener<FileItem> {

    final EditEleActivity activity;
    final boolean existing;
    final FileInfoView fileInfoView;
    final CmsElement element;

    FileListener(FileInfoView fileInfoView, boolean existing, CmsElement element, EditEleActivity activity) {
        this.fileInfoView = fileInfoView;
        this.existing = existing;
        this.element = element;
        this.activity = activity;
    }

    @Override
    public boolean onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Draws the delete icon and the delete colour behind a row while it is being swiped.
        return RecyclerViewUtils.onSwipeBackgroundDraw(activity, c, viewHolder, dX, dY, actionState, R.drawable.ic_delete_white_24dp, R.color.listItemDeleteColor);
    }

    @Override
    public List<FileItem> onLoadData() {
        // A new element has no stored files, so null is returned. An existing element gets an
        // empty list when no project is open.
        if (existing) {
            List<FileItem> fileItems = new ArrayList<>();
            ThemisApplication app = ThemisApplication.getInstance();
            if (app.isProjectOpen()) {
                List<TwoLineIconItem> uploadItems = CmsUtils.getUploadItemsAsList(element, "files");
                if (uploadItems != null) {
                    FileItem fileItem;
                    for (TwoLineIconItem uploadItem : uploadItems) {
                        // Uploads that carry an icon drawable keep it. The others get -1 for the
                        // icon and for both dimensions, so they count as pictures in
                        // getNumPictures.
                        if (uploadItem.getIconDrawable() != -1) {
                            fileItem = new FileItem(uploadItem.getId(), uploadItem.getBitmapPath(), uploadItem.getFirstLine(), uploadItem.getSecondLine(), true, uploadItem.getIconDrawable());
                        } else {
                            fileItem = new FileItem(uploadItem.getId(), uploadItem.getBitmapPath(), uploadItem.getFirstLine(), uploadItem.getSecondLine(), true, -1, -1);
                        }
                        fileItem.setComment(uploadItem.getDescription());
                        fileItems.add(fileItem);
                    }
                }
            }
            return fileItems;
        }
        return null;
    }

    @Override
    public void onItemClick(int position) {
        FileItem item = fileInfoView.fileScreen.getData().get(position);
        // The file type is decided by the name suffix only, so any name not ending in .jpg or .png
        // is passed to the audio player.
        if (item.getFirstLine().endsWith(".jpg") || item.getFirstLine().endsWith(".png")) {
            // The current tint is saved before the viewer forces black, and it is restored on
            // discard unless it was -1.
            int tintColor = activity.getTintColor();
            activity.setTintColor(R.color.black);

            MyFullScreenDialogFragment.OnDiscardListener discardListener = () -> {
                if (tintColor != -1) {
                    activity.setTintColor(tintColor);
                }
            };

            // Saved pictures are read from the project's history folder by file name; unsaved ones
            // are read from their source path.
            if (item.isSaved()) {
                fileInfoView.fullScreenDialog = ImageUtils.viewPictureInside(activity, ProjectController.getInstance().getDataDirectory() + "/history/" + item.getFirstLine(), discardListener);
            } else {
                fileInfoView.fullScreenDialog = ImageUtils.viewPictureInside(activity, item.getPathFrom(), discardListener);
            }

            fileInfoView.fullScreenDialog.show(activity.getSupportFragmentManager(), "full_screen_frag_tag");
        } else {
            AudioUtils.playAudio(activity, fileInfoView.fileScreen.getData().get(position).getPathFrom());
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        final FileItem item = fileInfoView.fileScreen.getData().get(position);
        if (item.getFirstLine().endsWith(".jpg") || item.getFirstLine().endsWith(".png")) {
            // The input field is given id 99 so the confirm callback can look it up in the dialog
            // again.
            DialogUtils.createInputDialog(activity, null, item.getComment(), activity.getString(R.string.photo_comment), 99, (dialog, id) -> {
                TextInputEditText nameField = ((AlertDialog) dialog).findViewById(99);
                item.setComment(nameField.getText().toString());
            }).show();
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is captured now because the dialog callbacks run later.
        final int position = viewHolder.getAdapterPosition();
        // A left swipe only redraws the row, which moves it back into place; any other direction
        // asks for confirmation before deleting.
        if (direction == ItemTouchHelper.LEFT) {
            ThreadUtils.runOnMain(() -> {
                fileInfoView.fileScreen.getAdapter().notifyItemChanged(position);
            });
        } else {
            String message = activity.getString(R.string.are_you_sure_delete);

            YesNoDialog.show(activity, fileInfoView.fileScreen.getData().get(position).getFirstLine(), message,
                    (dialog, id) -> {
                        FileItem item = fileInfoView.fileScreen.deleteByPosition(position);
                        // Unsaved entries exist only in the list. For an existing element the
                        // stored upload is also deleted by id.
                        if (existing) {
                            CmsUtils.deleteUploadItem(element, "files", item.getId());
                        }
                    },
                    () -> ThreadUtils.runOnMain(() -> fileInfoView.fileScreen.getAdapter().notifyItemChanged(position)),
                    (dialog, id) -> ThreadUtils.runOnMain(() -> fileInfoView.fileScreen.getAdapter().notifyItemChanged(position)));
        }
    }
}
