/*
 * Holds one log entry: its text, source, debug level, type code and id, plus the time stamped when
 * the constructor runs. The constructor is protected, so entries are made from this package or a
 * subclass, as MessageApplication does when it assigns each id in turn. toString renders the entry
 * as one line holding the upper-cased source, a type label and a locale-formatted date.
 */
package at.grid.cmd.application;

import java.text.DateFormat;
import java.util.Date;

public class Message {

 private long messageId;

 private int debugLevel;
 private int messageType;         // OK, PROBLEM, ERROR, STATUS, COMMAND, INFO
 private String text;
 private String source;
 private Date   date;

 public static final int OK      = 0;
 public static final int PROBLEM = 1;
 public static final int ERROR   = 2;
 public static final int STATUS  = 3;
 public static final int COMMAND = 4;
 public static final int INFO    = 5;

 /**
  * A null text or source throws a NullPointerException here, since each is copied with new String.
  */
 protected Message(String text, String source,
                   int debugLevel, int messageType,
                   long messageId) {
  this.text = new String(text);
  this.source = new String(source);
  this.debugLevel = debugLevel;
  this.messageType = messageType;
  this.messageId = messageId;
  this.date = new Date();
 }

 public Date getDate() {
  return date;
 }

 public int getDebugLevel() {
  return debugLevel;
 }

 public long getMessageId() {
  return messageId;
 }

 public int getMessageType() {
  return messageType;
 }

 public String getSource() {
  return source;
 }

 public String getText() {
  return text;
 }

 /**
  * Labels the code passed in rather than this message's own type; codes not listed fall to
  * UNKNOWN.
  */
 public String getTypeText(int mType) {
  String ret;

  switch (mType) {
   case PROBLEM: ret = "PROBLEM"; break;
   case ERROR:   ret = "ERROR";   break;
   case STATUS:  ret = "STATUS";  break;
   case COMMAND: ret = "COMMAND"; break;
   case INFO:    ret = "INFO"; break;
   default: ret = "UNKNOWN";
  }
  return ret;
 }

 /**
  * For example, source "io", type ERROR and text "failed" give "[IO] ERROR: failed (" followed by
  * the date and ")".
  */
 @Override
 public String toString() {
  StringBuffer sb = new StringBuffer();
  sb.append("[" + source.toUpperCase() + "] ");
  sb.append(getTypeText(messageType) + ": ");
  sb.append(text);
  sb.append(" (" + DateFormat.getDateTimeInstance().format(date) + ")");
  return sb.toString();
 }
}
