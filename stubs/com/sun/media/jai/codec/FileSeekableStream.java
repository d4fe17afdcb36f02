/*
 * Stand-in for the JAI codec's FileSeekableStream (the JAI codec is not served by the registry).
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Unlike the JAI class, this stub opens the file only at the first read and offers no seeking.
 */
public class FileSeekableStream extends SeekableStream {

    private final File file;
    private RandomAccessFile input;

    public FileSeekableStream(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }

    @Override
    File getFile() {
        return file;
    }

    @Override
    public int read() throws IOException {
        if (input == null) {
            input = new RandomAccessFile(file, "r");
        }
        return input.read();
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }
}
