package at.grid.cmd.application;

import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.CommandSource;
import at.grid.cmd.target.CommandTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class CommonApplication {

	public String version;

	public CommandDistributor distributor;

	// current directory
	private File currentDir;

	// current directory for macro files
	private File macroPath;

	/**
	 * Constructor
	 * 
	 * @param dist
	 *            command distributor
	 */
	public CommonApplication(CommandDistributor dist) {
		distributor = dist;
		// new File("") resolves to the working directory at construction time; the macro path
		// starts as the same directory.
		currentDir = (new File("")).getAbsoluteFile();
		macroPath = new File(currentDir.getAbsolutePath());
	}

	/**
	 * Get formated list of commands of the given target
	 * 
	 * @return String with command list
	 */
	public String getCommandList(CommandTarget target) {
		StringBuffer sb = new StringBuffer();
		String[] commands;
		int charcount;

		commands = target.getCommandList();
		// Sorts the array returned by the target in place.
		Arrays.sort(commands);

		sb.append("    ");
		charcount = 0;
		for (int i = 0; i < commands.length; i++) {
			// The wrap check runs before appending; each entry counts its length plus its two
			// trailing spaces. E.g. after 58 counted characters, a 3-letter command (61) goes on a
			// new line.
			if (commands[i].length() + charcount > 60) {
				sb.append("\n    ");
				charcount = 0;
			}
			sb.append(commands[i].toUpperCase() + "  ");
			charcount += (commands[i].length() + 2);
		}
		return sb.toString();
	}

	/**
	 * Get current directory.
	 * 
	 * @return currentDir File object
	 */
	public File getCurrentDir() {
		return currentDir;
	}

	/**
	 * Get list of all files in current directory. Directories are marked with
	 * the prefix [dir] and files with " ".
	 * 
	 * @return String[] array of Strings of all filenames in current directory
	 */
	public String[] getDirectoryContent() {
		String[] names;
		int i;

		names = currentDir.list();
		for (i = 0; i < names.length; i++) {
			if ((new File(currentDir, names[i])).isDirectory())
				names[i] = "[dir] " + names[i];
			else
				names[i] = "      " + names[i];
		}
		// Sorting runs after prefixing, so plain files, whose prefix starts with a space, sort
		// before the "[dir] " entries.
		Arrays.sort(names);
		return names;
	}

	/**
	 * Get version of application
	 * 
	 * @return String part of the application version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Interpret macro file
	 * 
	 * @param filename
	 *            filname of file to interpret
	 * @param verbose
	 *            should commands in macro file be echoed
	 * @param source
	 *            command source
	 * @throws IOException
	 *             input/output exception
	 */
	public void runMacro(String filename, boolean verbose, CommandSource source)
			throws IOException {
		File f;
		String line, fname, dirname;
		BufferedReader in;
		int linecount;
		Command c;
		boolean messageStatus;

		f = new File(filename);
		// Lookup order: the name as given, then in the same parent with ".mac" appended if the
		// name has no dot, then that name in the macro path. E.g. "setup" tries setup, then
		// setup.mac, then macroPath/setup.mac.
		if (!f.exists()) { // maybe no path was given
			fname = f.getName();
			dirname = f.getParent();
			if (fname.indexOf(".") < 0)
				fname = fname + ".mac";
			f = new File(dirname, fname);
			if (!f.exists()) { // try default directory
				f = new File(macroPath, fname);
			}
		}
		// isFile also rejects a directory that matched the name.
		if (!f.isFile())
			throw new FileNotFoundException("Macro file '" + filename
					+ "' not found");

		in = new BufferedReader(new FileReader(f));

		// The echo state is saved so the verbose setting only lasts for this macro.
		messageStatus = distributor.getMessageHandler().isEchoOn();
		distributor.getMessageHandler().setEchoOn(verbose);

		linecount = 0;
		try {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// The line count is 1-based and includes comment and blank lines, so it matches
				// the file.
				linecount++;
				if (line.startsWith("#") || line.equals("")) // comment or empty
															// line
					continue;
				c = new Command(source, line);
				c.setExclusive(true);
				source.display(line);
				distributor.distribute(c);
				// The first distributor error ends the macro; the remaining lines are not run.
				if (distributor.hadError()) {
					throw new IOException(distributor.getErrorMessage());
				}
			}
		} catch (IOException e) {
			throw new IOException("I/O exception in macro file, line "
					+ linecount + ": " + e.getMessage(), e);
		} finally {
			distributor.getMessageHandler().setEchoOn(messageStatus);
			in.close();
		}
	}

	/**
	 * Interpret macro string
	 * 
	 * @param macro
	 *            macro string
	 * @param verbose
	 *            should commands in macro file be echoed
	 * @param source
	 *            command source
	 */
	public void runMacroString(String macro, boolean verbose,
			CommandSource source) {
		String[] lines;
		String line;
		Command c;
		boolean messageStatus;
		int linecount;

		// A trailing "\r" on each line is removed by trim(); unlike runMacro, errors are reported
		// and the run continues.
		lines = macro.split("\\n");
		messageStatus = distributor.getMessageHandler().isEchoOn();
		distributor.getMessageHandler().setEchoOn(verbose);

		linecount = 0;
		for (String line1 : lines) {
			line = line1;
			line = line.trim();
			linecount++;
			if (line.startsWith("#") || line.equals("")) // comment or empty
														// line
				continue;
			c = new Command(source, line);
			c.setExclusive(true);
			source.display(line);
			distributor.distribute(c);
			if (distributor.hadError()) {
				source.display("Error in line " + linecount);
			}
		}

		distributor.getMessageHandler().setEchoOn(messageStatus);
	}

	/**
	 * Change current directory. Dir does can be a relative path.
	 * 
	 * @param dir
	 *            path to change to
	 * @exception FileNotFoundException
	 *                Exception if dir is not a valid directory
	 */
	public void setCurrentDir(String dir) throws FileNotFoundException {
		String fullpath;
		File f;

		fullpath = dir;
		if (fullpath.equals("..")) // go down one directory level
			fullpath = currentDir.getParent();
		else if (fullpath.indexOf(":") < 0
				&& !fullpath.startsWith(File.separator)) {
			// no absolute path given, so create absolute path from relative
			// path
			fullpath = currentDir.getAbsolutePath() + File.separator + dir;
		}

		f = new File(fullpath);
		if (!f.isDirectory())
			throw new FileNotFoundException("'" + dir
					+ "' is not a valid directory");
		// The current directory changes only after the directory check has passed.
		currentDir = f;
	}

	/**
	 * Set directory for macro files, by default current directory
	 * 
	 * @param pathname
	 *            path of directory with macro files
	 */
	public void setMacroPath(String pathname) {
		macroPath = new File(pathname);
	}

	/**
	 * Set version of application
	 * 
	 * @param v
	 *            String class with version information
	 */
	public void setVersion(String v) {
		version = new String(v);
	}

}
