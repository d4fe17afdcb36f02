/*
 * Stand-in for fotoapparat's BitmapPhoto (fotoapparat is not served by the registry).
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

public final class BitmapPhoto {

    public final Bitmap bitmap;

    BitmapPhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
