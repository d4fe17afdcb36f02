/*
 * Bundles a font with the spacing before and after a paragraph; the constructor takes them in that
 * order.
 */
package at.grid.themisandroid.util.themis.pdf;

import com.itextpdf.text.Font;

public class PdfParagraphFormatAndroid
{
	public float spacingBefore = 0;

	public float spacingAfter = 0;

	public Font font;

	public PdfParagraphFormatAndroid(Font font, float spacingBefore, float spacingAfter)
	{
		super();
		this.font = font;
		this.spacingAfter = spacingAfter;
		this.spacingBefore = spacingBefore;
	}

}
