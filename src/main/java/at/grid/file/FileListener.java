package at.grid.file;

/**
 * Receives each line an observer reads, called on the observer's thread.
 */
public interface FileListener {

    /**
     * Will be called for each new line read from the observed file.
     * @param observer This object
     * @param line The String from the line.
     */
    public void onFileChanged(FileObserver observer, String line);

}
