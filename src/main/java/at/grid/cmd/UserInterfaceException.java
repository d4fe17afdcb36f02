/*
 * Checked exception with two constructors: one with no message and one with given text.
 */
package at.grid.cmd;

public class UserInterfaceException extends Exception {
 
 public UserInterfaceException() {
  super();
 }
 
 public UserInterfaceException(String string) {
  super(string);
 }


}
