package at.grid.gps.routing;

/**
 * A node of the sample network, known by its id.
 */
public class SampleVertex {

    private final Long id;

    public SampleVertex(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
