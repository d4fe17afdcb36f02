package at.grid.themis.ontology.export;

import com.lowagie.text.Element;

import java.util.List;

public class ReportColumnItem {

    /**
     * Each value carries the matching iText Element alignment constant, for use as a PdfPCell
     * alignment.
     */
    public enum Align {

        LEFT(Element.ALIGN_LEFT),
        CENTER(Element.ALIGN_CENTER),
        RIGHT(Element.ALIGN_RIGHT);
        private final int pdfPCellAlign;

        Align(int align) {
            pdfPCellAlign = align;
        }

        public int getPdfPCellAlign() {
            return pdfPCellAlign;
        }
    };
    private String header;
    private String content;
    private boolean isForLoc = false;
    private boolean isImage = false;
    private boolean isPlanSnippet = false;
    private boolean isIcon = false;
    private String html;
    private List<String> placeholders;
    private int width;
    private Align align;

    /**
     * Placeholders and the image, plan snippet and icon flags are not computed here;
     * findPlaceholders must run first, and until then getPlaceholders returns null.
     */
    public ReportColumnItem(String header, String content, String html, int width, boolean isForLoc, Align align) {
        this.header = header;
        this.content = content;
        this.html = html;
        this.width = width;
        this.isForLoc = isForLoc;
        this.align = align;
    }

    /**
     * Checks if a given tag is an icon.
     * @param tag
     * @return true if it is an icon tag.
     */
    private boolean isIcon(String tag) {
        // A switch on a null String throws a NullPointerException, so tags must not be null.
        switch (tag) {
            case "b.g-icon":
                return true;
        }
        return false;
    }
    
    /**
     * Checks if a given tag refers to an image.
     * @param tag
     * @return true if it is an image tag.
     */
    private boolean isImage(String tag) {
        // Matching is exact, so "b.bild10" or "B.BILD" is not an image tag.
        switch (tag) {
            case "b.bild":
            case "b.bild1":
            case "b.bild2":
            case "b.bild3":
            case "b.bild4":
            case "b.bild5":
            case "b.bild6":
            case "b.bild7":
            case "b.bild8":
            case "b.bild9":
            case "b.g-bild":
            case "b.g-bild1":
            case "b.g-bild2":
            case "b.g-bild3":
            case "b.g-bild4":
            case "b.g-bild5":
            case "b.g-bild6":
            case "b.g-bild7":
            case "b.g-bild8":
            case "b.g-bild9":
                return true;
        }
        return false;
    }

    /**
     * Checks if a tag is a plan snippet tag.
     * @param tag
     * @return true if it is a plan snippet tag.
     */
    private boolean isPlanSnippet(String tag) {
        switch (tag) {
            case "b.g-plan-ausschnitt":
            case "b.g-planausschnitt":
                return true;
        }
        return false;
    }
    
    /**
     * Parses the column content and checks which special tags exist.
     */
    public void findPlaceholders() {
        // Flags are only ever set here, never cleared, so calling this again after setContent can
        // keep an earlier true.
        this.placeholders = Placeholder.getPlaceholders(this.content);
        /* to check what type of content is in this cell
         * especially interesting for images, plan snippets etc
         */
        for (String tag: this.placeholders) {
            if (isImage(tag)) {
                this.isImage = true;
                break;
            }
            if (isPlanSnippet(tag)) {
                this.isPlanSnippet = true;
                break;
            }
            if (isIcon(tag)) {
                this.isIcon = true;
                continue;
            }
        }
    }

    public Align getAlign() {
        return this.align;
    }

    public String getContent() {
        return this.content;
    }
    
    public String getHeader() {
        return this.header;
    }
    
    public String getHtml() {
        return this.html;
    }

    public List<String> getPlaceholders() {
        return this.placeholders;
    }
    
    public int getWidth() {
        return this.width;
    }

    public boolean isForLoc() {
        return this.isForLoc;
    }

    public boolean isIcon() {
        return this.isIcon;
    }

    public boolean isImage() {
        return this.isImage;
    }

    public boolean isPlanSnippet() {
        return this.isPlanSnippet;
    }

    /**
     * Icon cells still count as text, since only images and plan snippets are excluded.
     */
    public boolean isText() {
        return !this.isImage && !this.isPlanSnippet;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIsForLoc(boolean forLoc) {
        this.isForLoc = forLoc;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
