/*
 * Shows a zoomable plan image and draws locations from a PlanDrawer over it, turns gestures into
 * position and location selections, and exports the composed view as a one-page PDF. The drawer is
 * built on a background thread in the constructor, so most methods check it for null and do
 * nothing until it exists. Zoom requests made before the image is ready are stored in zoomTo or
 * zoomToAbove and replayed by the default onReady listener. That listener also runs a one-shot
 * ReadyCallback and hides the loading dialog when asked to. Touches reach the gesture detector
 * first and the library's pan and zoom handling only if the detector leaves them unconsumed.
 */
package at.grid.themisandroid.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.gui.Point;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.draw.DrawUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.fragments.plan.PlanScreen;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlanView extends SubsamplingScaleImageView {

    /**
     * Divisor for the animated zoom scale: the screen's average dpi divided by this gives
     * doubleTapZoomScale.
     */
    private static final int DEFAULT_DOUBLE_TAP_TO_ZOOM_DPI = 333;

    /**
     * Density passed to the library's setMinimumDpi in the constructor to bound the zoom scale.
     */
    private static final int MINIMUM_ZOOM_DPI = 25;

    /**
     * Volatile because it is assigned on a background thread and read on the UI thread; it stays
     * null until that assignment runs.
     */
    private volatile PlanDrawer planDrawer;
    /**
     * Path of the plan image file; exportToFile loads the image again from this path.
     */
    private String imagePath;
    /**
     * True after a long press inside the plan; onDraw then draws the pin, and a double or single
     * tap clears it.
     */
    private boolean positionSelected = false;
    /**
     * Last applied transparency progress, -1 until the first update, so only a changed value
     * restyles the tiles.
     */
    private int transparency = -1;
    private PlanScreen.OnPlanTouchedListener listener;
    private ReadyCallback readyCallback;
    /**
     * Pending zoom targets kept while the image is not ready; onReady runs at most one of them per
     * ready event and checks zoomTo first.
     */
    private PointF zoomTo = null;
    private PointF zoomToAbove = null;
    /**
     * One-shot flag: onReady hides the loading dialog and then clears it.
     */
    private boolean hideLoadingDialog = false;
    private GestureDetectorCompat detector;
    /**
     * isPlaceLocation reports whether this is non-null, and while it is, single taps do not select
     * locations.
     */
    private DataRecord placeLocation = null;
    /**
     * Points that getPlaceGeometry turns into a geometry; deselecting the position clears them.
     */
    private ArrayList<Point> points = new ArrayList<>();
    /**
     * Decides between polygon and line when there are three or more points.
     */
    private boolean isArea = false;
    /**
     * Scale used by every animated zoom, fixed from the screen density at construction.
     */
    private final float doubleTapZoomScale;
    /**
     * Cached outline of the view, built lazily by screenViewPath and cleared by reset.
     */
    private Path screenViewPath;

    public PlanView(Context context) {
        this(context, null);
    }

    public PlanView(final Context context, AttributeSet attr) {
        super(context, attr);
        setPanLimit(PAN_LIMIT_CENTER);
        setMinimumDpi(MINIMUM_ZOOM_DPI);
        setImageEventListener();
        detector = new GestureDetectorCompat(getContext(), new PlanGestureListener());
        // Runs off the UI thread, so calls made right after construction can find planDrawer still
        // null.
        ThreadUtils.runOnThread(() -> this.planDrawer = new PlanDrawer(context, this));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a screen with xdpi 440 and ydpi 440 gives (440 + 440) / 2 / 333 ≈ 1.32.
        doubleTapZoomScale = (dm.xdpi + dm.ydpi) / 2 / DEFAULT_DOUBLE_TAP_TO_ZOOM_DPI;
    }

    /**
     * Writes the bitmap to a PDF whose page keeps the bitmap's aspect ratio within A4 (595 x 842
     * points). A 2000 x 1000 bitmap has ratio 2, so the page is 595 x 297.5. A 1000 x 2000 bitmap
     * has ratio 0.5, so the page is 421 x 842. A DocumentException from setting up the writer or
     * opening the document propagates to the caller, while later failures are only logged.
     */
    private void exportBitmapAsPdf(UriRequestActivity activity, Bitmap bitmap, File pdfFile) throws DocumentException {
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        Rectangle a4 = PageSize.A4;
        Rectangle pageSize;
        if (ratio > 1)
            pageSize = new Rectangle(a4.getWidth(), a4.getWidth() / ratio);
        else
            pageSize = new Rectangle(a4.getHeight() * ratio, a4.getHeight());
        Document document = new Document(pageSize);
        // The PDF is assembled in memory, and the target file is opened only after the document
        // has closed successfully.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, os);
        document.open();
        try {
            PdfContentByte contentByte = writer.getDirectContent();
            contentByte.saveState();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The image is embedded as JPEG at quality 85 to keep the PDF small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            Image image = Image.getInstance(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            image.scaleToFit(pageSize);
            // The image is scaled to fit the page and anchored at the origin, the lower-left
            // corner in PDF coordinates.
            image.setAbsolutePosition(0, 0);

            contentByte.addImage(image);
            contentByte.restoreState();

            // The document has to be closed before the stream holds the complete PDF bytes that
            // are copied below.
            document.close();
            try (FileOutputStream fileOutputStream = SAFUtils.getFileOutputStream(activity, pdfFile)) {
                os.writeTo(fileOutputStream);
            }
        } catch (Exception e) {
            LogUtils.addToLog(PlanView.class.getName(), null, e);
        }
    }

    public static PointF pointToViewCoord(PlanView planView, PointF t) {
        return planView.sourceToViewCoord(t);
    }

    /**
     * Maps the corners (left, bottom) and (right, top) separately, then builds the view rectangle
     * so its top comes from the mapped right-top corner and its bottom from the mapped left-bottom
     * corner.
     */
    public static RectF rectFToViewCoord(PlanView planView, final RectF rect) {
        PointF first = planView.sourceToViewCoord(rect.left, rect.bottom);
        PointF second = planView.sourceToViewCoord(rect.right, rect.top);
        return new RectF(first.x, second.y, second.x, first.y);
    }

    /**
     * Installs the default image listener, which loadImage swaps out for a while and restores
     * afterwards.
     */
    private void setImageEventListener() {
        setOnImageEventListener(new DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                if (readyCallback != null) {
                    readyCallback.onReady();
                    // Cleared after one call, so a callback fires only for the next ready event.
                    readyCallback = null;
                }
                if (hideLoadingDialog) {
                    ProjectController.getInstance().hideLoadingDialog();
                    hideLoadingDialog = false;
                }
                if (zoomTo != null) {
                    // The image is ready at this point, so the call animates instead of storing
                    // the target again.
                    zoomToCentered(zoomTo);
                    zoomTo = null;
                } else if (zoomToAbove != null) {
                    zoomToAbove(zoomToAbove);
                    zoomToAbove = null;
                }
            }

            @Override
            public void onImageLoadError(Exception e) {
                // The message starts with the localized failure text when an activity is
                // available; otherwise it is a space followed by the exception message.
                Activity activity = ProjectController.getInstance().getActivity();
                String message = "";
                if (activity != null)
                    message += activity.getString(R.string.failed_loading_plan);
                message += " " + e.getMessage();
                if (listener != null)
                    listener.onLoadPlanFailed(message);
            }
        });
    }

    public void addPointToTempLocation(BasicGeometry geo, CmsPlan plan, boolean preserveScale) {

    }

    public void cancelChangePosition() {
        if (planDrawer != null) {
            planDrawer.cancelChangePosition();
            postInvalidate();
        }
    }

    /**
     * Removes the temporary location kept under LOC_ID_CREATE and clears the points and the
     * selection state.
     */
    public void cancelPlaceLocation() {
        if (planDrawer != null) {
            positionSelected = false;
            planDrawer.removeLocation(PlanDrawer.LOC_ID_CREATE);
            placeLocation = null;
            points.clear();
            postInvalidate();
        }
    }

    /**
     * Centers on the location first and switches the drawer into change-position mode only when
     * the animation completes. If the animation is interrupted, the mode is left unchanged.
     */
    public void changePosition(DataRecord location) {
        if (planDrawer != null) {
            final long locationId = location.getLong("meta_id");
            zoomToCentered(planDrawer.getLocationCenter(locationId), new OnAnimationEventListener() {
                @Override
                public void onComplete() {
                    planDrawer.changePosition(locationId);
                }

                @Override
                public void onInterruptedByNewAnim() {
                }

                @Override
                public void onInterruptedByUser() {
                }
            });
        }
    }

    /**
     * Renders the location overlay into a bitmap twice the view's size, draws it onto the plan
     * image loaded at those dimensions, and exports the result as a PDF. Any failure is logged and
     * not rethrown.
     */
    public void exportToFile(UriRequestActivity activity, File file) {
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            int scale = 2;
            int bitmapWidth = (int) (getWidth() * (float) scale);
            int bitmapHeight = (int) (getHeight() * (float) scale);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // draw plan
            Bitmap planBitmap = ImageUtils.loadImage(imagePath, bitmapWidth, bitmapHeight);

            // draw locations
            float r = scale;
            // Draws the locations with both scale factors set to 2, matching the doubled bitmap
            // size.
            planDrawer.drawLocations(canvas, r, r);

            // combine images
            canvas = new Canvas(planBitmap);
            // Crops the overlay vertically by half the height difference. Example: a 1000 x 1500
            // view gives a 2000 x 3000 overlay; if the plan loads as 2000 x 1400, space is 800,
            // and overlay rows 800 to 2200 are drawn onto the plan's rows 0 to 1400.
            float space = (float) (bitmap.getHeight() - planBitmap.getHeight()) / 2;
            Rect bitmapRect = new Rect(0, (int) space, bitmap.getWidth(), (int) ((float) bitmap.getHeight() - space));
            Rect planRect = new Rect(0, 0, planBitmap.getWidth(), planBitmap.getHeight());
            canvas.drawBitmap(bitmap, bitmapRect, planRect, paint);
            // The overlay has been copied into planBitmap, so its memory can be released before
            // the PDF is written.
            bitmap.recycle();

            exportBitmapAsPdf(activity, planBitmap, file);
            planBitmap.recycle();
        } catch (Exception e) {
            LogUtils.addToLog(PlanView.class.getName(), null, e);
        }
    }

    /**
     * Both filter methods delegate to the drawer and post a redraw, which is allowed from any
     * thread.
     */
    public void filterAllLocations(List<Long> allLoc) {
        if (planDrawer != null) {
            planDrawer.filterAllLocations(allLoc);
            postInvalidate();
        }
    }

    public void filterLocations(Set<Long> filteredLocs) {
        if (planDrawer != null) {
            planDrawer.filterLocations(filteredLocs);
            postInvalidate();
        }
    }

    /**
     * Returns null when there are no points. One point gives POINT, two give LINE, and three or
     * more give POLYGON if isArea is set and LINE otherwise.
     */
    public BasicGeometry getPlaceGeometry() {
        BasicGeometry placeGeo = null;
        if (!points.isEmpty()) {
            // geometry type: 1 for a single point, 2 for a line, 3 for an area
            int type = BasicGeometry.POINT;
            if (points.size() > 2) {
                if (isArea) {
                    type = BasicGeometry.POLYGON;
                } else {
                    type = BasicGeometry.LINE;
                }
            } else if (points.size() > 1) {
                type = BasicGeometry.LINE;
            }
            placeGeo = new BasicGeometry(points, type);
        }
        return placeGeo;
    }

    /**
     * Maps the view's center to image coordinates, with the halves computed by integer division;
     * returns null if the mapping throws.
     */
    public PointF getSCenterPosition() {
        try {
            return viewToSourceCoord(new PointF(getWidth() / 2, getHeight() / 2));
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not obtain selected position");
        }
        return null;
    }

    /**
     * The selected position is the view center, because a long press animates the chosen point to
     * the center.
     */
    public PointF getSSelectedPosition() {
        if (isPositionSelected())
            return getSCenterPosition();
        return null;
    }

    public boolean isChangePosition() {
        if (planDrawer != null) {
            return planDrawer.isChangePosition();
        } else {
            return false;
        }
    }

    /**
     * The bounds are strict, so a point exactly on an edge, such as x = 0 or x = source width,
     * counts as outside.
     */
    public boolean isInsidePlan(PointF position) {
        return position.x > 0 && position.x < getSWidth() && position.y > 0 && position.y < getSHeight();
    }

    public boolean isLocationOnPlan(long meta_id) {
        if (planDrawer != null) {
            return planDrawer.isLocationOnPlan(meta_id);
        }
        return false;
    }

    public boolean isPlaceLocation() {
        return placeLocation != null;
    }

    public boolean isPoint(DataRecord location) {
        if (planDrawer != null) {
            return planDrawer.isPoint(location.getLong("meta_id"));
        }
        return false;
    }

    public boolean isPositionSelected() {
        return positionSelected;
    }

    /**
     * When a task listener is given, a temporary listener replaces the default one for this load
     * and restores it on ready or on error before finishing the task. For that load, the pending
     * zooms, the ready callback and the dialog hiding are therefore not processed. Transparency is
     * reapplied from the settings afterwards.
     */
    public void loadImage(String imagePath, PlanScreen.TaskListener taskListener) {
        this.imagePath = imagePath;
        if (taskListener != null) {
            setOnImageEventListener(new DefaultOnImageEventListener() {
                @Override
                public void onImageLoadError(Exception e) {
                    setImageEventListener();
                    taskListener.onFinished();
                }

                @Override
                public void onReady() {
                    setImageEventListener();
                    taskListener.onFinished();
                }
            });
        }
        setImage(ImageSource.uri("file://" + imagePath));
        Settings settings = Settings.getInstance(ProjectController.getInstance().getActivity());
        updateTransparency(settings.getTransparency());
    }

    public int numLocations() {
        if (planDrawer != null) {
            return planDrawer.numLocations();
        } else {
            return 0;
        }
    }

    /**
     * The overlay is drawn after the base image and only once it is ready, with the pin on top
     * when a position is selected.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }

        // draw plan
        // already drawn by super.onDraw(canvas)

        // draw locations
        if (planDrawer != null) {
            planDrawer.drawLocations(canvas);
            if (positionSelected) {
                planDrawer.drawPin(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until the image is ready, so gestures cannot act on coordinates that
        // cannot be mapped yet.
        if (!isReady()) {
            return false;
        }
        boolean consumed = detector.onTouchEvent(event);
        if (!consumed) {
            consumed = super.onTouchEvent(event);
        }
        return consumed;
    }

    /**
     * A location is marked filtered only when a filter set is given and does not contain its
     * meta_id; a null set means nothing is filtered. Always returns true, even when the drawer
     * does not exist yet.
     */
    public boolean placeLocation(DataRecord location, CmsPlan plan, boolean preserveGeometry,
                                 Set<Long> filteredLocs) {
        if (planDrawer != null) {
            positionSelected = false;
            boolean filtered = (filteredLocs != null) && !filteredLocs.contains(location.getLong("meta_id"));
            planDrawer.addLocation(location, plan, preserveGeometry, filtered);
        }
        return true;
    }

    /**
     * Redraws only when the drawer reports that it removed something.
     */
    public void removeLocation(long meta_id) {
        if (planDrawer != null) {
            if (planDrawer.removeLocation(meta_id)) {
                postInvalidate();
            }
        }
    }

    public void removeLocation(CmsLocation location) {
        if (location != null) {
            removeLocation(location.getId());
        }
    }

    /**
     * Resetting the scale is posted to the main thread, while the rest runs at once on the calling
     * thread.
     */
    public void reset() {
        ThreadUtils.runOnMain(this::resetScaleAndCenter);
        positionSelected = false;
        points.clear();
        if (planDrawer != null) {
            planDrawer.reset();
        }
        hideLoadingDialog = false;
        // Dropping the cached path makes the next screenViewPath call rebuild it from the current
        // size.
        screenViewPath = null;
    }

    public void resetFilter() {
        if (planDrawer != null) {
            planDrawer.resetFilter();
            ThreadUtils.runOnMain(this::postInvalidate);
        }
    }

    /**
     * Pairs with setSizesForExport, because dividing by 0.25 undoes its multiplication (density
     * 2.0 becomes 0.5 and then 2.0 again). Icon and point sizes are restored from the settings,
     * and text and line paints go back to normal.
     */
    public void resetSizesForExport(Activity activity) {
        Settings settings = Settings.getInstance(activity);
        final float factor = 0.25f;
        planDrawer.setScaledDensity(planDrawer.getScaledDensity() / factor);
        planDrawer.setIconSize(settings.getIconSize());
        planDrawer.setPointSize(settings.getPointSize());
        planDrawer.updateTextSizePaint();
        planDrawer.updateLinePaintStroke(1f);
    }

    public Path screenViewPath() {
        return screenViewPath(1f);
    }

    /**
     * Builds the view rectangle scaled by r and caches it. Later calls return the cached path
     * whatever r is until reset clears it. Example: a 1080 x 1920 view with r = 2 gives a 2160 x
     * 3840 rectangle.
     */
    public Path screenViewPath(float r) {
        if (screenViewPath != null) {
            return screenViewPath;
        }
        Path path = new Path();
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(0, getHeight() * r);
        path.lineTo(getWidth() * r, getHeight() * r);
        path.lineTo(getWidth() * r, 0);
        path.lineTo(0, 0);
        path.close();
        screenViewPath = path;
        return path;
    }

    /**
     * Highlights the location and zooms so that it appears above the view center; returns the
     * drawer's highlighted record, or null without a drawer.
     */
    public DataRecord selectLocation(long metaId) {
        DataRecord ret = null;
        if (planDrawer != null) {
            PointF location = planDrawer.getLocationCenter(metaId);
            ret = planDrawer.highlightLocation(metaId);
            zoomToAbove(location);
        }
        return ret;
    }

    public void setHideLoadingDialog(boolean cancelLoadingDialog) {
        this.hideLoadingDialog = cancelLoadingDialog;
    }

    public void setOnPlanTouchedListener(PlanScreen.OnPlanTouchedListener planTouchedListener) {
        this.listener = planTouchedListener;
    }

    public void setPositionSelected(boolean positionSelected) {
        this.positionSelected = positionSelected;
    }

    public void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    /**
     * Quarters the drawer's density, switches to the minimum icon and point sizes, and thickens
     * text and lines for export.
     */
    public void setSizesForExport(Activity activity) {
        Settings settings = Settings.getInstance(activity);
        final float factor = 0.25f;
        planDrawer.setScaledDensity(planDrawer.getScaledDensity() * factor);
        planDrawer.setIconSize(settings.getMinIconSize());
        planDrawer.setPointSize(settings.getMinPointSize());
        planDrawer.updateTextSizePaint(2f);
        planDrawer.updateLinePaintStroke(2f);
    }

    public void updateIconSize(float iconSize) {
        if (planDrawer != null) {
            if (planDrawer.updateIconSize(iconSize)) {
                postInvalidate();
            }
        }
    }

    public void updateLabelType(int labelType) {
        if (planDrawer != null) {
            if (planDrawer.updateLabelType(labelType)) {
                postInvalidate();
            }
        }
    }

    public void updateLocation(DataRecord location, BasicGeometry geo) {
        if (planDrawer != null) {
            if (planDrawer.updateLocation(location, geo)) {
                postInvalidate();
            }
        }
    }

    public void updatePointSize(float pointSize) {
        if (planDrawer != null) {
            if (planDrawer.updatePointSize(pointSize)) {
                postInvalidate();
            }
        }
    }

    /**
     * Applies the change only when a drawer exists and the progress differs from the last value.
     * The white tile background gets an alpha of 255 minus the transparency that DrawUtils derives
     * from the progress.
     */
    public void updateTransparency(int progress) {
        if (planDrawer != null) {
            if (progress != transparency) {
                transparency = progress;
                setTileBackgroundColor(Color.argb(255 - DrawUtils.getTransparency(progress), 255, 255, 255));
            }
        }
    }

    /**
     * Moves the target down in image coordinates by a sixth of the view height divided by the zoom
     * scale, so after centering the point appears above the middle. Example: a height of 1800 and
     * a scale of 1.32 give 300 / 1.32 ≈ 227 source pixels.
     */
    public void zoomToAbove(PointF zoomToAbove) {
        if (zoomToAbove == null) {
            LogUtils.addToLog(getClass().getName(), "Can't zoom to point, because it is NULL!");
        } else if (!isReady()) {
            this.zoomToAbove = zoomToAbove;
        } else {
            PointF moved = new PointF(zoomToAbove.x, zoomToAbove.y);
            moved.y += (getHeight() / 6f) / doubleTapZoomScale;
            zoomToCentered(moved);
        }
    }

    public void zoomToCentered(PointF zoomTo) {
        zoomToCentered(zoomTo, null);
    }

    /**
     * Stores the target for onReady if the image is not ready. Otherwise it animates to
     * doubleTapZoomScale centered on the point, and the user cannot interrupt the animation.
     */
    public void zoomToCentered(PointF zoomTo, SubsamplingScaleImageView.OnAnimationEventListener animationEventListener) {
        if (zoomTo == null) {
            LogUtils.addToLog(getClass().getName(), "Can't zoom to point, because it is NULL!");
        } else if (!isReady()) {
            this.zoomTo = zoomTo;
        } else {
            AnimationBuilder animationBuilder = animateScaleAndCenter(doubleTapZoomScale, zoomTo)
                    .withDuration(Constants.PLAN_ANIM_TIME)
                    .withEasing(EASE_IN_OUT_QUAD)
                    .withInterruptible(false);
            if (animationEventListener != null) {
                animationBuilder.withOnAnimationEventListener(animationEventListener);
            }
            animationBuilder.start();
        }
    }

    /**
     * Invoked once on the next ready event and then discarded.
     */
    public interface ReadyCallback {
        void onReady();
    }

    public class PlanGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (positionSelected) {
                positionSelected = false;
                points.clear();
                PlanView.this.postInvalidate();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (planDrawer != null) {
                if (planDrawer.isChangePosition()) {
                    // don't select a new position
                    return;
                }
            }

            PointF selected = new PointF(e.getX(), e.getY());
            PointF position = viewToSourceCoord(selected);
            if (position != null && isInsidePlan(position)) {
                positionSelected = true;
                planDrawer.unHighlightLocation();
                ThreadUtils.runOnMain(() -> zoomToCentered(position));
                listener.onPositionSelected();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (positionSelected) {
                positionSelected = false;
                points.clear();
                planDrawer.unHighlightLocation();
                listener.onPositionUnselected();
                PlanView.this.postInvalidate();
            }

            if (isPlaceLocation()) {
                // don't select location while editing location
            } else {
                if (planDrawer != null) {
                    if (!planDrawer.isChangePosition()) {
                        PointF selected = new PointF(e.getX(), e.getY());
                        PointF position = viewToSourceCoord(selected);
                        List<DataRecord> locations = planDrawer.getLocationsCloseTo(selected, position);
                        if (locations != null && locations.size() > 0) {
                            if (locations.size() == 1) {
                                listener.onLocationSelected(locations.get(0));
                            } else {
                                listener.onLocationsSelected(locations);
                            }
                        }
                    }
                }
            }
            return true;
        }

    }
}
