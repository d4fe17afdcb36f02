/*
 * Implements ThemisDialog with no user interaction: each call writes to the logger of the project
 * held by the ThemisApplication singleton and, where an answer is expected, returns a fixed
 * default. Confirmations and option dialogs that return a boolean answer false, indexed choices
 * answer the last option, and input answers an empty string. Overloads taking an args array first
 * fetch the project's resource text for the id and fill its placeholders with MessageFormat. The
 * single-string variants log the text as passed, except showErrorDialog(String), which resolves it
 * as a resource id.
 */
package at.grid.themis.ontology.communication;

import at.grid.themis.ontology.ThemisApplication;

import java.text.MessageFormat;

public class ThemisDefaultDialog implements ThemisDialog {
  // Constructor
  public ThemisDefaultDialog() {
  }

  /**
   * Logs the text unchanged and answers false, so a caller using this class as its dialog always
   * takes the "not confirmed" branch.
   */
  @Override
  public boolean showConfirmDialog(String msg) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning FALSE");
    return false;
  }

  @Override
  public boolean showConfirmDialog(String msg, String title) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning FALSE");
    return false;
  }

  @Override
  public boolean showConfirmDialog(String msgID, String title, Object[] args) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    // MessageFormat replaces {0}, {1}, … with args in order, so a resource text "Delete {0}
    // entries?" with args {3} logs "Delete 3 entries?"; single quotes in the resource text act as
    // MessageFormat escapes.
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning FALSE");
    return false;
  }

  @Override
  public int showConfirmDialogWithOptions(String msgID, String title,
      Object[] args, String[] options) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance()
        .getProject()
        .getLogger()
        .warning(msg + "\n" + "  ... returning last");
    // The last index is the default answer: with three options this returns 2, and an empty array
    // gives -1.
    return options.length - 1;
  }

  @Override
  public int showConfirmDialogWithOptions(String msg, String title,
      String[] options) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning last");
    return options.length - 1;
  }

  @Override
  public void showErrorDialog(String msg) {
    // Unlike the other single-string methods, this one treats its argument as a resource id and
    // logs the looked-up text.
    String msgString = ThemisApplication.getInstance().getProject()
        .getResourceText(msg);
    ThemisApplication.getInstance().getProject().getLogger().severe(msgString);
  }

  @Override
  public void showErrorDialog(String msg, Exception e) {
    ThemisApplication.getInstance().getProject().getLogger().severe(msg);
    // Only the message reaches the logger; the stack trace goes to standard error.
    e.printStackTrace();
  }

  @Override
  public void showErrorDialog(String msgID, Object[] args) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance().getProject().getLogger().severe(msg);
  }

  @Override
  public void showInfoDialog(String msgID) {
    // The id itself is logged with no resource lookup, unlike the overload that takes args.
    ThemisApplication.getInstance().getProject().getLogger().info(msgID);
  }

  @Override
  public void showInfoDialog(String msgID, Object[] args) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance().getProject().getLogger().info(msg);
  }

  @Override
  public int showInfoOptionDialog(String msg, String title, Object[] options) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning last");
    return options.length - 1;
  }

  @Override
  public int showInfoOptionDialog(String msgID, String title, Object[] args,
      Object[] options) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning last");
    return options.length - 1;
  }

  @Override
  public String showInputDialog(String msg, String title) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning ''");
    return "";
  }

  /**
   * Returns false rather than an option index, matching the boolean signature.
   */
  @Override
  public boolean showOptionDialog(String msg, String title, Object[] options) {
    ThemisApplication.getInstance().getProject().getLogger()
        .warning(msg + "\n  ... returning FALSE");
    return false;
  }

  @Override
  public void showWarningDialog(String msg) {
    // Logged unchanged at warning level with no resource lookup.
    ThemisApplication.getInstance().getProject().getLogger().warning(msg);
  }

  @Override
  public void showWarningDialog(String msgID, Object[] args) {
    String msg = ThemisApplication.getInstance().getProject()
        .getResourceText(msgID);
    msg = MessageFormat.format(msg, args);
    ThemisApplication.getInstance().getProject().getLogger().warning(msg);
  }

}
