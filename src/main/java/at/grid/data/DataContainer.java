/*
 * Holds TimeSeries in insertion order plus a selection of their indices, and writes them to a file
 * as a day-by-day table. Indices given to select refer to positions in tsList; only reset and
 * resetSelection clear entries, so indices stay valid between those calls. save picks all indices
 * or the selected ones, finds the widest date range, writes a header of titles and then one row
 * per day.
 */
package at.grid.data;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Container for time series with a selection of some of them
 */
public class DataContainer
{

private final int SAVE_ALL=1;
private final int SAVE_SELECTED=2;

private Vector<TimeSeries> tsList;
/**
 * Positions in tsList in the order they were selected; this order becomes the column order of
 * saveSelected.
 */
private Vector<Integer> selection;

public DataContainer()
{
    tsList = new Vector<TimeSeries>(10,10);
    selection = new Vector<Integer>(10,10);
}

/**
 * Starts from the first series' end date and replaces it whenever a later series ends after it,
 * giving the latest end; an empty index array gives null.
 */
private Date getEndDate(int[] index){
    TimeSeries ts;
    Date d;
    if (index.length>0) {
	ts=tsList.elementAt(index[0]);
	d=ts.getEndDate();
    }
    else
	d=null;
    for (int i=1; i<index.length; i++) {
	ts=tsList.elementAt(index[i]);
	if (ts.getEndDate().after(d)) d.setTime(ts.getEndDate().getTime());
    }
    return d;
}

/**
 * Mirror of getEndDate: keeps the earliest start date, or null when the array is empty.
 */
private Date getStartDate(int[] index){
    TimeSeries ts;
    Date d;
    if (index.length>0) {
	ts=tsList.elementAt(index[0]);
	d=ts.getStartDate();
    }
    else
	d=null;
    for (int i=1; i<index.length; i++) {
	ts=tsList.elementAt(index[i]);
	if (ts.getStartDate().before(d)) d.setTime(ts.getStartDate().getTime());
    }
    return d;
}


/**
 * 
 * @param output stream the data is written to
 * @param mode  SAVE_ALL or SAVE_SELECTED
 */
private void save(FileWriter output, int mode)
throws IOException{
    Date startDate, endDate;
    GregorianCalendar calendar = new GregorianCalendar();
    
    
    DateFormat df = DateFormat.getDateInstance();
    DecimalFormat cf = new DecimalFormat("0.0#");
    int[] idx;

    switch (mode) {
	
    case SAVE_SELECTED:
	idx = getSelectionIndex();
	break;
	
    case SAVE_ALL:
	idx = new int[tsList.size()];
	for (int i=0; i< idx.length; i++) idx[i]=i;
	break;
	
    // Unknown modes end the whole JVM; the null assignment only satisfies definite assignment for
    // idx.
    default: // error message
	System.out.println("FATAL ERROR in class DataContainer: unknown save definition");
	System.exit(1);
	idx=null;
    }
    startDate = getStartDate(idx);
    endDate = getEndDate(idx);

    output.write("Date");
    for (int i=0; i< idx.length; i++)
	output.write("\t"+tsList.elementAt(idx[i]).getTitle());
    output.write("\n");

    // The header is always written, so an empty selection still gives a "Date" line with nothing
    // after it.
    if (startDate==null || endDate==null) return;
    calendar.setTime(startDate);
    // The end date is inclusive: a range from the 1st to the 3rd writes three rows, one per day.
    while (!calendar.getTime().after(endDate)){
	output.write(df.format(calendar.getTime()));
	for (int i=0; i<idx.length; i++){
	    double val;
	    String s;
	    // getValue with a NaN default marks days the series does not cover; they and null series
	    // are written as "-", others with "0.0#", so 3 becomes "3.0" and 1.234 becomes "1.23".
	    if (tsList.elementAt(idx[i])!=null && 
		    !Double.isNaN(val = tsList.elementAt(idx[i]).getValue(calendar.getTime(), Double.NaN)))
		s = "\t"+cf.format(val);
	    else s = "\t-";
	    output.write(s);
	}
	output.write("\n");
	calendar.add(Calendar.DATE, 1);
    }
}


public void addTimeSeries(TimeSeries series){
    // Stores a new TimeSeries built from the argument, not the caller's object.
    tsList.addElement(new TimeSeries(series));
}


public String[] getDataList(){
    String[] dataList = new String[tsList.size()];
    for (int i=0; i<tsList.size(); i++){
	dataList[i]=getTimeSeries(i).getTitle();
    }
    return dataList;
}


public int getNoOfSelected(){
    return selection.size();
}


public TimeSeries[] getSelectedTimeSeries(){
    TimeSeries[] ts = new TimeSeries[selection.size()];
    int[] idx = getSelectionIndex();
    for (int i=0; i<idx.length; i++) ts[i] = getTimeSeries(idx[i]);
    return ts;
}


public int[] getSelectionIndex(){
    int[] list = new int[selection.size()];
    for (int i=0; i<selection.size(); i++){
	list[i]=selection.elementAt(i).intValue();
    }
    return list;
}


public int getSize(){
    return tsList.size();
}


public TimeSeries getTimeSeries(int index){
    return tsList.elementAt(index);
}


public void reset(){
    selection.removeAllElements();
    tsList.removeAllElements();
}


public void resetSelection(){
    selection.removeAllElements();
}


/**
 * writes data of all time series into the stream "output"
 */
public void saveAll(FileWriter output)
throws IOException{
    save(output,SAVE_ALL);
}

/**
 * writes data of the selected time series into the stream "output"
 */
public void saveSelected(FileWriter output)
throws IOException{
    save(output,SAVE_SELECTED);
}


/**
 * Indices outside 0 to size minus 1 throw; an index already selected is not added again.
 */
public void select(int index)
{
    if (index>=0 && index<tsList.size()){
	boolean stop=false;
	for (int i=0; !stop && i<selection.size(); i++)
	{
	    if (selection.elementAt(i).intValue()==index)
		stop = true;
	}
	if (!stop) selection.addElement(new Integer(index));
    } else
	throw new IndexOutOfBoundsException("Selection index in DataContainer out of bounds: "+index);
}


public void selectAll(){
    selection.removeAllElements();
    for (int i=0; i<tsList.size(); i++)
	selection.addElement(new Integer(i));
}


public void unselect(int index){
    for (int i=0; i<selection.size(); i++)
	if (selection.elementAt(i).intValue()==index){
	    selection.removeElementAt(i);
	    // Steps back after a removal so the element that moved into slot i is also checked.
	    i--;
	}
}


public void unselectAll(){
    selection.removeAllElements();
}


}
