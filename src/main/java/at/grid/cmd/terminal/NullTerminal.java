/*
 * A command source with no input of its own. Messages go straight to System.out, the debug level
 * is fixed at 2, and the setters, progress calls and file writes do nothing. getOutputStream
 * returns null rather than a stream.
 */
package at.grid.cmd.terminal;

import at.grid.cmd.application.Message;
import at.grid.cmd.command.CommandSource;

import java.io.File;
import java.io.PrintStream;

public class NullTerminal implements CommandSource {

  public NullTerminal() {
  }

  public void display(String msg) {
    System.out.println(msg);
  }

  public void displayMessage(Message msg) {
    display(msg.getText());
  }

  public String getIdentification() {
    return "Null Console";
  }

  public int getMaxDebugLevel() {
    return 2;
  }

  public PrintStream getOutputStream() {
    return null;
  }

  public void progressFinish() {
  }

  public void progressPrepare(int length, String label) {
  }

  public void progressPrint() {
  }

  public void setMaxDebugLevel(int debugLevel) {
  }

  public void setPrompt(String prompt) {
  }

  public void toFile(File file, String content) {
  }

}
