/*
 * Fragment used as full-screen dialog content that shows one image, loaded from a path, in a
 * zoomable PhotoView. It reads the path from its arguments, or failing that from the saved state,
 * and inflates its layout. It then hands loading to ImageUtils with a Glide listener. When no
 * bundle or path is found it returns no view. The full-screen dialog callbacks do nothing and
 * return false.
 */
package at.grid.themisandroid.view.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.media.ImageUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.github.chrisbanes.photoview.PhotoView;

public class ViewPicFragment extends Fragment implements FullScreenDialogContent {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pic_fragment, container, false);

        Bundle args = getArguments();
        // Arguments take priority. The saved state is used only when the fragment has no arguments
        // at all.
        if (args == null) {
            args = savedInstanceState;
        }

        if (args == null) {
            // Both cases return null instead of the inflated view, so the fragment shows nothing.
            return null;
        }

        String path = args.getString("path", null);

        if (path == null) {
            return null;
        }

        PhotoView photoView = view.findViewById(R.id.photo_view);
        ImageUtils.loadImage(path, photoView, false, new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false from both Glide callbacks lets Glide handle the result as usual,
                // so a failed load shows nothing here.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDialogCreated(FullScreenDialogController fullScreenDialogController) {
        // nothing to do
    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController fullScreenDialogController) {
        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController fullScreenDialogController) {
        return false;
    }
}
