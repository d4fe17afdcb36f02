/*
 * Shared base for iText PDF exporters: subclasses implement exportToPdf and build their content
 * with the paragraph, cell and image-cell helpers, which style text with a fixed set of Helvetica
 * formats. Image cells load the upload's file as a bitmap, re-encode it as JPEG and fall back to a
 * bordered placeholder cell carrying the project's localized missing-image text. The page event
 * draws the header and footer strings, centred, at the end of every page once it is registered
 * with a PdfWriter. The application and the project are fetched once, when the exporter is
 * constructed.
 */
package at.grid.themisandroid.util.themis.pdf;

import android.graphics.Bitmap;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class PdfExportBaseAndroid
{
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
	Document document = null;
	PageEvent pageEvent = new PageEvent();

	Font.FontFamily fontFamily = Font.FontFamily.HELVETICA;

	/**
	 * Each format pairs a font with the spacing before and after that createParagraph applies;
	 * footerFormat's font is the one used for header and footer text drawn directly onto the page.
	 */
	PdfParagraphFormatAndroid headingFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 11, Font.NORMAL), 4.0f, 4.0f);
	PdfParagraphFormatAndroid boldFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 9, Font.BOLD), 2.0f, 2.0f);
	PdfParagraphFormatAndroid bodyFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 9, Font.NORMAL), 2.0f, 2.0f);
	PdfParagraphFormatAndroid smallFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 7, Font.NORMAL), 2.0f, 2.0f);
	PdfParagraphFormatAndroid titleFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 11, Font.BOLD), 4.0f, 4.0f);
	PdfParagraphFormatAndroid textFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 10, Font.NORMAL), 4.0f, 4.0f);
	PdfParagraphFormatAndroid footerFormat = new PdfParagraphFormatAndroid (new Font (fontFamily, 9, Font.NORMAL), 0.0f, 0.0f);

	/**
	 * These are read once per instance, so an exporter created before the project changes keeps
	 * resolving resource texts against the earlier project.
	 */
	ThemisApplication application = ThemisApplication.getInstance ();
	ThemisProject project = application.getProject ();


	protected Paragraph createParagraph (String text, PdfParagraphFormatAndroid format)
	{
		Paragraph paragraph = new Paragraph (text, format.font);

		paragraph.setSpacingBefore (format.spacingBefore);
		paragraph.setSpacingAfter (format.spacingAfter);

		return (paragraph);
	}

	protected PdfPCell createCell (String text, boolean withBorder, PdfParagraphFormatAndroid format, int alignment)
	{
		return (createColoredCell (text, withBorder, format, alignment, null));
	}

	/**
	 * A bordered cell gets a 0.8pt line and a borderless one gets none, and a null colour leaves
	 * the default background. Adding the paragraph with addElement puts the cell in composite
	 * mode, so the paragraph's own alignment decides placement. Its spacing is zeroed so that the
	 * height comes only from the 5pt padding and the ascender and descender metrics.
	 */
	protected PdfPCell createColoredCell (String text, boolean withBorder, PdfParagraphFormatAndroid format, int alignment, BaseColor backgroundcolor)
	{
		PdfPCell cell = new PdfPCell ();

		if (withBorder)
			cell.setBorderWidth (0.8f);
		else
			cell.setBorder (Rectangle.NO_BORDER);

		if (backgroundcolor != null)
			cell.setBackgroundColor (backgroundcolor);

		Paragraph paragraph = new Paragraph (text, format.font);
		paragraph.setAlignment (alignment);
		paragraph.setSpacingAfter (0.0f);
		paragraph.setSpacingBefore (0.0f);

		cell.setPadding (5.0f);
		cell.setUseBorderPadding (true);
		cell.setUseAscender (true);
		cell.setUseDescender (true);

		cell.addElement (paragraph);

		return (cell);
	}

	/**
	 * Returns null when the bitmap cannot be loaded or iText rejects the JPEG bytes; both failures
	 * are only logged.
	 */
	public Image createImage (String filename)
	{
		LogUtils.addToLog (getClass ().getName (), "Image path: " + filename);

		Image image = null;

		// The 400 by 400 arguments are the size requested from ImageUtils, so large photos are
		// decoded smaller before being compressed at JPEG quality 75.
		Bitmap bitmap = ImageUtils.loadImage (filename, 400, 400);

		if (bitmap == null)
			return (image);

		LogUtils.addToLog (getClass ().getName (), "WIDTH: " + bitmap.getWidth () + " HEIGHT: " + bitmap.getHeight ());

		ByteArrayOutputStream stream = new ByteArrayOutputStream ();
		bitmap.compress (Bitmap.CompressFormat.JPEG, 75, stream);

		try
		{
			image = Image.getInstance (stream.toByteArray ());
		}
		catch (BadElementException | IOException excep)
		{
			LogUtils.addToLog (PdfExportBaseAndroid.class.getName (), null, excep);
		}

		// The bitmap is recycled only after its pixels have been written to the byte stream that
		// the iText image was built from.
		bitmap.recycle ();

		return (image);
	}

	public PdfPCell createImageCell (UploadItem uploadItem)
	{
		Image image = null;
		PdfPCell pdfcell = null;

		try
		{
			image = createImage (uploadItem.getAbsolutePath ());

			if (image != null)
			{
				// Landscape images are stretched to fit the cell width. Portrait or square images
				// are scaled to 40% and left unfitted, so a 300 by 400 image is placed at 120 by
				// 160.
				if (image.getWidth () > image.getHeight ())
					pdfcell = new PdfPCell (image, true);
				else
				{
					image.scalePercent (40.0f);
					pdfcell = new PdfPCell (image, false);
				}

				pdfcell.setPadding (5.0f);
				pdfcell.setUseBorderPadding (true);
				pdfcell.setUseAscender (true);
				pdfcell.setUseDescender (true);

				pdfcell.setBorderWidth (0.8f);
			}
		}
		catch (Exception excep)
		{
			pdfcell = getImageMissingCell ();
		}

		// Reached when createImage returned null without throwing.
		if (pdfcell == null)
			pdfcell = getImageMissingCell ();

		return (pdfcell);
	}

	public abstract void exportToPdf (UriRequestActivity activityParent, File file, CmsUser user) throws DocumentException;

	public PdfPCell getImageMissingCell ()
	{
		// The localized text is wrapped in angle brackets, for example "<text>", and set
		// right-aligned in a bordered body-format cell.
		String text = "<" + project.getResourceText ("error.image-missing", application.getLocale ()) + ">";

		return (createCell (text, true, bodyFormat, Element.ALIGN_RIGHT));
	}

	class PageEvent extends PdfPageEventHelper
	{
		String header = "";
		String footer = "";

		public PageEvent ()
		{
			super ();
		}

		@Override
		public void onEndPage (PdfWriter writer, Document document)
		{
			// The x position is half the content width plus the left margin, which is the centre
			// of the text area: with a 595pt page and 36pt margins, (559 - 36) / 2 + 36 = 297.5.
			// The header sits 10pt above the top margin line and the footer 10pt below the bottom
			// one, and empty strings draw nothing.
			PdfContentByte cb = writer.getDirectContent ();

			ColumnText.showTextAligned (cb, Element.ALIGN_CENTER, new Paragraph (header, footerFormat.font), (document.right () - document.left()) / 2 + document.leftMargin (), document.top () + 10.0f, 0.0f);

			ColumnText.showTextAligned (cb, Element.ALIGN_CENTER, new Paragraph (footer, footerFormat.font), (document.right () - document.left()) / 2 + document.leftMargin (), document.bottom () - 10.0f, 0.0f);
		}

		public void setFooter (String footer)
		{
			this.footer = footer;
		}

		public void setHeader (String header)
		{
			this.header = header;
		}

	}
}
