/*
 * Stand-in for fotoapparat's PhotoResult (fotoapparat is not served by the registry): the picture
 * that the stand-in camera took, saved as a JPEG or scaled into a bitmap.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

import io.fotoapparat.parameter.Resolution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import kotlin.jvm.functions.Function1;

public final class PhotoResult {

    private final Bitmap picture;
    private final int jpegQuality;

    public PhotoResult(Bitmap picture, int jpegQuality) {
        this.picture = picture;
        this.jpegQuality = jpegQuality;
    }

    public void saveToFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PendingResult<BitmapPhoto> toBitmap(Function1<? super Resolution, Resolution> transformer) {
        Resolution size = transformer.invoke(new Resolution(picture.getWidth(), picture.getHeight()));
        return new PendingResult<>(new BitmapPhoto(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
    }
}
