/*
 * Turns a chosen PDF into one image file per page, and starts the system picker for choosing a
 * PDF. processChoosePdfResult wraps the work in a MediaResult callback. The callback opens the
 * path read-only and renders each page through Pdfium into an RGB_565 bitmap. Each bitmap is
 * written to a temp file via ImageUtils and recorded as a FileItem, and the list and the PDF's
 * metadata title are handed to the MediaResult. startChoosePdfIntent sends the picker request
 * under the request code Constants.REQUEST_SELECT_PDF.
 */
package at.grid.themisandroid.util.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.wrappers.FileItem;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PdfUtils {

    /**
     * Nothing is rendered here; the returned MediaResult holds the callback, and the work runs
     * when its execute is called with the result object.
     */
    public static MediaResult processChoosePdfResult(final UriRequestActivity activity, final String path) {
        return new MediaResult(new MediaResult.OnProcessMedia() {
            @Override
            public void execute(MediaResult result) {
                ParcelFileDescriptor fileDescriptor = null;
                try {
                    fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException ex) {
                    LogUtils.addToLog(PdfUtils.class.getName(), null, ex);
                    // A path that cannot be opened ends the callback without calling setResult,
                    // whereas the later failure paths report null.
                    return;
                }

                PdfiumCore pdfiumCore = new PdfiumCore(activity);

                List<FileItem> fileItems = new ArrayList<>();
                PdfDocument pdfDocument = null;
                try {
                    pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                    // Pages are handled one at a time, each bitmap being recycled before the next
                    // page; a document with zero pages leaves fileItems empty, so null is
                    // reported.
                    for (int i = 0; i < pdfiumCore.getPageCount(pdfDocument); i++) {
                        pdfiumCore.openPage(pdfDocument, i);
                        // Pdfium's page width and height are used directly as bitmap pixel
                        // dimensions.
                        int width = pdfiumCore.getPageWidth(pdfDocument, i);
                        int height = pdfiumCore.getPageHeight(pdfDocument, i);

                        // on failure retry with half the size, at most 4 times
                        Bitmap image = null;
                        int tries = 0;
                        // Example: a 2000x3000 page is tried at 2000x3000, 1000x1500, 500x750 and
                        // 250x375; if the fourth attempt also fails, image stays null.
                        while (image == null && tries < 4) {
                            try {
                                image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                pdfiumCore.renderPageBitmap(pdfDocument, image, i, 0, 0, width, height);
                            } catch (OutOfMemoryError ex) {
                                LogUtils.addToLog(PdfUtils.class.getName(), null, ex);
                                System.gc();
                                // If createBitmap succeeded but rendering failed, the partial
                                // bitmap is freed before the smaller attempt.
                                if (image != null) {
                                    image.recycle();
                                    image = null;
                                }
                                width /= 2;
                                height /= 2;
                                tries++;
                                LogUtils.addToLog(getClass().getName(), "DIVIDING BITMAP SIZE BY 2");
                            } catch (Exception ex) {
                                LogUtils.addToLog(PdfUtils.class.getName(), null, ex);
                                if (image != null) {
                                    image.recycle();
                                    image = null;
                                }
                                width /= 2;
                                height /= 2;
                                tries++;
                                LogUtils.addToLog(getClass().getName(), "DIVIDING BITMAP SIZE BY 2");
                            }
                        }
                        if (image == null) {
                            // One page that cannot be rendered fails the whole document; the
                            // return still runs the finally block, so the document is closed.
                            result.setResult(null);
                            return;
                        }

                        File file = ImageUtils.createTempFile(activity);
                        ImageUtils.writeBitmapToFile(image, file, 85, activity);
                        // Width and height are read from the bitmap before recycling, so a page
                        // rendered after halving records its reduced size.
                        FileItem fileItem = new FileItem(file.getAbsolutePath(), file.getName(), image.getWidth(), image.getHeight());
                        image.recycle();
                        fileItems.add(fileItem);
                    }
                    PdfDocument.Meta meta = pdfiumCore.getDocumentMeta(pdfDocument);
                    result.setTitle(meta.getTitle());
                } catch (Exception ex) {
                    LogUtils.addToLog(PdfUtils.class.getName(), null, ex);
                } finally {
                    if (pdfDocument != null) {
                        pdfiumCore.closeDocument(pdfDocument);
                    }
                }
                // An empty list is reported as null rather than as an empty result.
                if (fileItems.size() > 0) {
                    result.setResult(fileItems);
                } else {
                    result.setResult(null);
                }
            }
        });
    }

    public static void startChoosePdfIntent(AppCompatActivity activity) {
        String[] mimetypes = {"application/pdf"};

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as streams, filtered to PDFs by type and by EXTRA_MIME_TYPES.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_pdf)), Constants.REQUEST_SELECT_PDF);
    }
}
