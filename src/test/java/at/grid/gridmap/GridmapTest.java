/*
 * Tests the map-server tools and the servlet base class against a local HTTP server, files written
 * in the working folder and an in-memory H2 database. Each tool's main runs with its printed
 * output captured by TestSupport.out, and that output is checked together with the queries the
 * server recorded. The servlet tests subclass OverlayServlet to point it at H2 and give it a
 * servlet config whose context keeps attributes in a plain map. They then check how connection
 * pools are shared between instances and handed out.
 */
package at.grid.gridmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;
import at.grid.gridmap.servlet.OverlayServlet;
import at.grid.gridmap.util.AnalysePerformanceTest;
import at.grid.gridmap.util.MapExtent;
import at.grid.gridmap.util.Mapfile;
import at.grid.gridmap.util.Performance;
import at.grid.gridmap.util.PerformanceTester;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GridmapTest {

    /**
     * Started before and stopped after every test, so each test sees only its own requests in
     * queries.
     */
    private HttpServer server;
    /**
     * Filled by the server's handler threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<String>();
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request with no query string is recorded as the text "null" by String.valueOf.
            queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
            byte[] body = "<html>map</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mapserv";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void performanceTimesTheUrl() throws Exception {
        // The first argument is the request count; each of the three must reach the server once.
        String out = TestSupport.out(() -> Performance.main(new String[] {"3", url}));
        assertTrue(out, out.startsWith("... done\ncount 3\nResult:\n  ave   "));
        assertEquals(3, queries.size());
    }

    @Test
    public void performanceTesterMapModeAsksForRandomExtentsOfTheScale() throws Exception {
        // Map mode, two requests, scale 22750: each query names the fixed map file and layers and
        // a random extent.
        String out = TestSupport.out(() -> PerformanceTester.main(new String[] {"map", "2", "22750", url}));
        assertTrue(out, out.startsWith(".. done\ncount 2\nResult:"));
        assertEquals(2, queries.size());
        Matcher m = Pattern.compile("mode=map&map=/var/wwwdata/gpsserver/ticom_10.map&layers=administration\\+landcover\\+road"
                + "\\+cities\\+parking&mapext=(\\d+)\\+(\\d+)\\+(\\d+)\\+(\\d+)").matcher(queries.get(0));
        assertTrue(queries.get(0), m.matches());
        // Width and height are both 7046, what the layer-mode formula checked below gives for this
        // scale: (int) (1000 * 0.0254 / 82 * 22750) = (int) 7046.95.
        assertEquals(7046, Integer.parseInt(m.group(3)) - Integer.parseInt(m.group(1)));
        assertEquals(7046, Integer.parseInt(m.group(4)) - Integer.parseInt(m.group(2)));
    }

    @Test
    public void performanceTesterLayerModeWritesCommandsAtTheScale() throws Exception {
        // Layer mode sends nothing to the server; it only prints shell commands for the given
        // scale.
        String out = TestSupport.out(() -> PerformanceTester.main(new String[] {"layer", "1", "618300"}));
        String[] lines = out.split("\n");
        assertEquals("echo \"SCALE (1:618300)\" > /home/user/maptest/out.txt", lines[0]);
        assertEquals(52, lines.length);
        Matcher m = Pattern.compile("/usr/bin/shp2img -m /var/wwwdata/gpsserver/ticom_05.map -o /home/user/maptest/image618300_0.jpg"
                + " -l \"administration landcover road cities parking\" -e (\\d+) (\\d+) (\\d+) (\\d+) -s 1000 1000 -map_debug 3"
                + " 2>> /home/user/maptest/out.txt").matcher(lines[1]);
        assertTrue(lines[1], m.matches());
        // For 618300 the formula gives (int) 191522.2, so the extent is 191522 wide.
        assertEquals((int) (1000 * 0.0254 / 82 * 618300), Integer.parseInt(m.group(3)) - Integer.parseInt(m.group(1)));
    }

    @Test
    public void analysePerformanceTestSummarisesTheLog() throws Exception {
        // Where "z:" is not a drive, this is a folder named "z:" in the working folder; the tool's
        // log is written as maptest/out.txt beneath it.
        File dir = new File("z:");
        new File(dir, "maptest").mkdirs();
        try {
            Files.write(new File(dir, "maptest/out.txt").toPath(), ("SCALE (1:22750)\n"
                    + "[Tue Jan 22 10:21:57 2008].1 msDrawMap(): Layer 0 (road), 0.010s\n"
                    + "[Tue Jan 22 10:21:58 2008].2 msDrawMap(): Layer 0 (road), 0.030s\n"
                    + "[Tue Jan 22 10:21:58 2008].3 msDrawMap() total time: 0.100s\n").getBytes());
            String out = TestSupport.out(() -> AnalysePerformanceTest.main(new String[0]));
            // The road timings 0.010 and 0.030 print as 0.01, 0.02 and 0.03, their lowest, mean
            // and highest; the single total prints 0.1 three times.
            assertEquals("result:\n0.01\t0.02\t0.03\t   Layer 0 (road)\n0.1\t0.1\t0.1\t  TOTAL TIME\n", out);
        } finally {
            at.grid.util.Util.delete(dir);
        }
    }

    @Test
    public void mapfileWritesOneMapPerScaleRange() throws Exception {
        // Every file the test writes or the tool makes in the working folder, deleted in finally
        // whatever the outcome.
        String[] made = {"header.map", "footer.map", "data.csv", "t_01.map", "t_02.map"};
        try {
            Files.write(new File("header.map").toPath(), "MAP".getBytes());
            Files.write(new File("footer.map").toPath(), "END".getBytes());
            // Columns 3 and 4 describe layers "roads" and "dem"; the eight rows after the header
            // give, per layer, what comes out as NAME, GROUP, CONNECTIONTYPE, PROCESSING, DATA,
            // FILTER, TYPE and LABELITEM ("-" for none), and the last two rows are scale ranges
            // with each layer's class text.
            Files.write(new File("data.csv").toPath(), ("min;max;roads;dem\nmin;max;traffic;base\nmin;max;postgis;local\n"
                    + "min;max;CLOSE_CONNECTION=DEFER;-\nmin;max;the_geom from roads;-\nmin;max;kind>1;-\nmin;max;LINE;raster\n"
                    + "min;max;name;-\n'0';'50000';STYLE COLOR 0 0 0 END;DATA 'dem.tif'\n'50000';;;DATA 'dem_s.tif'\n")
                    .getBytes());
            // db and host fill the CONNECTION string; prefix names the outputs t_01.map and
            // t_02.map, one per scale-range row.
            String out = TestSupport.out(() -> Mapfile.main(new String[] {"db=gis", "host=dbhost", "prefix=t"}));
            assertEquals("saved 't_01.map'\nsaved 't_02.map'\n", out);
            String first = new String(Files.readAllBytes(new File("t_01.map").toPath()));
            assertTrue(first, first.startsWith("# SCALE RANGE 0 - 50000\nMAP\n"));
            assertTrue(first, first.contains("NAME roads\nCONNECTION 'user=mapuser host=dbhost dbname=gis'\n"
                    + "CONNECTIONTYPE postgis\nPROCESSING 'CLOSE_CONNECTION=DEFER'\nDATA 'the_geom from roads'\n"
                    + "FILTER \"kind>1\"\n    TYPE LINE\nLABELITEM 'name'\nCLASS\nSTYLE COLOR 0 0 0 END\nEND\nEND\n"));
            // Layers are numbered within each file: dem is Nr. 1 after roads here, while the
            // second file, whose roads cell is empty, leaves roads out and numbers dem 0.
            assertTrue(first, first.endsWith("# Nr. 1\nLAYER\nGROUP base\nNAME dem\nTYPE RASTER\nDATA 'dem.tif'\nEND\nEND\n"));
            String second = new String(Files.readAllBytes(new File("t_02.map").toPath()));
            assertFalse(second, second.contains("NAME roads"));
            assertTrue(second, second.contains("# Nr. 0\nLAYER\nGROUP base\nNAME dem"));
        } finally {
            for (String name : made) {
                new File(name).delete();
            }
        }
    }

    /** A servlet of another program, on the database of the test. */
    public static class Overlay extends OverlayServlet {
        /**
         * Name of the context attribute that holds the pool, so instances given the same name
         * share one pool.
         */
        final String pool;

        Overlay(String pool) {
            this.pool = pool;
        }

        /**
         * Every pool opens its connections to this named in-memory H2 database.
         */
        @Override
        public String getDbUri() {
            return "jdbc:h2:mem:overlay";
        }

        @Override
        public String getDbUser() {
            return "sa";
        }

        @Override
        public String getDbDriver() {
            return "org.h2.Driver";
        }

        @Override
        protected String getPoolAttributeName() {
            return pool;
        }

        @Override
        protected Document createDocument() {
            return new Document(new Element("overlay"));
        }

        /**
         * Gives the test access to the protected showError.
         */
        Document error(String text) {
            return showError(text);
        }
    }

    /**
     * Builds a ServletConfig whose context stores attributes in the given map, so servlets built
     * on the same map see each other's attributes; any other method of either proxy returns null.
     */
    private static ServletConfig config(Map<String, Object> attributes) {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(GridmapTest.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (p, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        default:
                            return null;
                    }
                });
        return (ServletConfig) Proxy.newProxyInstance(GridmapTest.class.getClassLoader(),
                new Class<?>[] {ServletConfig.class}, (p, method, args) -> "getServletContext".equals(method.getName())
                        ? context : null);
    }

    @Test
    public void servletsShareOnePooledDatabasePerAttribute() throws Exception {
        Map<String, Object> attributes = new HashMap<String, Object>();
        Overlay a = new Overlay("pool");
        Overlay b = new Overlay("pool");
        a.init(config(attributes));
        Object pool = attributes.get("pool");
        // The second init under the same name must reuse the stored pool, not replace it.
        b.init(config(attributes));
        assertSame(pool, attributes.get("pool"));
        Connection c = a.getConnection();
        assertTrue(c.createStatement().executeQuery("select 1").next());
        // A freed connection goes back to the shared pool, so b is handed the very connection a
        // returned.
        a.freeConnection(c);
        assertSame(c, b.getConnection());
        Overlay other = new Overlay("other");
        other.init(config(attributes));
        // A different attribute name gets a pool of its own.
        assertNotSame(pool, attributes.get("other"));
    }

    /**
     * The timeout fails the test instead of hanging if the waiting request is never served.
     */
    @Test(timeout = 20000)
    public void aRequestWaitingForAConnectionLetsAnotherFreeOne() throws Exception {
        Overlay servlet = new Overlay("busy");
        servlet.init(config(new HashMap<String, Object>()));
        List<Connection> taken = new ArrayList<Connection>();
        // The test relies on the pool handing out twenty connections and making the next caller
        // wait.
        for (int i = 0; i < 20; i++) {
            taken.add(servlet.getConnection());
        }
        FutureTask<Connection> next = new FutureTask<Connection>(servlet::getConnection);
        Thread request = new Thread(next);
        request.start();
        // Waits until the request thread is parked inside getConnection before one is freed.
        while (request.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Freeing wakes the waiting request, which receives that same connection.
        servlet.freeConnection(taken.get(0));
        assertSame(taken.get(0), next.get());
    }

    @Test
    public void overlayErrorIsADocument() {
        Document doc = new Overlay("x").error("no layer");
        assertEquals("no layer", doc.getRootElement().getChildText("error"));
        assertTrue(new MapExtent(0, 10, 0, 5).isValid());
        // With the first two values 1 then 0, the extent is invalid, whereas 0 then 10 was valid.
        assertFalse(new MapExtent("1", "0", "0", "5").isValid());
    }
}
