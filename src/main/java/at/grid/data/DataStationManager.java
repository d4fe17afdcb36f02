/*
 * Keeps an ordered list of DataStation objects and answers lookups by each station's position in
 * that list. Stations are added either ready-made or built from a file. For a file, the station
 * definition is loaded before the duplicate check, and the data only after that check passes.
 * Index arrays from getStationIndexList feed getValues, getStations, getStationList and
 * getCoordinates3D. Those indices stay valid only until a station is removed, because removal
 * shifts later stations down by one.
 */
package at.grid.data;

import at.grid.file.DataTableException;
import at.grid.file.FileParsingException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class DataStationManager {

    /**
     * Insertion order is the index order used by every index-based method here.
     */
    private Vector<DataStation> station; // stations

    public DataStationManager() {
	// Starts with room for five stations and grows by one slot each time it overflows.
	station = new Vector<DataStation> (5, 1);
    }

    public void addStation(DataStation ss) {
	// Adds without the duplicate check that the file-based overload applies.
	station.addElement(ss);
    }

    public void addStation(File f, FileStationDefinition stationDef, FileDataDefinition dataDef)
	throws DataException, IOException, ParseException {

	try {
	    DataStation s = new DataStation();
	    s.readFile(f);
	    // Loaded before hasStation, which compares name and coordinates; file data is read only
	    // once the station is known not to be listed.
	    s.loadStationDef(stationDef);
	    if (hasStation(s)) {
		throw new DataException("Station is already in the list");
	    } else {
		s.loadFileData(dataDef);
		station.addElement(s);
	    }

	} catch (DataTableException e) {
	    // Table errors are rethrown as a parsing error that carries only the original message.
	    throw new FileParsingException("Error while parsing table: " + e.getMessage());
	}
    }

    public Coordinates3D [] getCoordinates3D(int[] index) {
	Coordinates3D[] c = new Coordinates3D [index.length]; 
	for (int i = 0; i < index.length; i++) {
	    c[i] = station.elementAt(index[i]).getCoordinates3D();
	}
	return c;
    }

    public int getNoOfStations() {
	return station.size();
    }

    public DataStation getStation(int index) {
	if (index < 0 || index >= station.size()) {
	    throw new IndexOutOfBoundsException("Station index out of range: " + index);
	}
	return station.elementAt(index);
    }

    /**
     * Collects matches in a full-size scratch array, then copies the first hits entries. For
     * example, four stations where only 1 and 3 have the type give [1, 3], and no matches give an
     * empty array.
     */
    public int [] getStationIndexList(int dataType) {
	int [] index = new int[station.size()];
	int hits = 0;
	for (int i = 0; i < station.size(); i++) {
	    if ( (station.elementAt(i)).hasParameter(dataType) ) {
		index[hits] = i;
		hits++;
	    }
	}
	int [] rest = new int[hits];
	for (int i = 0; i < hits; i++) {
	    rest[i] = index[i];
	}
	return rest;
    }

    public String[] getStationList() {
        String[] liste = new String[getNoOfStations()];
        for (int i = 0; i < getNoOfStations(); i++ ) {
            liste[i] = new String(getStation(i).getName());
        }
        return liste;
    }

    public String[] getStationList(int[] station_index) {
        String[] liste = new String[station_index.length];
        for (int i = 0; i < station_index.length; i++ ) {
            liste[i] = new String(getStation(station_index[i]).getName());
        }
        return liste;
    }
    
    public DataStation[] getStations() {
        DataStation[] _stations = new DataStation[station.size()];
        for (int i = 0; i < station.size(); i++) {
            _stations[i] = station.elementAt(i);
        }
        return _stations;
    }

    public DataStation[] getStations(int[] index) {
        DataStation[] _stations = new DataStation[ index.length ];
        for (int i = 0; i < index.length; i++) {
            _stations[i] = station.elementAt(index[i]);
        }
        return _stations;
    }

    /**
     * Uses every station carrying paramType, so the values line up with
     * getStationIndexList(paramType).
     */
    public double [] getValues(int paramType, Date timeStep) {
	return getValues(paramType, getStationIndexList(paramType), timeStep);
    }

    /**

    For a given parameterType and timeStep the array of values of this
    parameterType is returned for all stations given by their index in
    the station list.

    @param paramType parameter type code
    @param index indices of the stations in the station list
    @param timeStep Date for which values are returned
    @return double array containing values of parameter type, NaN if value is not defined

    */
    public double [] getValues(int paramType, int [] index, Date timeStep) {
	double [] values = new double[index.length];
	int i;
	for (i = 0; i < index.length; i++) {
	    // NaN is passed as the fallback for a time step without data.
	    values[i] = station.elementAt(index[i]).getData(paramType).getValue(timeStep, Double.NaN);
	}
	return values;
    }

    public boolean hasStation(DataStation ss) {
	boolean hits = false;
	// Stops at the first station with an equal name and equal coordinates.
	for (int i = 0; (i < station.size()) && !hits; i++) {
	    DataStation s = station.elementAt(i);
	    if ( ss.name.equals( s.name) && ss.coordinates.equals( s.coordinates) ) {
		hits = true;
	    }
	}
	return hits;
    }

    public void removeAllStations() {
        station.removeAllElements();
    }

  public void removeStation(int _index) {
    // Later stations shift down, so indices obtained earlier that point past this one become
    // stale.
    if ( _index < 0 || _index >= station.size() ) {
      throw new IndexOutOfBoundsException("Index out of range");
    }
    station.removeElementAt(_index);
  }

}
