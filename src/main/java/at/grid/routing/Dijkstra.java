/*
 * Builds a weighted graph from database rows and answers shortest-path queries as lists of edge
 * ids. createGraph must run first: it replaces the static graph and the map from each edge's text
 * form to its row id, and calcPath reads both. Vertices are node ids kept as strings, so calcPath
 * turns its long arguments into the same text.
 */
package at.grid.routing;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

public class Dijkstra {
    private static SimpleWeightedGraph<String, DefaultWeightedEdge> graph;
    private static HashMap<String, Long> edgeMap = null;
    
    public static synchronized ArrayList<Long> calcPath(long fromNode, long toNode) {
        ArrayList<Long> idList = new ArrayList<Long>();

        String from = Long.valueOf(fromNode).toString();
        String to = Long.valueOf(toNode).toString();
        
        // An empty list comes back when no path exists.
        List<DefaultWeightedEdge> l = DijkstraShortestPath.findPathBetween(graph, from, to);
        if(l == null) return idList;
        for(Object edge : l) {
            String nodePair = edge.toString();
            // The key relies on DefaultWeightedEdge.toString giving "(source : target)", the same
            // text createGraph builds for each row.
            Long id = edgeMap.get(nodePair);
            idList.add(id);
        }

        return idList;
    }
    
    @SneakyThrows
    public static void createGraph(ResultSet rs) {
        graph = new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        edgeMap = new HashMap<String, Long>();
        
        while(rs.next()) {
            Long id = rs.getLong("idedge");
            String from = rs.getString("fromnode");
            String to = rs.getString("tonode");
            Double time = rs.getDouble("time");
            rs.getDouble("length");

            graph.addVertex(from);
            graph.addVertex(to);
            
            // A simple graph keeps one edge per node pair, so for a repeated pair getEdge returns
            // the existing edge and the later row's time overwrites its weight.
            graph.addEdge(from, to);
            DefaultWeightedEdge e = graph.getEdge(from, to);
            graph.setEdgeWeight(e, time);
            String nodef = "(" + from + " : " + to + ")";
            edgeMap.put(nodef, id);
        }
    }
}
