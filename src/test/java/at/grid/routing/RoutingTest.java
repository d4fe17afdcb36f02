/*
 * Checks the routing code. The sample multigraph's main must print the cheapest route. Dijkstra
 * builds its graph from the rows of an SQL query over edges and returns paths as lists of edge
 * ids.
 */
package at.grid.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class RoutingTest {

    @Test
    public void sampleMultigraphFindsTheCheapestRoute() throws Exception {
        String out = TestSupport.out(() -> SampleDWMultigraph.main(new String[0]));
        assertTrue(out, out.contains("\n[301, 304, 307]\n"));
    }

    @Test
    public void dijkstraRoutesOverTheEdgesOfAQuery() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:routing");
                Statement s = c.createStatement()) {
            s.execute("create table edge(idedge bigint, fromnode varchar, tonode varchar, time double, length double)");
            // Costs come from the time column: edges 1 and 2 take 5+5=10 from node 10 to 12, less
            // than edge 3's 20, so the path to 13 is 1, 2, 4. By length, all 1, edge 3 would win.
            // Edge 5 forms a separate piece.
            s.execute("insert into edge values (1,'10','11',5,1),(2,'11','12',5,1),(3,'10','12',20,1),(4,'12','13',1,1),(5,'20','21',1,1)");
            Dijkstra.createGraph(s.executeQuery("select * from edge"));
        }
        assertEquals(Arrays.asList(1L, 2L, 4L), Dijkstra.calcPath(10, 13));
        // Edges are also walked against their direction: 13 back to 11 uses edge 4, then edge 2.
        assertEquals(Arrays.asList(4L, 2L), Dijkstra.calcPath(13, 11));
        // no edge leads from one part of the graph to the other
        assertEquals(Arrays.asList(), Dijkstra.calcPath(10, 20));
    }
}
