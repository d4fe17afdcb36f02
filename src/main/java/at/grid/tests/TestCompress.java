/*
 * Demonstrates a GZIP round trip on a repeated text. compress encodes the string as UTF-8 and
 * gzips it into a byte array, and decompress reverses both steps. main prints lengths and contents
 * before and after. Both helpers print the stack trace and return null on any exception.
 */
package at.grid.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TestCompress {
    
    private static byte[] compress(String input) {
        try {
            byte[] bytes = input.getBytes("UTF-8");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(bytes);
            // close must come before toByteArray, because closing finishes the compressed stream
            // and writes the GZIP trailer; without it the array is incomplete.
            gos.close();

            return baos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
    
    private static String decompress(byte[] input) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(input));

            byte[] buffer = new byte[1024];

            int len;
            // Reads in chunks of up to 1024 bytes until the stream reports its end with -1.
            while ((len = gis.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            // Decoding waits until all chunks are collected, so a multi-byte UTF-8 character split
            // across two reads still decodes intact.
            return new String(os.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
    
    private void deflate(String input) {
        Deflater deflater = new Deflater();
        deflater.deflate(input.getBytes());
    }
    
    public static void main(String[] args) {
        String s = "<xml><code>" +
                "Dies ist ein sehr langer String, der sich hin und wieder wiederholt. Wiederholt widerholt!" +
                "Dies ist ein sehr langer String, der sich hin und wieder wiederholt. Wiederholt widerholt!" +
                "Dies ist ein sehr langer String, der sich hin und wieder wiederholt. Wiederholt widerholt!" +
                "</code></xml>";
        
        System.out.println(s);
        System.out.println((s).length());
        
        
        byte[] c = compress(s);
        System.out.println(c.length);
        System.out.println(new String(c));
        
        
        String sc = decompress(c);
        System.out.println(sc.length());
        System.out.println(sc);
        
        // Passes the bytes through the platform default charset and back before decompressing; if
        // that changes any byte, decompress returns null and null is printed.
        sc = decompress(new String(c).getBytes());
        System.out.println(sc);
    }
}
