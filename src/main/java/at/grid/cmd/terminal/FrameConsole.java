/*
 * A Swing window that acts as a command source. jbInit lays out an output text area above a prompt
 * label and an input field. Pressing Enter in the field trims the typed text and hands any
 * non-empty line to the inherited distributor as a Command that carries this console. Text from
 * display and displayMessage is appended to the text area, one line per call, and focus then goes
 * back to the input field.
 */
package at.grid.cmd.terminal;

import at.grid.cmd.application.Message;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FrameConsole extends FrameTerminal implements ActionListener {

  JPanel outerPanel;
  JPanel consolePanel;
  TextArea outputArea;
  JPanel inputPanel;
  TextField inputField;
  Label promptLabel;

  public FrameConsole(CommandDistributor d, String prompt) {
    super(d, prompt);
    // jbInit runs only after super has stored prompt, because the prompt label is built from it;
    // any exception during setup is only printed, and the window is left as far as it got.
    try {
      jbInit();
      setTitle("Window console");
      setVisible(true);
      toFront();
      setSize(new Dimension(600, 400));
      setForeground(Color.black);
      setBackground(Color.lightGray);
      validate();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() {
    // -- components --
    consolePanel = new JPanel(new BorderLayout(3, 3));
    inputPanel = new JPanel(new BorderLayout(3, 3));

    outputArea = new TextArea();
    // Style 0 is plain, and the fixed-width font keeps text output in aligned columns.
    outputArea.setFont(new Font("Monospaced", 0, 12));

    promptLabel = new Label(prompt + ">");
    inputField = new TextField();
    inputField.addActionListener(this);
    inputField.requestFocus();

    // -- build panels --
    inputPanel.add(promptLabel, BorderLayout.WEST);
    inputPanel.add(inputField, BorderLayout.CENTER);

    consolePanel.add(outputArea, BorderLayout.CENTER);
    consolePanel.add(inputPanel, BorderLayout.SOUTH);

    outerPanel = new JPanel(new BorderLayout());
    outerPanel.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
    outerPanel.add(consolePanel, BorderLayout.CENTER);

    // -- main components of window --
    getContentPane().setLayout(new BorderLayout(0, 0));
    getContentPane().add(outerPanel, java.awt.BorderLayout.CENTER);
  }

  // *************************************** //
  // interface ActionListener

  // triggers when <ENTER> was pressed in textfield
  public void actionPerformed(ActionEvent e) {
    // Only Enter in the input field is handled; events from any other source are ignored.
    if (e.getSource().equals(inputField)) {
      String input = inputField.getText().trim();
      inputField.setText("");
      // Blank or whitespace-only lines make no Command, but the field has been cleared either way.
      if (!input.equals("")) {
        distributor.distribute(new Command(this, input));
      }
      // The label is rebuilt from prompt after each Enter, so a prompt changed with setPrompt
      // shows here only from the next Enter on.
      promptLabel.setText(prompt + ">");
    }
  }

  // *************************************** //
  // interface CommandSource

  public void close() {
    // Closing ends the whole JVM, not just this window.
    dispose();
    System.exit(0);
  }

  public void display(String msg) {
    outputArea.append(msg + "\n");
    inputField.requestFocus();
  }

  public void displayMessage(Message msg) {
    outputArea.append(msg.getText() + "\n");
    inputField.requestFocus();
  }

  public String getIdentification() {
    return "Window Console";
  }

}
