/*
 * Shared base for window terminals. It keeps the distributor, its own copy of the prompt text and
 * a debug-level threshold that starts at 2, and it reports that a GUI is present. The progress
 * calls do nothing here.
 */
package at.grid.cmd.terminal;

import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.CommandSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;

public abstract class FrameTerminal extends JFrame implements CommandSource {

  private int maxDebugLevel;
  protected CommandDistributor distributor;
  protected String prompt;

  public FrameTerminal(CommandDistributor d, String prompt) {
    super();
    distributor = d;
    this.prompt = new String(prompt);
    setMaxDebugLevel(2);
  }

  public int getMaxDebugLevel() {
    return maxDebugLevel;
  }

  public boolean hasGui() {
    return true;
  }

  /**
   * A level is shown when it is at or below the threshold, so with the default 2, levels 0 to 2
   * are shown and 3 is not.
   */
  public boolean isDisplayed(int debugLevel) {
    return debugLevel <= maxDebugLevel;
  }

  public void progressFinish() {
  }

  public void progressPrepare(int length, String label) {
  }

  public void progressPrint() {
  }

  public void setMaxDebugLevel(int debugLevel) {
    maxDebugLevel = debugLevel;
  }

  public void setPrompt(String prompt) {
    this.prompt = new String(prompt);
  }

  /**
   * Any existing file is overwritten, and the writer is closed even if the write throws.
   */
  public void toFile(File file, String content) throws IOException {
    FileWriter fwriter = new FileWriter(file);
    try {
      fwriter.write(content);
    } finally {
      fwriter.close();
    }
  }

}
