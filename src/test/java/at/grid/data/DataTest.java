/*
 * Checks the data package: the main methods of Matrix and GPSTrackReader, GPX track parsing and
 * its elevation profile, station files and the station manager, time series arithmetic, ASCII and
 * TIFF grids, and flow direction, slope, aspect and hillshade on topographic grids. It also covers
 * inverse-distance and nearest-neighbour interpolation, integer grid arithmetic, unit conversion,
 * data type names and boxes. Inputs are small files written to a temporary folder or grids filled
 * cell by cell, chosen so each expected value can be worked out by hand. One test opens a window
 * and so needs a display.
 */
package at.grid.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.grid.TestSupport;
import at.grid.data.gps.GPSTrackReader;
import at.grid.data.grid.DataGridFloat;
import at.grid.data.grid.DataGridInt;
import at.grid.data.grid.GridGeometry;
import at.grid.data.grid.Gridpaint;
import at.grid.data.grid.TopoGrid;
import at.grid.data.interpolation.Interpolation;
import at.grid.data.interpolation.InterpolationMethod;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses a dd.MM.yyyy text to midnight of that day in the default time zone.
     */
    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("dd.MM.yyyy").parse(d);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void matrixMainRotatesTheVector() throws Exception {
        // Captures what main prints. For a roll of 45 degrees the printed vector is (0, -0.7071,
        // 0.7071).
        String out = TestSupport.out(() -> Matrix.main(new String[0]));
        assertTrue(out, out.contains("Roll = 45\n| 0.0 |\n| -0.7071067811865475 |\n| 0.7071067811865476 |"));
    }

    @Test
    public void gpsTrackReaderMainReadsTheTrackAtItsFixedPath() throws Exception {
        // main reads temp/RASCHOETZ.gpx under c: at a fixed path, so the test writes the track
        // there and deletes the c: directory afterwards.
        File dir = new File("c:");
        new File(dir, "temp").mkdirs();
        try {
            Files.write(new File(dir, "temp/RASCHOETZ.gpx").toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<wpt lat=\"47.1\" lon=\"11.1\"><name>Hut</name></wpt><trk><trkseg>"
                    + "<trkpt lat=\"47\" lon=\"11\"><ele>1000</ele></trkpt><trkpt lat=\"47\" lon=\"11\"><ele>900</ele></trkpt>"
                    + "<trkpt lat=\"47\" lon=\"11\"><ele>1300</ele></trkpt><trkpt lat=\"47\" lon=\"11\"><ele>1500</ele></trkpt>"
                    + "<trkpt lat=\"47\" lon=\"11\"><ele>1200</ele></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
            String out = TestSupport.out(() -> GPSTrackReader.main(new String[0]));
            // stride 2 samples 1000, 1300, 1200
            assertTrue(out, out.contains("Höhe von 1000 - 1300 m\nAnstieg gesamt 300 m\nAbstieg gesamt 100 m"));
            // Parsed with stride 1, all five points count: the rises from 900 to 1300 and from
            // 1300 to 1500 give 400 + 200 = 600 m up.
            GPSTrackReader reader = new GPSTrackReader();
            reader.parseGPXfile(new File(dir, "temp/RASCHOETZ.gpx"), 1);
            assertEquals(5, reader.getPositions().size());
            assertEquals("Hut", reader.getWaypoints().get(0).name);
            assertEquals(600, reader.getDeltaElevUp(), 0);
        } finally {
            at.grid.util.Util.delete(dir);
        }
    }

    @Test
    public void gpsTrackProfileStandsEachPointAtTheDistanceCoveredUpToIt() throws Exception {
        GPSTrackReader reader = new GPSTrackReader();
        // 0.009 degrees of latitude are 1000.75 m
        reader.parseGPXfile(write("track.gpx", "<gpx><trk><trkseg><trkpt lat=\"47\" lon=\"11\"><ele>1000</ele></trkpt>"
                + "<trkpt lat=\"47.009\" lon=\"11\"><ele>1100</ele></trkpt>"
                + "<trkpt lat=\"47.018\" lon=\"11\"><ele>1300</ele></trkpt></trkseg></trk></gpx>"), 1);
        // Dataset 0 of the chart is the profile. Its x values are the distance covered in km (0,
        // 1.00075 and 2.0015), and its y values are the elevations.
        XYDataset profile = reader.getChart().getXYPlot().getDataset(0);
        assertEquals(0, profile.getXValue(0, 0), 0);
        assertEquals(1.00075, profile.getXValue(0, 1), 1e-5);
        assertEquals(1100, profile.getYValue(0, 1), 0);
        assertEquals(2.0015, profile.getXValue(0, 2), 1e-5);
    }

    /**
     * A station file: header keys for the name, the short name and the coordinates, then a data
     * table whose columns are date, temp and precip. The dash on 02.01.2000 is a missing value.
     */
    private static final String STATION = "# station\nname: \"Hohe Warte\"\nshort: HW\nx: 10\ny: 20\nz: 200\n"
            + "data table(date,temp,precip)\n01.01.2000 1.5 0\n02.01.2000 2.5 -\n03.01.2000 3.5 1.25\ndata.end\n";

    /**
     * Maps the station file's keys for the name, the short name and x, y, z.
     */
    private static FileStationDefinition stationDef() {
        return new FileStationDefinition("name", "short", "x", "y", "z");
    }

    private static FileDataDefinition dataDef() throws Exception {
        // Reads the block called data by its date column from 01.01.2000 to 03.01.2000, with temp
        // as TEMP_AVE and precip as PRECIP.
        FileDataDefinition def = new FileDataDefinition("data", "date", day("01.01.2000"), day("03.01.2000"));
        def.addData("temp", DataType.TEMP_AVE);
        def.addData("precip", DataType.PRECIP);
        return def;
    }

    /**
     * Reads the raw file first, then applies the station definition and after it the data
     * definition.
     */
    private static DataStation load(File f) throws Exception {
        DataStation s = new DataStation();
        s.readFile(f);
        s.loadStationDef(stationDef());
        s.loadFileData(dataDef());
        return s;
    }

    @Test
    public void stationWrittenByWriteFileReadsBack() throws Exception {
        DataStation s = load(write("station.txt", STATION));
        assertEquals("Hohe Warte", s.getName());
        assertEquals(200, s.getCoordinates3D().z, 0);
        assertEquals(2.5, s.getDataValue(DataType.TEMP_AVE, day("02.01.2000")), 0);

        File out = new File(tmp.getRoot(), "out.txt");
        // Writing the station and reading it back must keep the short name, the whole dataset of
        // 03.01.2000, and the missing precip of 02.01.2000 as NaN.
        s.writeFile(out, stationDef(), dataDef());
        DataStation back = load(out);
        assertEquals("HW", back.getShortName());
        assertArrayEquals(s.getDataset(day("03.01.2000")), back.getDataset(day("03.01.2000")), 0);
        assertTrue(Double.isNaN(back.getDataValue(DataType.PRECIP, day("02.01.2000"))));
    }

    @Test
    public void stationTableStartingAfterTheFromDateKeepsEachValueOnItsDate() throws Exception {
        // Without its first row the table begins on 02.01.2000. The from date then has no value
        // (NaN), and later values keep their own dates instead of moving forward.
        DataStation s = load(write("late.txt", STATION.replace("01.01.2000 1.5 0\n", "")));
        assertTrue(Double.isNaN(s.getDataValue(DataType.TEMP_AVE, day("01.01.2000"))));
        assertEquals(2.5, s.getDataValue(DataType.TEMP_AVE, day("02.01.2000")), 0);
        assertEquals(3.5, s.getDataValue(DataType.TEMP_AVE, day("03.01.2000")), 0);
    }

    @Test
    public void stationManagerRefusesDuplicatesAndGapsAndCollectsValues() throws Exception {
        DataStationManager m = new DataStationManager();
        File f = write("a.txt", STATION);
        m.addStation(f, stationDef(), dataDef());
        try {
            // The same file a second time is a duplicate station and must be refused with
            // DataException.
            m.addStation(f, stationDef(), dataDef());
            fail("duplicate station added");
        } catch (DataException expected) {
        }
        // Only x differs, so station b is accepted. getValues returns one value per station, 3.5
        // from each on 03.01.2000.
        m.addStation(write("b.txt", STATION.replace("x: 10", "x: 11")), stationDef(), dataDef());
        assertArrayEquals(new double[] {3.5, 3.5}, m.getValues(DataType.TEMP_AVE, day("03.01.2000")), 0);
        try {
            // Replacing 02.01.2000 with 05.01.2000 breaks the daily sequence. The error message
            // must mention one day, and the station count stays at 2.
            m.addStation(write("c.txt", STATION.replace("x: 10", "x: 12").replace("02.01.2000", "05.01.2000")),
                    stationDef(), dataDef());
            fail("a gap in the days was accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("one day"));
        }
        assertEquals(2, m.getNoOfStations());
    }

    @Test
    public void timeSeriesSelectsAccumulatesAndSubtracts() throws Exception {
        TimeSeries ts = new TimeSeries("t", day("01.01.2000"), 1, TimeSeries.DAY, 0, 1, 5, 5);
        // Values 1, NaN and 2 on three days end on 03.01.2000. The accumulation at index 2 is 1 +
        // 2 = 3, so the missing day adds nothing.
        ts.addValue(1);
        ts.addValue(Double.NaN);
        ts.addValue(2);
        assertEquals(day("03.01.2000"), ts.getEndDate());
        assertEquals(3, ts.getAccumulation().getValue(2), 0);
        assertEquals(2, ts.getSelection(day("02.01.2000"), day("03.01.2000")).getSize());
        // later starts one day later, and minus pairs values by date: 10 - NaN is NaN, and 20 - 2
        // is 18.
        TimeSeries later = new TimeSeries("u", day("02.01.2000"), 1, TimeSeries.DAY, 0, 1, 5, 5);
        later.addValue(10);
        later.addValue(20);
        TimeSeries diff = later.minus(ts);
        assertTrue(Double.isNaN(diff.getValue(0)));
        assertEquals(18, diff.getValue(1), 0);
        try {
            // Subtracting an hourly series from a daily one throws IncompatibleDataException.
            ts.minus(new TimeSeries("h", day("01.01.2000"), 1, TimeSeries.HOUR, 0, 1, 5, 5));
            fail("different steps subtracted");
        } catch (IncompatibleDataException expected) {
        }
    }

    @Test
    public void asciiGridLoadsWritesAndRenders() throws Exception {
        // Three columns, two rows, 10 m cells and a lower-left corner at (1000, 2000); -9999 marks
        // no data.
        File f = write("dem.asc", "ncols 3\nnrows 2\nxllcorner 1000\nyllcorner 2000\ncellsize 10\nNODATA_value -9999\n"
                + "1 2 3\n4 -9999 6\n");
        TopoGrid g = new TopoGrid(f);
        // The geometry corner is the centre of the lower-left cell, 1000 + 10 / 2 = 1005.
        // getValue(column, row) counts rows from the top, so (2, 0) is 3, while the point (1005,
        // 2005) lies in the bottom-left cell, whose value is 4.
        assertEquals(1005, g.getGeometry().getCorner().x, 0);
        assertEquals(3, g.getValue(2, 0), 0);
        assertEquals(4, g.getValue(1005.0, 2005.0), 0);
        // Cell (1, 1) holds no data, and the min of 1 and the max of 6 skip it.
        assertTrue(Double.isNaN(g.getValue(1, 1)) || g.isNaN(g.getValue(1, 1)));
        assertEquals(1, g.getMin(), 0);
        assertEquals(6, g.getMax(), 0);
        File copy = new File(tmp.getRoot(), "copy.asc");
        g.writeGridAscii(copy);
        DataGridFloat back = new DataGridFloat(copy);
        assertEquals(6, back.getValue(2, 1), 0);
        // After writing and reading back, index 4 (row 1, column 1) is still no data. In the
        // colour image that cell is fully transparent (alpha 0), while the others are opaque
        // (alpha 255).
        assertTrue(back.isNaN(4));
        BufferedImage image = back.getAsImage(DataGridFloat.COLOR);
        assertEquals(0, image.getRGB(1, 1) >>> 24);
        assertEquals(255, image.getRGB(0, 0) >>> 24);
    }

    @Test
    public void topoGridRunsOffToTheSteepestNeighbourAndShowsInAFrame() throws Exception {
        // A 3 x 3 grid of 10 m cells filled with 5. Indices run row by row, so 4 is the centre and
        // 5 is its east neighbour.
        TopoGrid g = new TopoGrid(new GridGeometry(3, 3, new Coordinates2D(0, 0), 10), 5);
        g.setValue(0, 1);
        g.setValue(4, 10);
        g.setValue(5, 0);
        // 10 m down over 10 m to the east beats 9 m down over 14.1 m to the north-west
        assertEquals(5, g.singleflowdirection(4));
        // multipleflowdirection with these arguments also picks the east cell.
        assertEquals(5, g.multipleflowdirection(4, 4, 50, 0));
        // The columns are now west 15, centre 10 and east 5. The gradient is (15 - 5) / 20 m =
        // 0.5, so the slope is atan(0.5), about 26.57 degrees.
        g.setValue(5, 5);
        g.setValue(0, 15);
        g.setValue(3, 15);
        g.setValue(6, 15);
        assertEquals(Math.toDegrees(Math.atan(0.5)), g.calcSlopeAspect(1, 1)[0], 1e-9);
        // Gridpaint is a window and needs a display to show.
        Gridpaint frame = new Gridpaint(g);
        frame.setVisible(true);
        assertTrue(frame.isShowing());
        frame.dispose();
    }

    /** The plane z = a * column + b * row on a 3 x 3 grid of 10 m cells; rows count southward. */
    private static TopoGrid plane(double a, double b) {
        // Index i goes to column i % 3 and row i / 3, and its value is 100 + a * column + b * row.
        TopoGrid g = new TopoGrid(new GridGeometry(3, 3, new Coordinates2D(0, 0), 10), 0);
        for (int i = 0; i < 9; i++) {
            g.setValue(i, 100 + a * (i % 3) + b * (i / 3));
        }
        return g;
    }

    @Test
    public void topoGridAspectIsABearingInDegreesAndFlatGroundRunsToEveryNeighbour() {
        // {a, b, bearing of the downhill side clockwise from north}
        for (double[] p : new double[][] {{0, -10, 180}, {-5, -10, 153.43}, {5, -10, 206.57}, {-10, 0, 90}}) {
            assertEquals(p[2], plane(p[0], p[1]).calcSlopeAspect(1, 1)[1], 0.01);
            // createSlopeAspect must give the same aspect at the centre as calcSlopeAspect.
            assertEquals(p[2], plane(p[0], p[1]).createSlopeAspect().get("aspect").getValue(1, 1), 0.01);
        }
        // 45 degrees facing south: normal (sin 45, 0, cos 45) against the fixed light, acos(-0.5608) / acos(0.1851)
        assertEquals(1.564, plane(0, -10).getHillshade().getValue(1, 1), 1e-3);
        TopoGrid flat = new TopoGrid(new GridGeometry(3, 3, new Coordinates2D(0, 0), 10), 5);
        Set<Integer> to = new TreeSet<>();
        // On flat ground, repeated calls from the centre return each of the eight neighbours and
        // never the centre itself.
        for (int i = 0; i < 400; i++) {
            to.add(flat.multipleflowdirection(4, 4, 1, 0));
        }
        assertEquals("[0, 1, 2, 3, 5, 6, 7, 8]", to.toString());
    }

    @Test
    public void tiffGridLoadsWithItsWorldFile() throws Exception {
        // A 2 x 2 grey image with 7 at column 1, row 0 and 9 at column 0, row 1. It is saved next
        // to a world file giving a cell size of 10, -10 in y, and the top-left cell at (1000,
        // 5000).
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setSample(1, 0, 0, 7);
        img.getRaster().setSample(0, 1, 0, 9);
        File tif = new File(tmp.getRoot(), "grid.tif");
        assertTrue(ImageIO.write(img, "tiff", tif));
        write("grid.tfw", "10\n0\n0\n-10\n1000\n5000\n");
        DataGridFloat g = new DataGridFloat(tif);
        assertEquals(7, g.getValue(1, 0), 0);
        assertEquals(9, g.getValue(0, 1), 0);
        // The negative y size in the world file is stored as a positive cell size.
        assertEquals(10, g.getGeometry().getCellSizeY(), 0);
        // the world file gives the top-left cell centre
        assertEquals(7, g.getValue(1010.0, 5000.0), 0);
    }

    @Test
    public void interpolationWeighsByInverseDistance() throws Exception {
        // Two stations on the x axis: one at 0 with value 2 and one at 30 with value 8.
        Interpolation ip = new Interpolation(new Coordinates3D[] {new Coordinates3D(0, 0, 0), new Coordinates3D(30, 0, 0)});
        InterpolationMethod m = new InterpolationMethod();
        m.setMethodInverseDistance(2, 0);
        ip.setMethod(m);
        // With weights of 1 / d², the two weights are equal at x = 15, giving 5. At x = 10 the
        // result is (2 / 100 + 8 / 400) / (1 / 100 + 1 / 400) = 0.04 / 0.0125 = 3.2.
        assertEquals(5, ip.interpolate(new float[] {2, 8}, new Coordinates3D(15, 0, 0)), 1e-6);
        assertEquals(3.2, ip.interpolate(new float[] {2, 8}, new Coordinates3D(10, 0, 0)), 1e-6);
        m.setMethodNearestNeighbour(0);
        ip.setMethod(m);
        // Nearest neighbour at x = 25 takes the second station, 5 m away, with value 8.
        assertEquals(8, ip.interpolate(new float[] {2, 8}, new Coordinates3D(25, 0, 0)), 1e-6);
        // Two 30 m cells from (0, 0). Cell 1 lies at the second station and gets 8.
        DataGridFloat grid = ip.interpolateGrid(new float[] {2, 8},
                new DataGridFloat(new GridGeometry(2, 1, new Coordinates2D(0, 0), 30), 0));
        assertEquals(8, grid.getValue(1, 0), 1e-6);
        // with more stations selected the nearest one still wins, not the first
        m.setMaxNoOfStations(2);
        ip.setMethod(m);
        assertEquals(8, ip.interpolate(new float[] {2, 8}, new Coordinates3D(25, 0, 0)), 1e-6);
    }

    @Test
    public void intGridCalculatesWithFractionsAndKeepsItsNoDataCells() {
        // Two int cells of value 8, with cell 1 set to no data.
        DataGridInt g = new DataGridInt(new GridGeometry(2, 1, new Coordinates2D(0, 0), 10), 8);
        g.setValue(1, Double.NaN);
        // Fractions must be applied exactly: 8 * 0.5 = 4, then 4 / 0.25 = 16. The no-data cell
        // stays no data after each operation.
        g.calculate("*", 0.5);
        assertEquals(4, g.getIntValue(0));
        assertTrue(g.isNaN(1));
        g.calculate("/", 0.25);
        assertEquals(16, g.getIntValue(0));
        assertTrue(g.isNaN(1));
        g.calculate("+", 3);
        assertTrue(g.isNaN(1));
    }

    @Test
    public void unitsTypesAndBoxes() {
        // 1000 inches are 2540 cm, and a yard is 0.9144 m.
        assertEquals(2540, Unit.translate(Unit.INCH, Unit.CM, 1000), 1e-9);
        assertEquals(0.9144, Unit.translate(Unit.YARD, Unit.M, 1), 1e-9);
        // Different spellings and cases of a type name map to the same constants.
        assertEquals(DataType.TEMP_MIN, new DataType().parse("T_MIN"));
        assertEquals(DataType.PRECIP, new DataType().parse("Precipitation"));
        assertEquals(DataType.PRECIP_7_19, new DataType().parse("precip_7_19"));
        Box2D box = new Box2D(0, 10, 4, 2);
        assertEquals(4, box.getWidth(), 0);
        assertEquals(8, box.getHeight(), 0);
    }
}
