package at.grid.devel;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

public class ImageTester {
    public static void main(String[] args) {
        testSize(new File("C:/DATA/UAV/2013_class/2013-08-20_haslau/b-photo/R0013042.tif"));
    }

    public static void metadataExample(File file) {
    }

    /**
     * Prints one EXIF tag of the JPEG metadata as "name: description", or "name: Not Found." when
     * no field matches the tag exactly.
     */
    private static void printTagValue(final JpegImageMetadata jpegMetadata, final TagInfo tagInfo) {
        final TiffField field = jpegMetadata.findEXIFValueWithExactMatch(tagInfo);
        if (field == null) {
            System.out.println(tagInfo.name + ": " + "Not Found.");
        } else {
            System.out.println(tagInfo.name + ": " + field.getValueDescription());
        }
    }

    /**
     * Prints the file name and the pixel width and height read by Commons Imaging. If reading
     * fails, the stack trace is printed and the method returns without printing the size.
     */
    public static void testSize(File file) {
        Dimension size = null;
        // get the dimensions of the image
        try {
            size = Imaging.getImageSize(file);
        } catch (ImageReadException | IOException e1) {
            e1.printStackTrace();
            return;
        }

        // print the width and height of the image
        System.out.println("Image: " + file.getName());
        System.out.println("WIDTH = " + size.getWidth());
        System.out.println("HEIGHT = " + size.getHeight());
    }
}
