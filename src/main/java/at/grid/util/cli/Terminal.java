package at.grid.util.cli;

/**
 * Interface representing an CLI enabled terminal.
 * A CLI terminal contains methods allowing for printing output and description about this terminal.
 */
public interface Terminal {

	/**
	 * Display output to the CLI attached to the calling command.
	 * @param text The text to be displayed to the console.
	 */
	public void display(final String text);
	
	/**
	 * Provides a writing which allows identifying which terminal issued the Command.
	 * @return A writing which allows identifying which terminal issued the Command.
	 */
	public String getIdentification();

}
