/*
 * A standalone terminal on standard input and output with the same reading, display and
 * progress-bar behaviour as ShellTerminal, but not derived from it. The constructor sets up the
 * streams and then calls start, whose loop has no exit condition of its own, so construction stays
 * inside the read loop. Each non-empty trimmed line goes to the distributor as a Command that
 * carries this terminal.
 */
package at.grid.cmd.terminal;

import at.grid.cmd.application.Message;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.CommandSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class TextTerminal implements CommandSource {

  private int maxDebugLevel;
  protected CommandDistributor distributor;
  protected String prompt;
  protected BufferedReader reader;
  protected PrintStream output;

  public TextTerminal(CommandDistributor d, String prompt) {
    distributor = d;
    this.prompt = new String(prompt);
    setMaxDebugLevel(2);
    reader = new BufferedReader(new InputStreamReader(System.in));
    output = new PrintStream(System.out);
    // start must come last, after reader and output are set, because its first step prints the
    // prompt and reads a line.
    start();
  }

  public void display(String msg) {
    output.println(msg);
  }

  public void displayMessage(Message msg) {
    output.println(msg.getText());
  }

  public String getIdentification() {
    return "Local Console";
  }

  public int getMaxDebugLevel() {
    return maxDebugLevel;
  }

  public PrintStream getOutputStream() {
    return output;
  }

  public void progressFinish() {
    output.println();
  }

  public void progressPrepare(int length, String label) {
    // first print out label
    output.print(label);
    output.print(" ");
    for (int i = 0; i < length; i++) {
      output.print(" ");
    }
    // Same layout as ShellTerminal: with label "Load" and length 3, this draws "Load|   |", and
    // each dot fills one blank.
    output.print("|\r" + label + "|");
  }

  public void progressPrint() {
    output.print(".");
  }

  public String readCommand() throws IOException {
    output.print(prompt);
    output.print("> ");
    return reader.readLine();
  }

  public void setMaxDebugLevel(int debugLevel) {
    maxDebugLevel = debugLevel;
  }

  public void setPrompt(String prompt) {
    this.prompt = new String(prompt);
  }

  public void start() {
    while (true) {
      try {
        // receive commands
        String line = readCommand();
        // End of input, a null line, is passed on as the command "exit".
        String input = line == null ? "exit" : line.trim();
        if (!input.equals("")) {
          distributor.distribute(new Command(this, input));
        }
      } catch (IOException e) {
        output.println("Error while reading from input stream");
      } catch (Exception e) {
        output.println("Undefined error: " + e);
      }
    }
  }

  public void toFile(File file, String content) throws IOException {
    FileWriter fwriter = new FileWriter(file);
    try {
      fwriter.write(content);
    } finally {
      fwriter.close();
    }
  }

}
