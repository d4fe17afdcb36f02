/*
 * Drives the Swing helpers, geometry classes and action providers through their public calls and
 * through the mains of small demo programs. Windows a main opens are found with TestSupport.window
 * by type and title, and their parts with TestSupport.find. Every window left open is disposed
 * after each test. Mains that block run on their own thread and are joined with a time limit.
 */
package at.grid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;
import at.grid.action.GridAction;
import at.grid.action.GridActionProvider;
import at.grid.devel.ImageTester;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

public class GuiTest {

    @After
    public void closeWindows() {
        // Disposes every window the test left open, so the next test finds only its own.
        TestSupport.disposeAll();
    }

    @Test
    public void messageWindowMainShowsTheMessage() throws Exception {
        // main returns once the window is shown; it is then looked up by its title.
        MessageWindow.main(new String[0]);
        MessageWindow w = TestSupport.window(MessageWindow.class, d -> "please wait".equals(d.getTitle()));
        assertEquals("loading ...", TestSupport.find(w.getContentPane(), JLabel.class).get(0).getText());
        w.close();
        assertTrue(w.isClosed());
    }

    @Test
    public void progressDialogMainRunsTheBarToTheEnd() throws Exception {
        // This main runs the bar itself, so it goes on a thread while the test finds the frame.
        Thread main = new Thread(() -> ProgressDialog.main(new String[0]));
        main.start();
        JFrame f = TestSupport.window(JFrame.class, w -> "loading".equals(w.getTitle()));
        // The value is read only after main has ended, when the bar must stand at 100.
        main.join(20000);
        assertEquals(100, TestSupport.find(f.getContentPane(), JProgressBar.class).get(0).getValue());
    }

    @Test
    public void specialCellRendererMainOpensTheFileChooserAtTheWorkingFolder() throws Throwable {
        // the renderer's icon, which it loads from the working folder
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "gif", new File("enabled.gif"));
        // started as exec:java starts it, from outside the package; it waits for the user
        MethodHandle mainMethod = MethodHandles.publicLookup().findStatic(SpecialCellRenderer.class, "main",
                MethodType.methodType(void.class, String[].class));
        Thread main = new Thread(() -> {
            try {
                mainMethod.invoke(new String[0]);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        main.start();
        // The chooser dialog's tree is rooted at the working folder, which is also the first
        // selection.
        JDialog f = TestSupport.window(JDialog.class, w -> "Dateiauswahl".equals(w.getTitle()));
        FileChooser chooser = TestSupport.find(f.getContentPane(), FileChooser.class).get(0);
        JTree tree = TestSupport.find(chooser, JTree.class).get(0);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        assertEquals(new File("").getAbsolutePath(), root.getUserObject());
        assertTrue(TestSupport.find(chooser, AbstractButton.class).stream().anyMatch(b -> "...".equals(b.getText())));
        assertEquals(new File("").getAbsoluteFile(), chooser.getSelectedFile());
        chooser.setSelectedFile(new File("pom.xml").getAbsoluteFile());
        assertEquals(new File("pom.xml").getAbsoluteFile(), chooser.getSelectedFile());
        assertTrue(main.isAlive());
        // Closing the dialog lets the blocked main return, as the join then shows.
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        main.join(20000);
        assertFalse(main.isAlive());

        // Arguments are list, value, index, selected and focused: a selected, unfocused cell is
        // drawn opaque in blue with the icon loaded from enabled.gif.
        Component cell = new SpecialCellRenderer().getListCellRendererComponent(new JList<String>(), "a", 0, true, false);
        assertEquals(Color.BLUE, cell.getBackground());
        assertTrue(cell.isOpaque());
        assertTrue(((JLabel) cell).getIcon().getIconWidth() > 0);
    }

    @Test
    public void lineTesterAndImageTesterReadATiffMadeHere() throws Exception {
        // Where "c:" and "C:" are not drives, they are folders in the working folder holding the
        // programs' fixed input and output paths.
        File dir = new File("c:");
        File big = new File("C:");
        new File(dir, "temp").mkdirs();
        File photo = new File(big, "DATA/UAV/2013_class/2013-08-20_haslau/b-photo/R0013042.tif");
        photo.getParentFile().mkdirs();
        try {
            BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
            img.setRGB(1, 1, 0xff0000);
            ImageIO.write(img, "tiff", new File(dir, "temp/bild.tif"));
            ImageIO.write(img, "tiff", photo);
            // LineTester reads temp/bild.tif and writes temp/bild.bmp with the same size and
            // pixels, checked by the red pixel at (1,1).
            LineTester.main(new String[0]);
            BufferedImage bmp = ImageIO.read(new File(dir, "temp/bild.bmp"));
            assertEquals(30, bmp.getWidth());
            assertEquals(0xff0000, bmp.getRGB(1, 1) & 0xffffff);
            // ImageTester reports the name and size of the photo at its fixed path.
            String out = TestSupport.out(() -> ImageTester.main(new String[0]));
            assertEquals("Image: R0013042.tif\nWIDTH = 30.0\nHEIGHT = 20.0\n", out);
        } finally {
            at.grid.util.Util.delete(dir);
            at.grid.util.Util.delete(big);
        }
    }

    @Test
    public void progressFrameAndMultiPanel() throws Exception {
        // The first argument becomes the bar's minimum.
        ProgressFrame frame = Dialogs.showProgressFrame(5, 10);
        assertTrue(frame.isShowing());
        assertEquals(5, TestSupport.find(frame.getContentPane(), JProgressBar.class).get(0).getMinimum());

        JDialog dialog = new JDialog();
        MultiPanel cards = new MultiPanel(dialog);
        JPanel a = new JPanel();
        JPanel b = new JPanel();
        cards.addPanel("first", a);
        cards.addPanel("second", b);
        cards.initialise(12f);
        dialog.add(cards);
        dialog.pack();
        dialog.setVisible(true);
        List<AbstractButton> buttons = TestSupport.find(cards, AbstractButton.class);
        // " > " moves to the next card, hiding the first.
        buttons.stream().filter(x -> " > ".equals(x.getText())).findFirst().get().doClick();
        assertTrue(b.isVisible());
        assertFalse(a.isVisible());
        // Cancel marks the panel cancelled and disposes the dialog passed to its constructor.
        buttons.stream().filter(x -> "Cancel".equals(x.getText())).findFirst().get().doClick();
        assertTrue(cards.isCancelled());
        assertFalse(dialog.isDisplayable());
    }

    @Test
    public void geometriesConvertAndDrawOnAnImagePanel() {
        BasicGeometry line = BasicGeometry.fromWKT("LINESTRING(0 0,3 4)");
        assertEquals(BasicGeometry.LINE, line.getType());
        // (0,0) to (3,4) has length 5, both directly and after conversion to JTS; writing and
        // re-reading WKT gives the same text.
        assertEquals(5, line.getLength(), 1e-9);
        assertEquals(5, line.toJTS().getLength(), 1e-9);
        assertEquals(line.toWKT(), BasicGeometry.fromWKT(line.toWKT()).toWKT());
        // a quarter turn about the origin takes (3,4) to (-4,3)
        line.rotate(0, 0, Math.PI / 2);
        assertEquals(-4, line.getPoints().get(1).x, 1e-9);
        assertEquals(3, line.getPoints().get(1).y, 1e-9);
        SimpleGeometry box = SimpleGeometry.fromWKT("POLYGON((2 2,8 2,8 8,2 8,2 2))");
        ImagePanel panel = new ImagePanel();
        BufferedImage white = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 10, 10);
        panel.setBackgroundImage(white);
        panel.addGeometry(box);
        // Pixel (2,5) lies on the box's left edge: white when geometries are left out, drawn over
        // when they are included.
        assertEquals(0xffffff, panel.getAsBufferedImage(false).getRGB(2, 5) & 0xffffff);
        assertNotEquals(0xffffff, panel.getAsBufferedImage(true).getRGB(2, 5) & 0xffffff);
        // The centre x is (2 + 8) / 2 = 5.
        assertEquals(5, box.getCenterPoint(panel).x, 1e-9);
    }

    @Test
    public void actionProvidersReachTheirListeners() {
        List<String> seen = new ArrayList<String>();
        ActionProvider provider = new ActionProvider();
        provider.register((action, source) -> seen.add(action.getX() + "/" + source));
        // The numbers after the source set x, here 3; Action(2) is dropped while the provider is
        // deactivated, and an action sent with no numbers reports x as 0.
        provider.invokeAction(new Action(1), "src", 3, 4);
        provider.deactivate();
        provider.invokeAction(new Action(2));
        provider.activate();
        provider.invokeAction(new Action(3), "again");
        assertEquals("[3/src, 0/again]", seen.toString());

        GridActionProvider grid = new GridActionProvider();
        grid.register(action -> seen.add(action.getElementtype() + action.getId()));
        GridAction open = new GridAction(7, "plan");
        // setId returns the action itself, so it can be passed straight on; the listener records
        // element type "plan" and id 42.
        grid.invokeAction(open.setId(42));
        assertEquals("plan42", seen.get(2));
        // is matches an action built with the same first argument 7, and dealsWith matches the
        // element type.
        assertTrue(open.is(new GridAction(7)));
        assertTrue(open.dealsWith("plan"));
    }
}
