package at.grid.themis.ontology;

/**
 * Width and height of an image in pixels, free of AWT so that Android can hand it back from its
 * OntologyImageHandler.
 */
public class Dimension {

    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
