/*
 * Tests the barcode scanner under Robolectric without a camera: frame() paints a Code 128 barcode
 * into a synthetic NV21 preview frame, which is handed straight to ScannerFragment.process. A code
 * scanned in a location's editor must reach its Barcode field and, once saved, the stored
 * location. The same code scanned on the main screen must open that location. An unknown code must
 * only show a message.
 */
package at.grid.themisandroid.view.fragments;

import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Barcodes scanned into a location's editor and scanned on the main screen to find a location.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerFragmentTest {

    /**
     * A camera preview frame (NV21) showing the text as a Code 128 barcode, taken by a sensor
     * turned by rotation degrees (the frame is to be turned clockwise by them).
     */
    private static Frame frame(String text, int rotation) throws Exception {
        // The writer widens the matrix past 240 when the code needs more modules, so the size is
        // read back from the matrix rather than assumed.
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 240, 60);
        int w = code.getWidth();
        int h = code.getHeight();
        // Only 90 lays the code out turned; any other value, 0 included, keeps it as drawn while
        // still passing that rotation to the frame.
        boolean turned = rotation == 90;
        int width = turned ? h : w;
        int height = turned ? w : h;
        // NV21 is a full luminance plane followed by half as many bytes of interleaved chroma: a
        // 240 by 60 frame takes 14400 plus 7200 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Turned, code pixel (x, y) goes to row w-1-x, column y of an h-wide frame, so
                // turning the frame 90 degrees clockwise gives the code back: (0, 0) lands at the
                // start of the last row.
                int index = turned ? (w - 1 - x) * width + y : y * width + x;
                nv21[index] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return new Frame(new Resolution(width, height), nv21, rotation);
    }

    private static ScannerFragment scanner(AppCompatActivity activity) {
        // Pending work runs first so that a fragment just added by a menu action can be found by
        // its tag.
        settle();
        return (ScannerFragment) activity.getSupportFragmentManager().findFragmentByTag("scanner_fragment");
    }

    @Test
    public void scansABarcodeIntoALocationAndFindsTheLocationByIt() throws Exception {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        ThemisApplication.getInstance().getSettings().getLocationAttribute("barcode").setUsed(true);

        // the location's row is shown expanded: a click folds it, the next opens the location
        View row = row(main, R.id.navigation_locations, 0);
        row.performClick();
        settle();
        row.performClick();
        EditEleActivity edit = started(main, EditEleActivity.class);
        menu(edit, R.id.barcode_scan);
        ScannerFragment scanner = scanner(edit);
        // the camera's own frames show no code
        assertTrue(scanner.isAdded());
        scanner.process(frame("TUER-0815", 90));
        settle();
        assertFalse(scanner.isAdded());
        assertEquals("TUER-0815", field(edit.findViewById(R.id.viewpager), "Barcode").getText().toString());
        save(edit, R.id.action_submit);
        returnResult(edit, main);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        assertEquals("TUER-0815", project.loadElement(s.location, project.getUser()).getAttributeValue("barcode"));

        menu(main, R.id.action_scan_barcode);
        scanner(main).process(frame("TUER-0815", 0));
        edit = started(main, EditEleActivity.class);
        assertEquals("[1] Tür", edit.getSupportActionBar().getTitle());

        menu(main, R.id.action_scan_barcode);
        scanner(main).process(frame("KELLER-1", 0));
        shows(main, "No location with the barcode KELLER-1");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
