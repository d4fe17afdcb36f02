/*
 * Paints a background image scaled to fit the panel and centred, then draws each visible geometry
 * over it in its display style. paintComponent stores the scale and offsets in fields, and
 * image2screen and the geometries, which are handed this panel, read them. getAsBufferedImage sets
 * those fields to scale 1 and offset 0 for the time it draws, so the same drawing code produces
 * output at the image's own size, and then puts them back.
 */
package at.grid.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Shows a background image (a plan or a photo) scaled to fit the panel, with SimpleGeometry overlays
 * drawn in their display styles. Geometries are given in image coordinates.
 */
public class ImagePanel extends JPanel {

	private final Logger logger;
	private BufferedImage image;
	private final ArrayList<SimpleGeometry> geometries = new ArrayList<SimpleGeometry>();
	/**
	 * scale and the two offsets map image to screen coordinates; until the first paint they map
	 * each point to itself.
	 */
	private double scale = 1;
	private double offsetX = 0;
	private double offsetY = 0;

	public ImagePanel() {
		this(Logger.getLogger("grid"));
	}

	public ImagePanel(Logger logger) {
		this.logger = logger;
		setBackground(Color.WHITE);
	}

	public void setBackgroundImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	public void addGeometry(SimpleGeometry geometry) {
		geometries.add(geometry);
		repaint();
	}

	public void removeGeometries() {
		geometries.clear();
		repaint();
	}

	/**
	 * Converts image coordinates to the panel's screen coordinates.
	 */
	public Point image2screen(double x, double y) {
		// With scale 0.5 and offsets (0, 100), image point (200, 100) becomes screen point (100,
		// 150).
		return new Point(offsetX + x * scale, offsetY + y * scale);
	}

	/**
	 * Renders the image at its own size, with the geometries drawn on it when asked.
	 */
	public BufferedImage getAsBufferedImage(boolean withGeometries) {
		// A background image must be set before this is called, because its size gives the size of
		// the result.
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		double oldScale = scale, oldX = offsetX, oldY = offsetY;
		scale = 1;
		offsetX = 0;
		offsetY = 0;
		try {
			g.drawImage(image, 0, 0, null);
			if (withGeometries) {
				drawGeometries(g);
			}
		} finally {
			scale = oldScale;
			offsetX = oldX;
			offsetY = oldY;
			g.dispose();
		}
		logger.fine("image rendered with " + (withGeometries ? geometries.size() : 0) + " geometries");
		return result;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (image == null) {
			return;
		}
		// The smaller ratio keeps the aspect ratio: an 800x600 panel and a 1600x800 image give
		// min(0.5, 0.75) = 0.5, offsetX (800 - 800) / 2 = 0 and offsetY (600 - 400) / 2 = 100.
		scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		offsetX = (getWidth() - image.getWidth() * scale) / 2;
		offsetY = (getHeight() - image.getHeight() * scale) / 2;
		Graphics2D g = (Graphics2D) graphics;
		g.drawImage(image, (int) offsetX, (int) offsetY, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
		drawGeometries(g);
	}

	private void drawGeometries(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (SimpleGeometry geometry : geometries) {
			GeometryDisplay display = geometry.getDisplay();
			// Hidden geometries and geometries without points are skipped.
			if (!display.visible || geometry.size() == 0) {
				continue;
			}
			// pts[0] holds the x and pts[1] the y screen coordinates, one entry per point.
			int[][] pts = geometry.getAsArray(this);
			g.setColor(display.color);
			g.setStroke(display.getStoke());
			if (geometry.isOfType(BasicGeometry.POINT)) {
				drawMarker(g, geometry, display, pts[0][0], pts[1][0]);
			} else if (geometry.isOfType(BasicGeometry.POLYGONFILL)) {
				// The fill colour's alpha comes from getFill clamped to [0, 1]; a fill of 0.4
				// gives alpha 102. The outline is then drawn again in the line colour.
				g.setColor(new Color(display.fillcolor.getRed(), display.fillcolor.getGreen(), display.fillcolor.getBlue(),
						(int) (255 * Math.max(0, Math.min(1, geometry.getFill())))));
				g.fillPolygon(pts[0], pts[1], pts[0].length);
				g.setColor(display.color);
				g.drawPolygon(pts[0], pts[1], pts[0].length);
			} else if (geometry.isOfType(BasicGeometry.POLYGON)) {
				g.drawPolygon(pts[0], pts[1], pts[0].length);
			} else if (geometry.isOfType(BasicGeometry.CIRCLE) && pts[0].length > 1) {
				// The first point is the centre and the second lies on the rim: (100, 100) and
				// (103, 104) give r = 5 and a 10x10 oval at (95, 95). A circle with one point goes
				// on to the polyline branch.
				int r = (int) Math.hypot(pts[0][1] - pts[0][0], pts[1][1] - pts[1][0]);
				g.drawOval(pts[0][0] - r, pts[1][0] - r, 2 * r, 2 * r);
			} else {
				g.drawPolyline(pts[0], pts[1], pts[0].length);
			}
			if (geometry.hasLabel()) {
				drawLabel(g, geometry, display);
			}
		}
	}

	private void drawMarker(Graphics2D g, SimpleGeometry geometry, GeometryDisplay display, int x, int y) {
		// Integer half size: a size of 9 gives h = 4.
		int h = display.size / 2;
		if (geometry.hasPointMarker()) {
			// A marker image is centred on the point and takes the place of the display's shape.
			java.awt.Image marker = geometry.getPointMarker();
			g.drawImage(marker, x - marker.getWidth(null) / 2, y - marker.getHeight(null) / 2, null);
		} else if (display.type == GeometryDisplay.CIRCLE) {
			g.drawOval(x - h, y - h, display.size, display.size);
		} else if (display.type == GeometryDisplay.RECT) {
			g.drawRect(x - h, y - h, display.size, display.size);
		} else if (display.type == GeometryDisplay.PLUS) {
			g.drawLine(x - h, y, x + h, y);
			g.drawLine(x, y - h, x, y + h);
		} else if (display.type == GeometryDisplay.X) {
			g.drawLine(x - h, y - h, x + h, y + h);
			g.drawLine(x - h, y + h, x + h, y - h);
		}
	}

	private void drawLabel(Graphics2D g, SimpleGeometry geometry, GeometryDisplay display) {
		// A label point is in image coordinates and is converted here; without one the geometry's
		// centre point is used.
		Point p = geometry.hasLabelpoint() ? image2screen(geometry.getLabelpoint().getX(), geometry.getLabelpoint().getY())
				: geometry.getCenterPoint(this);
		if (geometry.hasLabelOffset()) {
			// The offset is added after the conversion, so it is in screen pixels and does not
			// grow or shrink with the scale.
			p.translate(geometry.getLabelOffset().getX(), geometry.getLabelOffset().getY());
		}
		g.setFont(g.getFont().deriveFont(display.fontsize));
		int w = g.getFontMetrics().stringWidth(geometry.getLabel());
		int h = g.getFontMetrics().getHeight();
		if (display.getLabelWithBackground()) {
			g.setColor(display.labelcolor);
			// p is the text baseline, so the box starts h - 2 pixels above it and is 2 pixels
			// wider than the text on each side.
			g.fillRect((int) p.x - 2, (int) p.y - h + 2, w + 4, h);
		}
		g.setColor(display.labeltextcolor);
		g.drawString(geometry.getLabel(), (int) p.x, (int) p.y);
	}
}
