package at.grid.gps.routing;

import org.jgrapht.graph.DefaultWeightedEdge;

/**
 * A weighted edge of the sample network that carries the id of its link.
 */
public class SampleEdge extends DefaultWeightedEdge {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
