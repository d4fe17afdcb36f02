/*
 * Keeps an ordered, growable log of Message objects and gives each a sequential id, starting at
 * zero after construction or reset. newMessage is the one path that creates and appends entries;
 * getMessage reads them back by position, and writeFile writes them all below a header. The echo
 * flag is only stored and reported here; callers decide what it means.
 */
package at.grid.cmd.application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class MessageApplication {

 private long nextMessageId;
 private Vector<Message> list;
 private boolean echoOn;

 /**
  * The Vector grows by maxGrowth slots each time it fills; reset sets the first id to 0.
  */
 public MessageApplication(int initialCapacity, int maxGrowth) {
  list = new Vector<Message>(initialCapacity, maxGrowth);
  echoOn = false;
  reset();
 }

 public Message getMessage(int index) {
  Message msg;

  // Checks the range here so the error names this list and the bad index.
  if (index < 0 || index >= getNoOfMessages())
   throw new IndexOutOfBoundsException("Message index out of bounds "
                                       + "in MessageList " + index);
  msg = list.elementAt(index);
  return msg;
 }

 public int getNoOfMessages() {
  return list.size();
 }

 public boolean isEchoOn() {
  return echoOn;
 }

 public Message newMessage(String text, String source,
                              int debugLevel, int messageType) {
  Message msg;
  // Stops before Long.MAX_VALUE is issued, so the counter is never incremented past the largest
  // long.
  if (nextMessageId == Long.MAX_VALUE)
   throw new IndexOutOfBoundsException("Message ID "
                                     + "exceeds maximum "
                                     + "number");
  msg = new Message(text, source, debugLevel, messageType, nextMessageId);
  list.addElement(msg);
  nextMessageId = nextMessageId + 1;
  return msg;
 }

 /**
  * Clears all entries and restarts ids at 0, so ids are unique only between resets.
  */
 public void reset() {
  nextMessageId = 0;
  list.removeAllElements();
 }

 public void setEchoOn(boolean onOrOff) {
  echoOn = onOrOff;
 }

 public void writeFile(File f) throws IOException {
  FileWriter out;
  int i;
  int j;
  Message msg;
  Date date;
  String dateString;

  // Any existing file is overwritten; the finally block closes the writer even when a write fails.
  out = new FileWriter(f);
  try {
   j = getNoOfMessages();
   date = new Date();
   dateString = DateFormat.getDateTimeInstance().format(date);
   out.write("Message Log\n");
   out.write("  created : " + dateString + "\n\n");
   for (i = 0; i < j; i++) {
    msg = getMessage(i);
    out.write(msg.toString() + "\n");
   }
  } finally {
   out.close();
  }
 }

}
