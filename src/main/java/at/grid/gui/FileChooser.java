/*
 * Swing panel for picking a file or folder: a combo box lists the file system roots, a tree shows
 * every entry below the start folder, and a text field takes a file name. The current folder and
 * the selection mode together decide what getSelection returns, and in DIRECTORIES_ONLY mode the
 * text field is hidden and ignored. showDialog places the panel in a new modal dialog, so setters
 * called before it shape what the user sees, and getSelection is read after it returns.
 */
package at.grid.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class FileChooser extends JPanel {
	/**
	 * Selection modes stored in mode; FILES_AND_DIRECTORIES is the default.
	 */
	static public int FILES_AND_DIRECTORIES = 2;
	static public int DIRECTORIES_ONLY = 1;
	static public int FILES_ONLY = 0;

	/**
	 * Result codes; showDialog returns APPROVE_OPTION (0) in every case.
	 */
	public static int APPROVE_OPTION = 0;
	public static int CANCEL_OPTION = 1;
	private JButton btnDisk;
	private JComboBox fldDisk;
	private JTextField fldSelect;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JScrollPane scrollpane;
	private int mode = FILES_AND_DIRECTORIES;
	/**
	 * Used only as the title of the dialog that showDialog opens.
	 */
	private String dialogtitle = "Dateiauswahl";
	/**
	 * Base folder for getSelection; it is always stored as an absolute path.
	 */
	private File currentFolder;
	/**
	 * Set by the first paint, so focus moves to the file name field only once.
	 */
	private boolean focusRequested;

	/**
	 * Initializes the Form
	 */
	public FileChooser() {
		// An empty path resolves to the working directory once it is made absolute.
		this(new File(""), FILES_AND_DIRECTORIES);
	}

	public FileChooser(int type) {
		this(new File(""), type);
	}

	public FileChooser(File cdir) {
		this(cdir, FILES_AND_DIRECTORIES);
	}

	/**
	 * initComponents must run before fldDisk or scrollpane are touched, because both are null
	 * until then.
	 */
	public FileChooser(File cdir, int type) {
		// initialize currentFolder
		String name = cdir.getAbsolutePath();
		currentFolder = new File(name);

		initComponents();
		// #++ Init the Combobox
		File list[] = File.listRoots();
		// One entry per root, for example C:\ and D:\ on Windows or a single / on Unix.
		for (int i = 0; i < list.length; i++) {
			fldDisk.addItem(list[i].getAbsolutePath());
		}
		// The tree starts at cdir.
		File f = currentFolder;

		// buildTree visits every subdirectory of that folder before the panel exists, so
		// construction time grows with the size of the folder.
		DefaultMutableTreeNode root = buildTree(null, f, cdir);

		// Selecting a node only prints its label to standard output; it changes neither
		// currentFolder nor the file name field.
		JTree tree = new JTree(root);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) event
						.getPath().getLastPathComponent();

				System.out.println("You selected " + node);
			}
		});
		// #++ Load the tree

		scrollpane.getViewport().add(tree);

		add("Center", scrollpane);

		String name2 = cdir.getAbsolutePath();
		currentFolder = new File(name2);
		// The mode is applied only after the tree is built, so the tree shows both files and
		// folders whatever the type.
		mode = type;

		// Hides the name field and its label, because getSelection returns currentFolder in this
		// mode whatever they contain.
		if (mode == DIRECTORIES_ONLY) {
			fldSelect.setVisible(false);
			jLabel2.setVisible(false);
		}

	}

	private void btnDiskActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void fldDiskActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void fldDiskItemStateChanged(java.awt.event.ItemEvent evt) {
	}

	private void fldSelectActionPerformed(ActionEvent evt) {
		FilenameFilter mask = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return dir.getName().indexOf(filename) >= 0;
			}
		};
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */

	private void initComponents() {
		// All six components are created first, because the listeners and the GroupLayout below
		// refer to each of them.
		jLabel1 = new javax.swing.JLabel();
		btnDisk = new javax.swing.JButton();
		jLabel2 = new javax.swing.JLabel();
		fldSelect = new javax.swing.JTextField();
		fldDisk = new JComboBox();
		scrollpane = new JScrollPane();
		jLabel1.setText("Laufwerk");

		// ResourceBundle.getBundle throws MissingResourceException if the Bundle resource or the
		// button label key is absent, and that aborts construction.
		ResourceBundle bundle = ResourceBundle.getBundle("at/grid/gui/Bundle");
		btnDisk.setLabel(bundle.getString("FileChooser.btnDisk.label"));

		btnDisk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnDiskActionPerformed(evt);
			}
		});

		jLabel2.setText("Datei");

		fldSelect
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						fldSelectActionPerformed(evt);
					}
				});
		fldDisk.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				fldDiskItemStateChanged(evt);
			}
		});
		fldDisk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fldDiskActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the tree and both label rows share one column inside container gaps. The
		// tree (preferred 553) and the name field (preferred 524) stretch with the panel, while
		// the combo box keeps its preferred width.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																scrollpane,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																553,
																Short.MAX_VALUE)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				jLabel1)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				fldDisk,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnDisk))
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																layout
																		.createSequentialGroup()
																		.addComponent(
																				jLabel2)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				fldSelect,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				524,
																				Short.MAX_VALUE)))
										.addContainerGap()));
		// Vertically the order is drive row, then the tree, which takes any extra height
		// (preferred 234), then the name row, whose field is fixed at 22 pixels.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel1)
														.addComponent(
																fldDisk,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnDisk))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												scrollpane,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												234, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																fldSelect,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																22,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel2))
										.addContainerGap()));
	}

	/**
	 * Builds the node for dir, labelled with its absolute path, attaches it under node when node
	 * is not null, and returns it. Entries are sorted case-insensitively and each subdirectory is
	 * recursed into at once, so all folder subtrees come before the plain files, which are added
	 * last. Example: entries b.txt, A (a folder) and c.txt give the children A, b.txt, c.txt.
	 */
	DefaultMutableTreeNode buildTree(DefaultMutableTreeNode node, File dir,
			File curDir) {
		String dirName = dir.getAbsolutePath();

		File filespec = new File(dirName);
		String strPath = filespec.getPath();

		DefaultMutableTreeNode top = new DefaultMutableTreeNode(strPath);

		if (node != null) {
			node.add(top);
		}

		Vector v = new Vector();

		// list() returns null when dir is not a readable directory.
		String[] list = filespec.list();
		// unreadable directories yield no entries
		if (list == null) {
			list = new String[0];
		}

		for (int x = 0; x < list.length; x++) {
			v.addElement(list[x]);
		}

		// Sorting ignores case, so Zeta and alpha end up in the order alpha, Zeta.
		Collections.sort(v, String.CASE_INSENSITIVE_ORDER);

		Vector vFiles = new Vector();

		for (int i = 0; i < v.size(); i++) {
			String name = (String) v.elementAt(i);

			// get exact path
			String exactPath = "";

			if (strPath.equals(".")) {
				exactPath = name;
			} else {
				exactPath = strPath + File.separator + name;
			}

			File f2 = new File(exactPath);
			// Each subdirectory becomes a child subtree, built before the loop moves on.
			if (f2.isDirectory()) {
				buildTree(top, f2, curDir);
			} else { // collect files
				vFiles.addElement(name);
			}
		}

		// Files are appended after every subdirectory node, as leaves labelled with their bare
		// names.
		for (int i = 0; i < vFiles.size(); i++) {
			top.add(new DefaultMutableTreeNode(vFiles.elementAt(i)));
		}
		return top;
	}

	public File getCurrentDirectory() {
		return currentFolder;
	}

	public File getSelectedFile() {
		return getSelection();
	}

	/**
	 * Examples with currentFolder /home: DIRECTORIES_ONLY gives /home; empty text gives /home in
	 * FILES_AND_DIRECTORIES and null in FILES_ONLY; the text a.txt gives /home/a.txt in both file
	 * modes.
	 */
	public File getSelection() {
		if (mode == DIRECTORIES_ONLY) {
			return currentFolder;
		} else {
			if ("".equals(fldSelect.getText())) {
				if (mode == FILES_AND_DIRECTORIES) {
					return (currentFolder);
				} else { // mode=FILES_ONLY
					return null;
				}
			}

			return (new File(currentFolder, fldSelect.getText()));
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Only the first paint moves focus to the filename field; later repaints leave it alone.
		if (!focusRequested) {
			focusRequested = true;
			fldSelect.requestFocus(); // set focus to the filename fldSelect
		}
	}

	/**
	 * Drops a trailing /. or \. so that, for example, C:\work\. becomes C:\work; the tree and the
	 * text field are left unchanged.
	 */
	public void setCurrentDirectory(File dir) {
		String name = dir.getAbsolutePath();
		if (name.endsWith("/.") || name.endsWith("\\.")) {
			name = name.substring(0, name.length() - 2);
		}
		currentFolder = new File(name);
	}

	public void setDialogTitle(String title) {
		dialogtitle = title;
	}

	/*
	 * Set the file selection mode: FILES_ONLY, FILES_AND_DIRECTORIES
	 * or DIRECTORIES_ONLY.
	 */
	public void setFileSelectionMode(int mode) {
		this.mode = mode;

	}

	/**
	 * Set the current file selection to a file.
	 * The current directory is set on the parent directory if any.
	 * @param file File that should be selected.
	 */
	public void setSelectedFile(File file) {
		// A folder becomes the current folder; a file whose parent exists sets both the folder and
		// the name field; anything else, such as a bare name with no parent, changes nothing.
		if (file.isDirectory()) {
			// setze das Verzeichnis
			setCurrentDirectory(file);

		} else if (file.getParentFile() != null && file.getParentFile().exists()) {
			// setze das Zielverzeichnis
			setCurrentDirectory(file.getParentFile());
			// setze den Dateinamen
			fldSelect.setText(file.getName());
		}
	}

	/*
	 * Stellt den Dialog dar.
	 */
	public int showDialog(Component parent, String caption) {
		// Opens a new modal dialog on each call, waits until the user closes it and then returns 0
		// (APPROVE_OPTION).
		JDialog f = new JDialog((Frame) null, dialogtitle, true);

		f.setForeground(Color.black);
		f.setBackground(Color.lightGray);
		// Adding the panel moves it out of any dialog it was in before, so each call reuses the
		// same panel and its state.
		f.getContentPane().add(this);
		f.pack();
		f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Blocks here until the modal dialog is closed.
		f.setVisible(true);
		return 0;
	}

	/**
	 * parent is ignored; open and save both show the same dialog, titled with dialogtitle.
	 */
	public int showOpenDialog(Component parent) {
		return showDialog(parent, null);
	}

	public int showSaveDialog(Component parent) {
		return showDialog(parent, null);
	}

}
