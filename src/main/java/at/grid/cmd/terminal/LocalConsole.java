/*
 * A shell terminal bound to standard input and output; it sets the inherited reader and output
 * before start or any display call can use them.
 */
package at.grid.cmd.terminal;

import at.grid.cmd.command.CommandDistributor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class LocalConsole extends ShellTerminal {

  public LocalConsole(CommandDistributor d, String prompt) {
    super(d, prompt);
    reader = new BufferedReader(new InputStreamReader(System.in));
    output = new PrintStream(System.out);
  }

  public String getIdentification() {
    return "Local Console";
  }

}
