/*
 * Contract for user-facing messages: confirmations answer a boolean, option dialogs an index or
 * boolean, input a string, and info, warning and error notices return nothing. Overloads with an
 * args array pair a message id with MessageFormat arguments.
 */
package at.grid.themis.ontology.communication;

public interface ThemisDialog {

  boolean showConfirmDialog(String msgID);

  boolean showConfirmDialog(String msgID, String title);

  boolean showConfirmDialog(String msgID, String title, Object[] args);

  /**
   * The returned int is an index into options.
   */
  int showConfirmDialogWithOptions(String msgID, String title, Object[] args,
      String[] options);

  int showConfirmDialogWithOptions(String msgID, String title, String[] options);

  void showErrorDialog(String msgID);

  void showErrorDialog(String msgID, Exception e);

  void showErrorDialog(String msgID, Object[] args);

  void showInfoDialog(String msgID);

  void showInfoDialog(String msgID, Object[] args);

  int showInfoOptionDialog(String msgID, String title, Object[] options);

  int showInfoOptionDialog(String msgID, String title, Object[] args,
      Object[] options);

  String showInputDialog(String msgID, String title);

  boolean showOptionDialog(String msgID, String title, Object[] options);

  void showWarningDialog(String msgID);

  void showWarningDialog(String msgID, Object[] args);
}
