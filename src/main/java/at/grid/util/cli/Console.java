package at.grid.util.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Interaction layer between the user and the application, offering text input and output abstracting from the underlying system.
 */
public class Console implements Terminal {
	
	protected CLIApplication application;

	/**
	 * The current prompt
	 */
	protected String prompt;
	
	/**
	 * Reader fetching input from the input stream
	 */
	protected BufferedReader reader;
	
	/**
	 * Output channel for data to screen channel
	 */
	protected PrintStream output;
	
	/**
	 * Create new Console object, based on System.in as input stream and System.out as output stream.
	 * @param application The application executing the commands
	 * @param prompt Initial prompt shown at the beginning of each input line
	 */
	public Console(CLIApplication application, String prompt) {
		// The constructor never returns, because start() loops until an action ends the process.
		// getInputStream and getOutputStream are called from here, so overrides run before
		// subclass fields are set.
		super();
		this.application = application;
		this.prompt = prompt;
		reader = new BufferedReader(new InputStreamReader(getInputStream()));
		output = new PrintStream(getOutputStream());
		start();
	}
	
	/**
	 * Display some text on the output stream followed by a new line.
	 * @param text The text to be displayed
	 */
	@Override
	public void display(final String text) {
		output.println(text);
	}
	
	/**
	 * Returns a descriptive writing associated with this Terminal
	 * @return A descriptive writing associated with this Terminal
	 */
	@Override
	public String getIdentification() {
		return "Local Console";
	}
	
	/**
	 * Returns the InputStream this Console reads from.
	 * @return The InputStream of this Console, System.in. 
	 */
	public InputStream getInputStream() {
		return System.in;
	}
	
	/**
	 * Returns the PrintStream associated with this Console.
	 * @return The PrintStream associated with this Console.
	 */
	public PrintStream getOutputStream() {
		return System.out;
	}
	
	/**
	 * To be used when using progressPrint to finish the printing of progress and returning to a regular line operation.
	 */
	public void progressFinish() {
		output.println();
	}
	
	/**
	 * Used whenever some progress must be printed to the console.
	 * <p>
	 * Initialize progress run by printing the provided message followed by a progress bar of the given length.
	 * </p>
	 * @param length
	 * @param message
	 */
	public void progressPrepare(final int length, final String message) {
		// Draws the message and a blank bar of length cells closed by '|', then returns the
		// carriage and reprints "message|" so the dots from progressPrint fill the bar. With
		// length 3 and "Load", the line shows "Load|   |" and later "Load|...|".
		output.print(message);
		output.print(" ");
		for (int i = 0; i < length; i++) {
			output.print(" ");
		}
		output.print("|\r" + message + "|");
	}
	
	/**
	 * To be used to print the progress run - must always be called after a progressPrepare call.
	 */
	public void progressPrint() {
		output.print(".");
	}

	/**
	 * Read the command line by acquiring  a full line of data from the input stream.
	 * @return The String read from the input channel, might be empty.
	 * @throws IOException Thrown whenever any input/output error occurrs.
	 */
	public String readCommand() throws IOException {
		// With the prompt "app" the user sees "app> ".
		output.print(prompt);
		output.print("> ");
		return reader.readLine();
	}
	
	/**
	 * Sets the prompt to be printed from now on.
	 * @param prompt The string to be printed as the prompt.
	 */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
	
	/**
	 * Start the terminal processing
	 */
	public final void start() {
		while (true) {
			try {
				// Blank lines are ignored; the end of the input runs exit. Any exception is reported
				// and the loop carries on with the next line.
				String line = readCommand();
				String command = line == null ? "exit" : line.trim();
				if (!command.equals("")) {
					application.execute(new Command(this, command));
				}
			} catch (IOException e) {
				output.println("Error while reading from input stream: " + e.getLocalizedMessage());
			} catch (Exception e) {
				output.println("Undefined error: " + e.toString());
				e.printStackTrace(output);
			}
		}		
	}
	
}
