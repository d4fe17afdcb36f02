/*
 * A form screen for adding a plan: it offers a building spinner and shows a thumbnail of the
 * chosen plan image, or of one page of a PDF. The host sets the path through loadBitmap and the
 * PDF state through the three setters. All four values go into the instance-state bundle and are
 * read back on recreation. onCreateView reads the PDF values only once, when it builds the page
 * controls, so the setters take effect on screen only if they are called before the view is built.
 * Tapping the thumbnail opens a full-screen viewer of the same path.
 */
package at.grid.themisandroid.view.fragments.plan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.Listeners;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.activities.AddPlanActivity;
import at.grid.themisandroid.view.adapters.CmsListAdapter;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.TagFragment;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class AddPlanScreen extends TagFragment {

    private final String TAG = "add_plan_screen";

    private ImageView imageThumbnail;
    private LinearLayout planImage;

    private String path;

    public MyFullScreenDialogFragment fullScreenDialogFragment;

    private boolean isPdf = false;
    /**
     * Zero-based page index; the title shows it plus one.
     */
    private int curPage = 0;
    /**
     * -1 means the page count is not known. In that case the next-page arrow is never hidden,
     * because curPage never equals -2.
     */
    private int numPages = -1;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * A null path reports failure at once and leaves the current path and thumbnail unchanged.
     * Otherwise the path is stored before the load starts, so a tap can open it even if loading
     * fails. The Glide request runs on the main thread because its target is a view. The listener
     * is told of a failed load or a null bitmap, and a null listener is allowed.
     */
    public void loadBitmap(final String absolutePath, final Listeners.OnFailListener listener) {
        if (absolutePath == null) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }
        this.path = absolutePath;
        ThreadUtils.runOnMain(() -> {
            ImageUtils.loadImage(absolutePath, imageThumbnail, true, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    if (listener != null) {
                        listener.onFail();
                    }
                    // Returning false leaves Glide's normal handling in place, so the target still
                    // receives the failure or the bitmap.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource == null && listener != null) {
                        listener.onFail();
                    }
                    return false;
                }
            });
            // The loading dialog closes as soon as the request is queued, not when the image
            // arrives.
            ProjectController.getInstance().hideLoadingDialog();
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // These are the same keys that onSaveInstanceState writes and that onCreateView already
        // reads from the same bundle.
        if (bundle != null) {
            path = bundle.getString("path_from", null);

            isPdf = bundle.getBoolean("is_pdf", false);
            curPage = bundle.getInt("last_page", 1);
            numPages = bundle.getInt("num_pages", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_plan_screen, parent, false);

        Spinner buildingSpinner = (Spinner) view.findViewById(R.id.attribute_building);

        // Each building from the database is shown with the same icon, and its spinner id is the
        // element id.
        CmsListAdapter buildingAdapter = new CmsListAdapter(getActivity(),
                DB.getBuildings(), R.layout.icon_spinner_item, R.layout.simple_spinner_item,
                new TwoLineIconItemWrapper<CmsElementSummary>(CmsElementSummary.class) {
                    @Override
                    protected int getIcon(CmsElementSummary element, int position) {
                        return R.drawable.ic_account_balance_black_24dp;
                    }

                    @Override
                    public long getId(CmsElementSummary element, int position) {
                        return element.getId();
                    }
                });

        buildingSpinner.setAdapter(buildingAdapter);

        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path_from", null);

            isPdf = savedInstanceState.getBoolean("is_pdf", false);
            curPage = savedInstanceState.getInt("last_page", 1);
            numPages = savedInstanceState.getInt("num_pages", -1);
        }

        // Example: with numPages 3 and curPage 0 the title reads "Page 1", the previous arrow is
        // hidden and the next arrow is shown. With curPage 2 the next arrow is hidden. INVISIBLE
        // keeps each arrow's space in the layout.
        if (isPdf) {
            view.findViewById(R.id.pdf_pages).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.plan_image_title)).setText(getString(R.string.page) + " "
                    + (curPage + 1));

            if (curPage == 0) {
                view.findViewById(R.id.page_prev).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.page_prev).setVisibility(View.VISIBLE);
            }

            if (curPage == numPages - 1) {
                view.findViewById(R.id.page_next).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.page_next).setVisibility(View.VISIBLE);
            }
        }

        imageThumbnail = view.findViewById(R.id.bitmap);

        planImage = view.findViewById(R.id.planImage);
        planImage.setOnClickListener(v -> {
            // Nothing happens on a tap until a path is known.
            if (path != null) {
                AddPlanActivity ac = (AddPlanActivity) getActivity();
                // The activity's tint is saved and switched to black while the viewer is open. The
                // discard listener puts it back, unless the saved value was -1.
                int color = ac.getTintColor();
                ac.setTintColor(R.color.black);
                MyFullScreenDialogFragment.OnDiscardListener discardListener = () -> {
                    if (color != -1) {
                        ac.setTintColor(color);
                    }
                };
                fullScreenDialogFragment = ImageUtils.viewPictureInside(getActivity(), path, discardListener);
                fullScreenDialogFragment.show(ac.getSupportFragmentManager(), "full_screen_frag_tag");
            }
        });

        // Reloads the thumbnail after recreation, with no failure listener.
        if (path != null) {
            loadBitmap(path, null);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path_from", path);

        outState.putBoolean("is_pdf", isPdf);
        outState.putInt("last_page", curPage);
        outState.putInt("num_pages", numPages);
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public void setIsPdf(boolean isPdf) {
        this.isPdf = isPdf;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

}
