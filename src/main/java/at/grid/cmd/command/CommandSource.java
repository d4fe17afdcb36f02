package at.grid.cmd.command;

import at.grid.cmd.application.Message;

import java.io.File;
import java.io.IOException;

/**
 * A command source represents the origin of one or a list
 * of command statement lines.
 */
public interface CommandSource {
	
	/** Default identification of a terminal source */
	public static String identification = "Terminal";
  
	/**
	 * Display of a message text. 
	 * @param text text to be displayed
	 */
  public void display (String text);
	
	/**
	 * Displays a message to the source
	 * @param message new message to be displayed
	 */
  public void displayMessage(Message message);
  
  /**
   * Returns the origin string of the message, identifying the sender. 
   * @return unique ID string identifying the sending source of the message.
   */
  public String getIdentification();
  
	/**
	 * Finishes the progress output.
	 */
	public void progressFinish();

	/**
	 * Initialises the progress output.
	 * It is possible that the output device requires specific configuration
	 * procedures within this method.
	 */
	public void progressPrepare(int max, String txt);

	/**
	 * Prints the current progress state.
	 */
	public void progressPrint();
    
	/**
	 * Defines the prompt text for the source. This is used to create a well
	 * formated form of echo text before a new command is outputed.
	 * @param prompt new prompt text
	 */
	public void setPrompt(String prompt);
	
	/**
	 * Writes a specific output text into a text file
	 * @param text text to be written
	 * @param targetFile target file 
	 * @throws IOException 
	 */
	public void toFile (File targetFile, String text)
	throws IOException;
	
}
