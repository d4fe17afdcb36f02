/*
 * A background thread that polls a directory once per second and reports file names it has not
 * seen before. At start, run takes a listing of the folder as the baseline; each later poll
 * collects names missing from that list and passes them to the registered listener, then merges
 * them into the known list. Callers construct the observer (which creates the folder if needed),
 * register a listener, and start the thread. The thread then runs until stopRunning is called or
 * it is interrupted, after which isTerminated turns true. The known-name list is shared with other
 * threads through getFilenames, which copies it under the object's lock.
 */
package at.grid.cms.observer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class FolderObserver extends Thread {
	
	/**
	 * Set when a poll finds unseen names; cleared by getFilenames and at the start of run.
	 */
	public boolean newfiles = false;

	FolderListener listener=null;
	
	private File folder = null;
	
	private int observerID=1;

	private volatile boolean running = false;
	
	private boolean terminated = false;

	private ArrayList<String> filenames = new ArrayList<String>(); 
	private ArrayList<String> newfilenames = new ArrayList<String>(); 
	
	/**
	 * Each constructor call takes the next value, giving observer numbers 1, 2, 3, … that appear
	 * only in log messages.
	 */
	private static int COUNTER=1;
	
	/**
	 * Logger will be used for logging messages of priority INFO (and FINE).
	 */
	Logger logger=null;
	
	public FolderObserver(File folder){
		this(null, folder);
	}


	public FolderObserver(String path){
		this(null, new File(path));
	}

	
	public FolderObserver(Logger logger, File folder){
		this.logger=logger;
		this.observerID=COUNTER++;

		initialise(folder);
	}

	public synchronized ArrayList<String> getFilenames() {
		this.newfiles=false;
		return new ArrayList<String>(filenames);
	}

	public File getFolder() {
		return folder;
	}

	public int getNumberOfFiles(){
		return filenames.size();
	}

	public boolean hasNewfiles(){
		return newfiles;
	}

	/**
	 * Clears all tracked names and flags, then creates the directory and any missing parents. It
	 * throws if the path already exists as a regular file.
	 */
	public void initialise(File folder){
		this.running=false;
		this.folder=folder;
		this.filenames.clear();
		this.newfilenames.clear();
		this.newfiles=false;
		
		if (this.folder.exists() && !this.folder.isDirectory()){
			throw new IllegalArgumentException("The defined folder '"+folder.getAbsolutePath()+"' is a file");
		}
		this.folder.mkdirs();
	}

	public boolean isRunning() {
		return running;
	}


	public boolean isTerminated() {
		return terminated;
	}

	public synchronized void registerListener(FolderListener listener){
		this.listener=listener;
	}

    public void run() {
    	
    	// The startup listing becomes the baseline, so files already present are never reported.
    	// list() returns null if the path is not a readable directory; the baseline is then empty.
    	String[] filenames = folder.list();
    	
		this.filenames=new ArrayList<String>();
    	if (filenames!=null) this.filenames.addAll(Arrays.asList(filenames));
		this.newfilenames=new ArrayList<String>();
		
		// running is set here, so a stopRunning call made before the thread reaches this line is
		// overwritten and the loop still starts.
		this.running=true;
		this.newfiles=false;
		if (logger!=null){ logger.info("FolderObserver #"+observerID+" THREAD '"+folder.getAbsolutePath()+"' started ("+this.filenames.size()+" files) ..."); }
		
		while (this.running){
			
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the loop the same way stopRunning does, at
				// most one second after the request.
				this.running = false;
				break;
			}
			
			String[] currentNames = folder.list();
			// While no listener is registered, nothing is recorded. Names that appear in that time
			// are therefore reported once a listener is registered.
			if (listener!=null && currentNames!=null){
				for(String filename : currentNames){
					// Names are only ever added to the known list, never removed. A file that is
					// deleted and later recreated under the same name is not reported again.
					if (!this.filenames.contains(filename)){
						newfilenames.add(filename);
						this.newfiles=true;
					}
				}
				if (logger!=null){ logger.fine("FolderObserver #"+observerID+" found "+newfilenames.size()+" new files in '"+folder.getAbsolutePath()+"' with previously "+this.filenames.size()+" files ..."); }
				//report new files
				if (newfilenames.size()>0){
					// Reading the field once means the null check and the call see the same
					// listener, even if another thread unregisters in between.
					FolderListener currentListener = listener;
					// The listener receives the internal list itself, which is cleared as soon as
					// the callback returns. A listener that keeps the names must copy them.
					if (currentListener!=null) currentListener.onNewFiles(this, newfilenames);
					// Locks on the same monitor as getFilenames, so a caller's copy never sees a
					// half-finished addAll.
					synchronized (this) {
						this.filenames.addAll(newfilenames);
					}
					newfilenames.clear();
				}
			}
			
		}
		
		if (logger!=null){ logger.info("FolderObserver #"+observerID+" THREAD '"+folder.getAbsolutePath()+"' stopped!"); }

		// Set only after the loop has exited and the stop message is logged.
		this.terminated=true;
    }

	public void setFolder(File folder) {
		this.folder = folder;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void stopRunning(){
		this.running = false;
	}

	public synchronized void unregisterListener(){
		this.listener=null;
	}

}
