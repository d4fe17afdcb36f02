package at.grid.data.gps;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Represents the data of a GPS track, contained in a GPX file. 
 * Currently the following features of GPX files are recognised and supported:
 * <ul><li>trk (with ele nodes as children of its trkseg nodes, 
 * providing absolute elevation)
 * </li><li>wpt</li></ul>
 *
 */
public class GPSTrackReader {

	/**
	 * Nothing in this class assigns difficulty, type, title, description or distance, so their
	 * getters return defaults unless a subclass or package code sets them.
	 */
	int difficulty; 
	int type; 
	ArrayList<GPSPosition> positions = new ArrayList<GPSPosition>();
	ArrayList<GPSWaypoint> waypoints = new ArrayList<GPSWaypoint>(); 
	String title;
	String description;
	double distance; 
	/**
	 * -1 marks the reader as not valid, as tested in isValid().
	 */
	int id = -1;
	/**
	 * These start outside any realistic elevation so the first parsed value replaces both; if no
	 * ele is ever parsed, getMinElev() returns 999999 and getMaxElev() -999999.
	 */
	double minElev = 999999;
	double maxElev = -999999;
	double deltaElevUp = 0; 
	double deltaElevDown = 0;

	/**
	 * Test program.
	 * @param args
	 * @throws IOException
	 * @throws JDOMException 
	 */
	public static void main(String[] args) throws IOException, JDOMException {
		GPSTrackReader reader = new GPSTrackReader();
		reader.parseGPXfile(new File("c:/temp/RASCHOETZ.gpx"), 2);
		System.out.println("Höhe von "+(int)reader.getMinElev()+" - "+(int)reader.getMaxElev()+ " m");
		System.out.println("Anstieg gesamt "+(int)reader.getDeltaElevUp()+ " m");
		System.out.println("Abstieg gesamt "+(int)reader.getDeltaElevDown() + " m");
	}

	/**
	 * Fills positions and waypoints from a parsed GPX document. Only the two lists are reset, so
	 * the elevation totals and extremes keep adding up across repeated parses on the same reader.
	 */
	private void parseGPXfile(Document doc, int pointStride) {
		Element _trk = null;
		Element _trkpt = null;
		Element _wpt = null;
		Element _gpx = doc.getRootElement(); 


		// Child lookups use the root's namespace so they match GPX files that declare a default
		// namespace; lat and lon are unqualified attributes and are read without one.
		Namespace namespace = _gpx.getNamespace();
		positions = new ArrayList<GPSPosition>(); 
		waypoints = new ArrayList<GPSWaypoint>();
		List<Element> listTrk = _gpx.getChildren("trk", namespace);
		Iterator<Element> itTrk = listTrk.iterator();
		int ix=0;
		// Sentinel meaning no earlier sampled elevation. The first sampled point then falls into
		// the else branch but is excluded by the != check, so it adds nothing to either total.
		double prevEle = 999999;
		// loop over all tracks
		while(itTrk.hasNext()) {
			_trk = itTrk.next();				
			
			List<Element> listTrkseg = _trk.getChildren("trkseg", namespace);
			Iterator<Element> itTrkseg = listTrkseg.iterator();
			// loop over all track segments
			while(itTrkseg.hasNext()) {				
				Iterator<Element> itTrkpt = itTrkseg.next().getChildren("trkpt", namespace).iterator();
				// loop over all track points
				while(itTrkpt.hasNext()) {
					_trkpt = itTrkpt.next();
					// A missing or unparsable ele leaves this at 0. The point is still added to
					// positions with elevation 0 but is left out of the statistics.
					double ele = 0;
					try {
						ele = Double.parseDouble(_trkpt.getChildText("ele", namespace));
						// The stride thins only the points used for the elevation statistics.
						// Every trkpt with parsable lat/lon is still added to positions.
						if (ix % pointStride == 0) {
							if (minElev > ele)
								minElev = ele;
							if (maxElev < ele)
								maxElev = ele;
							// Example: sampled elevations 100, 130, 120 give deltaElevUp 30 and
							// deltaElevDown 10. An equal elevation goes to the else branch and
							// adds 0.
							if (prevEle<ele) {
								deltaElevUp += (ele-prevEle); 
							} else if (prevEle!=999999) {
								deltaElevDown += (prevEle-ele);
							}
							prevEle=ele;
						}
					} catch (Exception e) {}
					String lat;
					String lon;
					// load track points 
					try {
						lat = _trkpt.getAttributeValue("lat");
						lon = _trkpt.getAttributeValue("lon");
						positions.add(new GPSPosition(
								Double.parseDouble(lat),
								Double.parseDouble(lon),
								ele));
					} catch (Exception e) {
						Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Invalid point: "+e.getMessage(), e);						
					}
					// Counts every trkpt, including skipped ones, so the stride is applied to the
					// raw point sequence.
					ix++;
				}
			}			
		}
		// load waypoints
		List<Element> listWpt = _gpx.getChildren("wpt", namespace);
		Iterator<Element> itWpt = listWpt.iterator();
		while(itWpt.hasNext()) {
			_wpt = itWpt.next();
			// Unlike trackpoints, a waypoint with missing or unparsable lat/lon ends the whole
			// parse with an unchecked exception.
			String lat = _wpt.getAttributeValue("lat");
			String lon = _wpt.getAttributeValue("lon");
			String name = _wpt.getChildText("name", namespace);			
			waypoints.add(new GPSWaypoint(Double.parseDouble(lat), Double.parseDouble(lon), name));
		}
	}

	/**
	 * Return a jfreechart of this GPSTrack. 
	 * 
	 * @return jfreechart
	 */
	public JFreeChart getChart() {
		JFreeChart chart = ChartFactory.createXYAreaChart(
				"", "Distanz",        "", null,
				PlotOrientation.VERTICAL, true, true, false       
		); 
		chart.removeLegend();
		XYPlot xyplot = chart.getXYPlot();
		xyplot.setBackgroundPaint(new Color(0.9f,0.9f,0.9f));
		xyplot.setDomainGridlinePaint(Color.DARK_GRAY);
		xyplot.setRangeGridlinePaint(Color.DARK_GRAY);
		XYSeriesCollection dataset1 = new XYSeriesCollection();

		XYSeries profile = new XYSeries("Profil"); 
		// dist is the cumulative length in metres from lat/lon, each segment on a sphere of the
		// earth's mean radius. Dividing by 1000 turns metres into kilometres on the axis.
		double dist = 0;
		boolean first = true;
		double prevLat = 0;
		double prevLon = 0; 
		for (GPSPosition p : getPositions()) {
			// The point is added after its own segment is summed, so each point is plotted at the
			// distance covered up to it. The first point is at 0.
			if (first) {
				first= false;
			} else {
				double dLat = Math.toRadians(p.lat-prevLat);
				double dLon = Math.toRadians(p.lon-prevLon)*Math.cos(Math.toRadians((p.lat+prevLat)/2));
				dist += 6371000*Math.sqrt(dLat*dLat+dLon*dLon);
			}
			profile.add(dist/1000, p.ele);
			prevLat = p.lat;
			prevLon = p.lon;
		}

		dataset1.addSeries(profile);


		NumberAxis domainAxis = new NumberAxis();
		if (dist > 0)
			domainAxis.setRange(0.0, dist/1000);
		// The tick spacing widens with track length. For example, 60000 m gives a 60 km axis with
		// ticks every 20 km, and anything up to 10000 m gets ticks every 2 km.
		double sw = 2;
		if (dist > 150000)
			sw=50;
		else if (dist > 50000)
			sw=20;
		else if (dist > 20000)
			sw=10;
		else if (dist > 10000)
			sw=5;
		domainAxis.setTickUnit(new NumberTickUnit(sw));
		xyplot.setDomainAxis(domainAxis);
		xyplot.setDomainAxisLocation(AxisLocation.TOP_OR_RIGHT);

		NumberAxis rangeAxis1 = new NumberAxis();
		// The elevation axis is fixed at 500 to 2500; profiles outside this band are clipped.
		rangeAxis1.setRange(500, 2500);
		rangeAxis1.setTickUnit(new NumberTickUnit(500));
		rangeAxis1.setTickMarksVisible(false);
		rangeAxis1.setVisible(true);

		xyplot.setRangeAxis(0, rangeAxis1);
		xyplot.setDataset(0, dataset1);
		xyplot.setRenderer(0, new XYAreaRenderer(XYAreaRenderer.AREA));
		xyplot.getRendererForDataset(xyplot.getDataset(0)).setSeriesPaint(0, new Color(10,10,100));
		xyplot.mapDatasetToRangeAxis(0, 0);

		return chart;
	}

	/**
	 * Cumulated elevation loss during track.
	 * @return elevation loss in meters. 
	 */
	public double getDeltaElevDown() {
		return deltaElevDown;
	}

	/**
	 * Cumulated elevation gain during track. 
	 * @return elevation gain in meters.  
	 */
	public double getDeltaElevUp() {
		return deltaElevUp;
	}

	public String getDescription() {
		return description;
	}

	public int getDifficulty() {
		return difficulty;
	}

	/**
	 * Get total track length, in meters.
	 * @return track length
	 */
	public double getDistance() {
		return distance;
	}


	public int getId() {
		return id;
	}

	/**
	 * Get the highest position of track. 
	 * @return elevation in meters. 
	 */
	public double getMaxElev() {
		return maxElev;
	}
	/**
	 * Get the lowest position of track. 
	 * @return elevation in meters. 
	 */
	public double getMinElev() {
		return minElev;
	}
	/**
	 * Return all track positions.
	 * @return Arraylist of GPSPosition 
	 */
	public List<GPSPosition> getPositions() {
		return positions;
	}
	/**
	 * Get title of track. 
	 * @return title as String
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * get type of activity. 
	 * @return type of activity
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get all waypoint markers.
	 * @return Arraylist of GPSWaypoint
	 */
	public List<GPSWaypoint> getWaypoints() {
		return waypoints;
	}

	public boolean isValid() {
		return id>=0;
	}


	/**
	 * Load a GPS track by reading a GPS file.
	 * Currently only GPX files are supported. 
	 * @param gpxFile GPX file. 
	 * @param pointStride Track point density: A stride of '2'  takes every second trkpt. A stride of '1' takes all trkpt. 
	 * Large strides save RAM and load time, but usually decrease the preciseness and quality of your track. 
	 * 0 or negative values are not permitted. 
	 * @see GPSTrackReader.parseGPXfile(URL url)
	 * @throws IOException
	 * @throws JDOMException
	 */
	public void parseGPXfile(File gpxFile, int pointStride) throws IOException, JDOMException {
		SAXBuilder parser = new SAXBuilder();
		// external entities are not needed for GPX data
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = parser.build(gpxFile); 
		parseGPXfile(doc, pointStride);
	}

	/**
	 * Load a GPS track by reading a GPS file.
	 * Currently only GPX files are supported. 
	 * @param gpxUrl Location of the GPX file. 
	 * Not ALL URLs can be parsed!
	 * If the SAX-Parser encounters problems with the urls content, 
	 * JDOMParseException will be thrown.  
	 * In case this method does not work at all for you, 
	 * maybe you should try GPSTrackReader.parseGPXfile(File xmlFile, int pointStride). 
	 * @param pointStride Track point density: A stride of '2'  takes every second trkpt. A stride of '1' takes all trkpt. 
	 * Large strides save RAM and load time, but usually decrease the preciseness and quality of your track. 
	 * 0 or negative values are not permitted. 
	 * @see GPSTrackReader.parseGPXfile(File)
	 * @throws IOException
	 * @throws JDOMParseException 
	 */
	public void parseGPXfile(URL gpxUrl, int pointStride) throws IOException, JDOMException {
		SAXBuilder parser = new SAXBuilder();
		// external entities are not needed for GPX data
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = parser.build(gpxUrl); 
		parseGPXfile(doc, pointStride);
	}


	/**
	 * Create a jframe and embedd the track chart in it. 
	 *
	 */
	public void plot() {
		ChartPanel chartPanel = new ChartPanel(getChart()); 
		JFrame frame = new JFrame("Diagram");
		frame.setSize(500,100);
		frame.setContentPane(chartPanel);
		frame.setVisible(true);
	}
}
