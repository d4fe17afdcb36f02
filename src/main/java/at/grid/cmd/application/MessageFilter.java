/*
 * Declares no fields, constructors or methods, so it holds no behavior.
 */
package at.grid.cmd.application;

public class MessageFilter {

}
