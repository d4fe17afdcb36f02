package at.grid.cmd;

/**
 * Define new Exception class for UserInterface
 */
public class UISystemException extends Exception {

 /**
  * Default message used when no detail is supplied.
  */
 public UISystemException() {
  super("Undefined user interface system exception");
 }

 public UISystemException(String m) {
  super(m);
 }

}
