/*
 * DataException subtype thrown by FileDataDefinition.addData for a repeated value type.
 */
package at.grid.data;

public class DoubleDefinitionException extends DataException {
  public DoubleDefinitionException() {
  }

  public DoubleDefinitionException(String msg) {
    super(msg);
  }
}
