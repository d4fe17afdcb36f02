/*
 * Each matching file is parsed into the shared field d, which reduce then edits in place. The
 * result is written pretty-printed as UTF-8 under the same name, replacing any file already there;
 * other files are passed over.
 */
package at.grid.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Scales the size entries of MicMac XML files (PC*.xml and MTDOrtho.xml)
 * by a factor and writes the results to an output directory.
 */
public class MicMacXml {
    
    Document d;
    double scale = 0.5;
    File inputDir;
    File outputDir;

    public MicMacXml(File inputDir, File outputDir, double scale) {
        this.inputDir = inputDir;
        this.outputDir = outputDir;
        // Creates the output directory up front so that process can open files in it.
        this.outputDir.mkdirs();
        this.scale = scale;
    }
    
    
    public static void main(String[] args) throws IOException, JDOMException {
        MicMacXml m = new MicMacXml(new File("C:/temp/class"), new File("C:/temp/class/out40"), 0.40d);
        m.process();
    }
    
    /**
     * Expects the child text as two integers separated by one space; anything after the second is
     * dropped. Each is multiplied and truncated toward zero. With scale 0.5, "1001 751" becomes
     * "500 375", and -3 becomes -1. Must run after d is built.
     */
    private void reduce(String child) {
        String[] size = d.getRootElement().getChildText(child).split(" ");
        d.getRootElement().getChild(child).setText((int)((double)Integer.parseInt(size[0])*scale) + " " + (int)((double)Integer.parseInt(size[1])*scale));
    }
    
    public void process() throws IOException, JDOMException {
        SAXBuilder b = new SAXBuilder();
        
        XMLOutputter out;
        Writer fw;

        // Each file is handled on its own, so the unspecified listFiles order does not affect the
        // results.
        for(File f : inputDir.listFiles()) {
            if(f.getName().startsWith("PC") && f.getName().endsWith(".xml")) {
                d = b.build(f);

                reduce("Sz");
                reduce("Offset");

                out = new XMLOutputter(Format.getPrettyFormat());
                fw = new OutputStreamWriter(new FileOutputStream(new File(outputDir, f.getName())), "UTF-8");

                out.output(d, fw);

                fw.close();
            } else if (f.getName().equals("MTDOrtho.xml")) {
                d = b.build(f);

                reduce("NombrePixels");

                out = new XMLOutputter(Format.getPrettyFormat());
                fw = new OutputStreamWriter(new FileOutputStream(new File(outputDir, f.getName())), "UTF-8");

                out.output(d, fw);

                fw.close();
            }
        }
    }
}
