package at.grid.themis.ontology.export;

import com.lowagie.text.Font;

/**
 * This class represents the format of a paragraph 
 * and its required methods
 */
public class PdfParagraphFormat {
    public Font font;
    public float spacingBefore = 0;
    public float spacingAfter = 0;
    
    /**
     * Arguments are spacing before, then after; fields left unset stay at 0.
     */
    public PdfParagraphFormat(Font f, float sb, float sa) {
        font = f;
        spacingAfter = sa;
        spacingBefore = sb;
    }
}
