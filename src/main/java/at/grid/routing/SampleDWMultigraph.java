/*
 * Builds a fixed six-vertex directed weighted multigraph and finds the cheapest route between two
 * vertex ids with Dijkstra's algorithm, returning the ids of the edges walked. main times graph
 * creation and one query separately in milliseconds. createGraph must run before any lookup,
 * because getSampleVertex and getSampleEdge scan the vertex and edge sets it stores in fields.
 * Most connections are added in both directions with the same id and weight, so such an id stands
 * for a connection rather than one directed edge.
 */
package at.grid.routing;

import at.grid.gps.routing.SampleEdge;
import at.grid.gps.routing.SampleVertex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.ClassBasedEdgeFactory;
import org.jgrapht.graph.DirectedWeightedMultigraph;

public class SampleDWMultigraph {
    
    DirectedWeightedMultigraph<SampleVertex, SampleEdge> g;
    Set<SampleVertex> vertices;
    Set<SampleEdge> edges;
        
    public static void main(String[] args) {
        SampleDWMultigraph multigraph = new SampleDWMultigraph();
        Date start = new Date();
        multigraph.createGraph();
        Date mid = new Date();
        System.out.println("Time to create graph: " + (mid.getTime() - start.getTime()));
        // Worked example: from 200 the cheapest route to 205 is 200 to 202 (20), 202 to 201 (5),
        // 201 to 205 (10), total 35. This beats 200 to 203 to 205 at 40, so the call prints [301,
        // 304, 307].
        System.out.println(multigraph.calculatePath(200L, 205l).toString());
        Date end = new Date();
        System.out.println("Time to calculate path:  " + (end.getTime() - mid.getTime()));
    }
    
    public ArrayList<Long> calculatePath(Long from, Long to) {
        // Prints the direct edge between the two vertices, or null when there is none, as for 200
        // and 205.
        System.out.println("Edge :" + g.getEdge(getSampleVertex(from), getSampleVertex(to)));
        // The constructor runs the search at once; getPathEdgeList yields null when the target is
        // unreachable, and the method turns that into an empty list.
        DijkstraShortestPath<SampleVertex, SampleEdge> dijkstraAlg = new DijkstraShortestPath(g, getSampleVertex(from), getSampleVertex(to));
        List<SampleEdge> pathlist = dijkstraAlg.getPathEdgeList();
        ArrayList<Long> edgeIds = new ArrayList<Long>();
        if(pathlist == null) return edgeIds;
        
        for(SampleEdge se : pathlist) {
            edgeIds.add(se.getId());
        }
        return edgeIds;
    }
    
    // Creates example graph.
    public void createGraph() {
        // The edge factory creates a SampleEdge for each addEdge call, so the returned edge can
        // get its id afterwards; the multigraph also accepts parallel edges between the same pair.
        g = (DirectedWeightedMultigraph<SampleVertex, SampleEdge>) new DirectedWeightedMultigraph(new ClassBasedEdgeFactory<SampleVertex, SampleEdge>(SampleEdge.class));
        ArrayList<Long> nodes = new ArrayList<Long>();
        nodes.add(200L); //0
        nodes.add(201L); //1
        nodes.add(202L); //2
        nodes.add(203L); //3
        nodes.add(204L); //4
        nodes.add(205L); //5
        
        for(Long e : nodes) {
            SampleVertex v = new SampleVertex(e);
            g.addVertex(v);
        }
        
        // Must be stored before the edges are added, since every getSampleVertex lookup below
        // scans this set.
        vertices = g.vertexSet();
        
        SampleEdge s = g.addEdge(getSampleVertex(nodes.get(0)), getSampleVertex(nodes.get(2)));
        s.setId(301L);
        g.setEdgeWeight(s, 20.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(0)), getSampleVertex(nodes.get(3)));        
        s.setId(302L);
        g.setEdgeWeight(s, 10.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(2)), getSampleVertex(nodes.get(0)));
        s.setId(301L);
        g.setEdgeWeight(s, 20.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(3)), getSampleVertex(nodes.get(0)));
        s.setId(302L);
        g.setEdgeWeight(s, 10.0);
        
        // Only 303 (204 to 200) and 308 (205 to 202) are one-way; every other id appears on both
        // directions of its pair.
        s = g.addEdge(getSampleVertex(nodes.get(4)), getSampleVertex(nodes.get(0)));
        s.setId(303L);
        g.setEdgeWeight(s, 5.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(1)), getSampleVertex(nodes.get(2)));
        s.setId(304L);
        g.setEdgeWeight(s, 5.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(2)), getSampleVertex(nodes.get(1)));
        s.setId(304L);
        g.setEdgeWeight(s, 5.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(2)), getSampleVertex(nodes.get(3)));
        s.setId(305L);
        g.setEdgeWeight(s, 15.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(3)), getSampleVertex(nodes.get(2)));
        s.setId(305L);
        g.setEdgeWeight(s, 15.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(3)), getSampleVertex(nodes.get(4)));
        s.setId(306L);
        g.setEdgeWeight(s, 10.0);
                
        s = g.addEdge(getSampleVertex(nodes.get(4)), getSampleVertex(nodes.get(3)));
        s.setId(306L);
        g.setEdgeWeight(s, 10.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(1)), getSampleVertex(nodes.get(5)));
        s.setId(307L);
        g.setEdgeWeight(s, 10.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(3)), getSampleVertex(nodes.get(5)));
        s.setId(309L);
        g.setEdgeWeight(s, 30.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(4)), getSampleVertex(nodes.get(5)));
        s.setId(310L);
        g.setEdgeWeight(s, 25.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(5)), getSampleVertex(nodes.get(1)));
        s.setId(307L);
        g.setEdgeWeight(s, 10.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(5)), getSampleVertex(nodes.get(2)));
        s.setId(308L);
        g.setEdgeWeight(s, 5.0);
        
        s = g.addEdge(getSampleVertex(nodes.get(5)), getSampleVertex(nodes.get(3)));
        s.setId(309L);
        g.setEdgeWeight(s, 30.0);                
        
        s = g.addEdge(getSampleVertex(nodes.get(5)), getSampleVertex(nodes.get(4)));
        s.setId(310L);
        g.setEdgeWeight(s, 25.0);
        
        // Stored last, so getSampleEdge only works once the whole graph is built.
        edges = g.edgeSet();
    }
    
    //returns sampleEdge with given Id
    public SampleEdge getSampleEdge(Long id) {
        // Linear scan in set iteration order. For an id shared by both directions, whichever edge
        // comes first is returned, and null means no match. Before createGraph the set is null and
        // the loop throws.
        for(SampleEdge s : edges) {
            if(id.equals(s.getId())) {
                return s;
            }
        }
        return null;
    }
    
    //returns sampleVertex with given Id
    public SampleVertex getSampleVertex(Long id) {
        // Compares with equals, so boxed Long arguments match by value; an unknown id gives null.
        for(SampleVertex s : vertices) {
            if(id.equals(s.getId())) {
                return s;
            }            
        }
        return null;
    }
}
