/*
 * Opens the scanner fragment on the given activity, forwarding the listener that receives scanned
 * barcodes.
 */
package at.grid.themisandroid.util.media;

import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.view.fragments.ScannerFragment;

public class BarcodeUtils {

    public static void scanBarcode(AppCompatActivity activity, ScannerFragment.BarcodeScanListener scanListener) {
        ScannerFragment.show(activity, scanListener);
    }
}
