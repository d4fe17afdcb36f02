/*
 * Tails a text file on its own thread: run opens the file, reads one line per pass, hands each
 * non-null line to the registered listener and sleeps a second. Lines appended later are delivered
 * once readLine reaches them, since a null at end of file just leads to another pass. running is
 * the stop request checked by the loop, while active tracks whether the loop is live and backs
 * isRunning.
 */
package at.grid.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileObserver extends Thread {

    FileListener listener;
    private volatile boolean running = false;
    private ArrayList<String> filenames = new ArrayList<String>();
    private ArrayList<String> newfilenames = new ArrayList<String>();
    public boolean newfiles = false;
    private volatile boolean active = false;

    private File file;

    /**
     * The file will be created
     * @param file The file to be observed
     * @throws IllegalArgumentException if the defined file is not a file but an existing directory
     */
    public FileObserver(File file) {
        this.file = file;
        // An existing directory is refused; a missing file is created with its parent directories,
        // and creation errors are only logged.
        if (this.file.exists() && !this.file.isFile()) {
            throw new IllegalArgumentException("The defined file '"+file.getAbsolutePath()+"' is not a file");
        }
        // create parent directories and the file itself
        File parent = this.file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            this.file.createNewFile();
        } catch (IOException ex) {
            Logger.getLogger(FileObserver.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public FileObserver(String file) {
        this(new File(file));
    }
  
    public File getFile() {
        return file;
    }

    public boolean isRunning() {
        return active;
    }

    public synchronized void registerListener(FileListener listener) {
		this.listener = listener;
	}

    @Override
    public void run() {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            running = true;
            active = true;
            String line;
            while (running) {
                line = br.readLine();
                // Read once into a local so the null check and the call use the same reference
                // even if it is unregistered meanwhile.
                FileListener currentListener = listener;
                if (line != null && currentListener != null) {
                    currentListener.onFileChanged(this, line);
                }
                // The pause follows every read, so at most one line per second is delivered; an
                // interrupt is ignored and does not end the loop.
                try { Thread.sleep(1000); } catch (InterruptedException ex) {}               
            }

        } catch (IOException ex) {
            Logger.getLogger(FileObserver.class.getName()).log(Level.SEVERE, null, ex);
        }
        active = false;
    }

    public void setFile(File newFile) {
        running = false;
        this.file = newFile;
    }

    public void setFileAndRerun(File newFile) {
        // Busy-waits until the loop has exited, then runs the loop on the calling thread, so this
        // call returns only after it is stopped again.
        stopRunning();
        // wait for stop
        while (isRunning()) {}
        this.file = newFile;
        run();
    }

    public void setRunning(boolean v) {
        running = v;
    }

    public void stopRunning() {
        running = false;
    }

    public synchronized void unregisterListener() {
		this.listener = null;
	}
}
