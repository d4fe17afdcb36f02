/*
 * Shows the user's home directory as a Swing tree in a window. The frame hands a FileTreeModel, an
 * inner class, to its JTree. The model reads the file system on every call instead of caching, so
 * child counts, children and indices come straight from File.list and agree only while that
 * listing stays unchanged between calls. Editing a node's label renames the file on disk and then
 * tells the registered listeners that the node changed.
 */
package at.grid.tests;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FileTree extends javax.swing.JFrame {
    FileTreeModel model;
    /**
     * Creates new form FileTree
     */
    public FileTree() {
        initComponents();
        // The root stays a plain File, so its label is the full path, while children are TreeFile
        // nodes labelled by name alone.
        File root = new File(System.getProperty("user.home"));
        model = new FileTreeModel(root);
        fileTree.setModel(model);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        fileTree = new javax.swing.JTree();
        jLabel1 = new javax.swing.JLabel();

        // Closing the window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jScrollPane2.setViewportView(fileTree);

        jLabel1.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tree's scroll pane has a fixed preferred width of 172 pixels and the label sits to
        // its right, with a trailing gap that absorbs any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 172, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addGap(0, 190, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Nimbus is chosen only if it is installed; otherwise, or if setting it fails, the
            // default look and feel stays and the failure is logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FileTree.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Builds and shows the frame on the event dispatch thread, where Swing components are
            // meant to be created.
            public void run() {
                new FileTree().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTree fileTree;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane2;
    // End of variables declaration//GEN-END:variables

class FileTreeModel implements TreeModel {
	private File root;
	/**
	 * Raw Vector of TreeModelListener objects; the only event the model sends them is
	 * tree-nodes-changed.
	 */
	private Vector listeners = new Vector();
	public FileTreeModel(File root) {
		this.root = root;
	}
	/**
	 * Wraps child files so that toString, which JTree uses for labels, returns just the name
	 * instead of the full path.
	 */
	private class TreeFile extends File {
		public TreeFile(File parent, String child) {
			super(parent, child);
		}
		public String toString() {
			return getName();
		}	
	}
	/**
	 * Builds one event and delivers it to every registered listener in the order they were added.
	 */
	private void fireTreeNodesChanged(TreePath parentPath, int[] indices,
			Object[] children) {
		TreeModelEvent event = new TreeModelEvent(this, 
			parentPath, indices, children);
		Iterator iterator = listeners.iterator();
		TreeModelListener listener = null;
		while (iterator.hasNext()) {
			listener = (TreeModelListener) iterator.next();
			listener.treeNodesChanged(event);
		}	
	}
	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(listener);
	}
	/**
	 * Lists the directory anew and wraps the name at the index, so the index must match the
	 * listing that getChildCount counted.
	 */
	public Object getChild(Object parent, int index) {
		File directory = (File) parent;
		String[] children = directory.list();
		return new TreeFile(directory, children[index]);
	}
	/**
	 * Returns 0 for plain files and for directories whose listing is null, such as unreadable
	 * ones, so those nodes show no children.
	 */
	public int getChildCount(Object parent) {
		File file = (File) parent;
		if (file.isDirectory() && file.list() != null) {
			return file.list().length;
		}
		return 0;
	}
	/**
	 * Matches by name only, against the current listing. Returns -1 when the child is not there,
	 * as the TreeModel contract expects.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		File directory = (File) parent;
		File file = (File) child;
		String[] children = directory.list();
		for (int i = 0; i < children.length; i++) {
			if (file.getName().equals(children[i])) {
				return i;
			}
		}
		return -1;
	}
	public Object getRoot() {
		return root;
	}
	/**
	 * Only regular files are leaves; directories, and paths that no longer exist, are non-leaf
	 * nodes whose child count may be 0.
	 */
	public boolean isLeaf(Object node) {
		File file = (File) node;
		return file.isFile();	
	}
	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Called when the user finishes editing a label. The new value is expected to be the typed
	 * String; any other type throws ClassCastException.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		File oldFile = (File) path.getLastPathComponent();
		String fileParentPath = oldFile.getParent();
		String newFileName = (String) newValue;
		File targetFile = new File(fileParentPath, newFileName);
		// The rename must come before the index lookup, because the index is found by searching
		// the parent's listing for the new name. If the file was not renamed, that name is absent
		// and the index is -1.
		oldFile.renameTo(targetFile);
		File parent = new File(fileParentPath);
		int[] changedChildrenIndices = {getIndexOfChild(parent, targetFile)};
		Object[] changedChildren = {targetFile};
      // The event carries the parent path, through which tree listeners locate the changed child.
      fireTreeNodesChanged(path.getParentPath(), changedChildrenIndices, 
			changedChildren);	
	}
}
}
