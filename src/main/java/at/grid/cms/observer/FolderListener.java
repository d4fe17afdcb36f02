/*
 * Callback through which a folder watcher hands the names of newly seen files, and itself, to one
 * registered receiver.
 */
package at.grid.cms.observer;

import java.util.ArrayList;

public interface FolderListener {
	
	public void onNewFiles(FolderObserver observer, ArrayList<String> files);

}
