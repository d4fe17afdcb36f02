package at.grid.data;

import at.grid.file.DataTable;
import at.grid.file.DataTableException;
import at.grid.file.FileParser;
import at.grid.file.FileParsingException;
import at.grid.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Representation of a monitoring station
 * 
 * can load, edit and write station data and related data files
 */
public class DataStation
{

/**
 * Values for status; in this class only readFile sets one, stateReady.
 */
protected final int stateEmpty = 0;
protected final int stateLoaded = 1;
protected final int stateReady = 2;

Vector<TimeSeries> series;
String name, shortName;
Coordinates3D coordinates;
int status;
String tag,comment;

FileParser parser;
Connection connection;

/**
 * One calendar is shared by loadDataFile and writeFile, so their calls on one station must not
 * overlap.
 */
GregorianCalendar calendar;

public DataStation()
{
    series = new Vector<TimeSeries>(5,1);
    name = new String(); shortName = new String();
    coordinates = new Coordinates3D();
    status = stateEmpty;
    tag = null; comment = null;
    parser = null;
    connection = null;
    
    calendar = new GregorianCalendar();
}


/**
 * Loads one column of a table of the parsed file as a daily time series.
 * 
 * @param tablename name of the table
 * @param columnName name of the value column
 * @param paramDef parameter definition of the time series
 * @param dateColumn name of the date column
 * @param fromDate first date to be stored
 * @param toDate date after which reading stops
 * @throws DataConnectionException
 * @throws ParseException
 */
private void loadDataFile(
    String tablename, 
    String columnName, int paramDef, 
    String dateColumn, Date fromDate, Date toDate) 
	throws DataConnectionException, ParseException
{
    // parser is set only by readFile, so readFile must come first.
    if (parser==null)
	throw new DataConnectionException("No file loaded");
    DataTable table = parser.getTable(tablename);
    int dateIndex = table.getColumnIndex(dateColumn);
    int keyIndex = table.getColumnIndex(columnName);
    TimeZone tz = TimeZone.getDefault();
    Date date;
    double value;
    
    // A column name that is not found is skipped without error.
    if (keyIndex>=0){
	TimeSeries timeseries = new TimeSeries(columnName,fromDate, 
		1,TimeSeries.DAY,0,paramDef,20,20);

	calendar.setTime(fromDate);
	
	if (table.getNoOfRows()>0) {
	    // Days from fromDate up to the first row have no value.
	    for (; calendar.getTime().before(table.getDate(dateIndex,0, tz)); calendar.add(Calendar.DATE,1))
		timeseries.addValue(Double.NaN);
	    calendar.setTime(table.getDate(dateIndex,0, tz));
	    // Starting one day before the first row lets the step at the top of the loop land on each
	    // row's date.
	    calendar.add(Calendar.DATE,-1); // one day back, the loop steps forward before each row
	}

	for (int i=0; i< table.getNoOfRows(); i++){
	    date = table.getDate(dateIndex, i, tz);
	    calendar.add(Calendar.DATE,1);
	    // Rows must be consecutive days from the first row on. A gap or a repeated date throws,
	    // naming the row.
	    if (!calendar.getTime().equals(date))
		throw new DataTableException(
			"Time step different from one day in file table",i);
	    value = table.getDouble(keyIndex, i);
	    // Rows before fromDate are checked but not stored. The row at or after toDate is stored,
	    // then reading stops. For fromDate the 3rd, toDate the 5th and rows from the 1st on, the
	    // 3rd to 5th are kept.
	    if (date.getTime()>=fromDate.getTime())
		timeseries.addValue(value);
	    if (date.getTime()>=toDate.getTime())
		break;
	}
	
	// The series is added even when no row was stored.
	addData(timeseries);
	
    }


}





public void addData(TimeSeries ts)
{
    series.addElement(ts);
}


public Coordinates3D getCoordinates3D()
{
    return coordinates;
}


/**
 * The first series with that ID wins; an unknown ID throws IllegalArgumentException.
 */
public TimeSeries getData(int paramDef)
{
    int idx = getDataIndex(paramDef);
    if (idx<0) throw new IllegalArgumentException("Parameter definition not found");
    return series.elementAt(idx);
}


/**
 * Matched by title; the first match wins.
 */
public TimeSeries getData(String title) 
{
    int idx=-1;
    for (int i=0; i<series.size() && idx<0; i++)
	if (series.elementAt(i).getTitle().equals(title))
	    idx=i;
    if (idx<0)
	throw new IllegalArgumentException("Parameter name not found");
    return series.elementAt(idx);
}


/**
 * 
 * @param dataindex
 * @return
 * @throws IndexOutOfBoundsException
 */
public TimeSeries getDataAt(int dataindex){
    // Only negative indexes are checked here; indexes that are too large make Vector.elementAt
    // throw ArrayIndexOutOfBoundsException.
    if (dataindex<0)
	throw new IndexOutOfBoundsException("Data index out of bounds: "+dataindex);
    return series.elementAt(dataindex);
}


/**
 * Returns -1 when no series has that ID.
 */
public int getDataIndex(int paramDef){
    int idx=-1;
    for (int i=0; i<series.size() && idx<0; i++)
	if (series.elementAt(i).getID()==paramDef)
	    idx=i;
    return idx;
}


public String[] getDataList() {
    String[] list = new String[series.size()];
    for (int i=0; i<series.size(); i++)
	list[i]=series.elementAt(i).getTitle();
    return list;
}


/**
 * Returns a comma-separated list of parameter names available for the current 
 * station.
 * 
 * @return
 */
public String getDataListAsString() {
    String[] data = getDataList();
    StringBuffer buffer = new StringBuffer();

    for (int i=0; i<data.length; i++){
	if (i>0) buffer.append(", ");
	buffer.append(data[i]);
    }
    if (data.length==0) buffer.append("no data");

    return buffer.toString();
}


public double getDataValue(int paramDef, Date date) 
{
    return getData(paramDef).getValue(date);
}


/**
 * Return value of parameter paramDef at date d. In contrast to getDataValue(int paramDef, Date d),
 * exceptions are caught and replaced by a given default value
 * 
 * @param paramDef parameter definition
 * @param d date
 * @param valueOnError default value
 * @return
 */
public double getDataValue(int paramDef, Date d, double valueOnError) 
{
    // Any exception, including an unknown parameter, yields valueOnError.
    double result;
    try {
	result = getDataValue(paramDef,d);
    } catch (Exception ex){
	result = valueOnError;
    }
    return result;
}


/**
 * One value per series in series order, NaN where a series has no value for d.
 */
public double[] getDataset(Date d) {
    double[] data = new double[series.size()];

    for (int i=0; i<series.size(); i++) 
	data[i]=getDataAt(i).getValue(d,Double.NaN);

    return data;
}


/**
 * Latest end date over all series, or null when there are none.
 */
public Date getMaxDate(){
    Date d;
    if (series.size()==0) d = null;
    else d = getDataAt(0).getEndDate();
    for (int i=1; i<series.size(); i++) 
	if (d.before(getDataAt(i).getEndDate())) d.setTime(getDataAt(i).getEndDate().getTime());
    return d;
}


public Date getMinDate(){
    Date d;
    if (series.size()==0) d = null;
    else d = getDataAt(0).getStartDate();
    for (int i=1; i<series.size(); i++) 
	if (d.after(getDataAt(i).getStartDate())) d.setTime(getDataAt(i).getStartDate().getTime());
    return d;
}


public String getName()
{
    return name;
}


public int getParamDef(int index){
    if (index<0||index>series.size())
	throw new IndexOutOfBoundsException("Index out of bounds");
    return series.elementAt(index).getID();
}


public String getShortName()
{
    return shortName;
}


public boolean hasParameter(int paramDef){
    boolean has=false;
    for (int i=0; i<series.size() && !has; i++)
	if (series.elementAt(i).getID()==paramDef)
	    has=true;
    return has;
}


/**
 * 
 * @param dataDef
 * @throws DataConnectionException
 * @throws ParseException
 */
public void loadFileData(FileDataDefinition dataDef)
    throws DataConnectionException, ParseException
{
    // Each value column is loaded on its own, with the same table, date column and date range.
    for (int i=0; i<dataDef.getNoOfData(); i++){
	loadDataFile(dataDef.keyTable, 
		dataDef.getValueDef(i), dataDef.getValueType(i),
		dataDef.keyDate, dataDef.fromDate, dataDef.toDate);
    }
    
}

/**
 * 
 * @throws DataConnectionException
 * @throws FileParsingException
 */
public void loadStationDef(FileStationDefinition stationDef)
    throws DataConnectionException, FileParsingException
{
    if (parser==null)
	throw new DataConnectionException("No file loaded");
    
    name = parser.getStringValue(stationDef.keyName);
    shortName = parser.getStringValue(stationDef.keyShortName);

    coordinates.setLocation(
	    parser.getDoubleValue(stationDef.keyX),
	    parser.getDoubleValue(stationDef.keyY),
	    parser.getDoubleValue(stationDef.keyZ));
    
}


public void readFile(File inputfile)
    throws IOException
{
    // Replaces any earlier parser; series loaded before are kept.
    parser = new FileParser(inputfile);
    parser.read();
    status=stateReady;
}


/**
 * Removes the first series with that ID; an unknown ID does nothing.
 */
public void removeData(int paramDef){
    int idx = getDataIndex(paramDef);
    if (idx>=0) series.remove(idx);
}

/**
 * 
 * @param dataindex
 * @throws IndexOutOfBoundsException
 */
public void removeDataAt(int dataindex){
    if (dataindex<0 || dataindex>=series.size())
	throw new IndexOutOfBoundsException(
		"Data index out of bounds: "+dataindex+">="+series.size());
    series.remove(dataindex);
}


public void setCoordinates3D(Coordinates3D c3D)
{
    // Copies the values into the existing object, so references from getCoordinates3D see the
    // change.
    coordinates.setLocation(c3D);
}


public void setName(String n)
{
    // A null n throws NullPointerException.
    name = new String(n);
}


public void setShortName(String sn)
{
    shortName = new String(sn);
}


/**
 * Writes the station keys, then a table with one row per day from getMinDate to getMaxDate
 * inclusive, in the form that readFile reads back. Dates are dd.MM.yyyy and missing values are "-".
 */
public void writeFile(File outputfile, FileStationDefinition stationDef, FileDataDefinition dataDef) 
throws IOException{

    DecimalFormat df = new DecimalFormat("0.0#");
    String s;
    FileWriter output = new FileWriter(outputfile);
    try {
    // Titel
    output.write("# --------------------\n");
    output.write("#  SnowReg input file\n");
    output.write("# --------------------\n");
    output.write("\n");
    // Stationsdaten
    output.write(stationDef.keyName+": \"" + getName()+"\"\n");
    output.write(stationDef.keyShortName+": " + getShortName()+"\n");
    output.write(stationDef.keyX+": " + getCoordinates3D().x+"\n");
    output.write(stationDef.keyY+": " + getCoordinates3D().y+"\n");
    output.write(stationDef.keyZ+": " + getCoordinates3D().z+"\n");
    output.write("Table.Name : " + dataDef.keyTable+"\n");
    output.write("\n");
    // Zeitreihendaten
    String[] dataList = getDataList();
    output.write(dataDef.keyTable+" table(" + dataDef.keyDate);
    for (int i=0; i<dataList.length; i++)
	output.write(","+dataList[i]);
    output.write(")\n");
    double[] values;
    Date endDate = getMaxDate();
    // Needs at least one series, since getMinDate returns null when there are none.
    calendar.setTime(getMinDate());
    while (!calendar.getTime().after(endDate)){
	Date d=calendar.getTime();
	s = Util.formatDate(d, "dd.MM.yyyy");
	output.write(s);
	values = getDataset(d);
	for (int i=0; i<values.length; i++){
	    s = Double.isNaN(values[i])? "\t-":"\t"+df.format(values[i]);
	    output.write(s);
	}
	output.write("\n");
	calendar.add(Calendar.DATE, 1);
    }
    output.write(dataDef.keyTable+".end\n");
    output.write("\n");
    output.write("# ---------------------------\n");
    output.write("#  End of file\n");
    output.write("# ---------------------------\n");
    } finally {
	output.close();
    }
}


}
