/*
 * Passes the text of a successfully scanned barcode to MainActivity.onBarcodeScanned on a worker
 * thread; failed scans are ignored.
 */
package at.grid.themisandroid.view.activities;

import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.fragments.ScannerFragment;

import com.google.zxing.Result;

/**
 * Listener handling scanned barcodes
 */
class ScannedBarcodeListener implements ScannerFragment.BarcodeScanListener {

    final MainActivity activity;

    ScannedBarcodeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFail() {

    }

    @Override
    public void onSuccess(Result result) {
        ThreadUtils.runOnThread(() -> {
            // A null result is dropped without notifying the activity.
            if (result != null) {
                final String text = result.getText();
                activity.onBarcodeScanned(text);
            }
        });
    }
}
