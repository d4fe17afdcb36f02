/*
 * Renders a list of elements into an A4 PDF with iText. createPdf opens a Document over an
 * in-memory buffer, loads each id as the given user, and writeElementToPdf writes the title,
 * visible data attributes, comments if allowed, three meta attributes and a "Generated by" line;
 * an exception while writing one element is logged and the loop moves on. PageEvent draws the
 * current element's title and the page number at every page end. The Font objects in the
 * ParagraphFormat fields are shared by all helpers, so setFontSize affects every later run, while
 * getByteArrayOfPdf and writeToFile each rebuild the PDF from scratch.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.ImageAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.util.Util;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import lombok.SneakyThrows;

/**
 * PDF export of Elements, both in-memory and file-based.
 */
public class CmsElementPdfExport
{
    /**
     * Replaced on each createPdf, so it holds only the latest run.
     */
    ByteArrayOutputStream pdfBuffer=new ByteArrayOutputStream();
    AbstractWebSearch     search=null;
    String                elementIds[]=null;
    CmsApplication        application=null;
    CmsUser               user=null;
    /**
     * Set by createPdf; the add and insert helpers need it open, so they only work during
     * createPdf.
     */
    Document              document=null;
    /**
     * Reused across runs; its header keeps the title of the last element written.
     */
    PageEvent             pageEvent=new PageEvent();
    int                   fontFamily=Font.HELVETICA;
    /**
     * Spacing arguments are points before and after, e.g. titles get 14-point bold text with
     * nothing above and 10 points below.
     */
    ParagraphFormat       titleFormat=new ParagraphFormat(new Font(fontFamily, 14, Font.BOLD), 0, 10);
    ParagraphFormat       subheadingFormat=new ParagraphFormat(new Font(fontFamily, 12, Font.UNDERLINE), 10, 8);
    ParagraphFormat       smallFormat=new ParagraphFormat(new Font(fontFamily, 10, Font.UNDERLINE), 5, 3);
    ParagraphFormat       textFormat=new ParagraphFormat(new Font(fontFamily, 10, Font.NORMAL), 0, 0);
    
    // This is a simple wrapper for simplifying the setting of the style details of paragraphs in the pdf
    class ParagraphFormat
    {
       Font  font;
       float spacingAfter=0;
       float spacingBefore=0;
       
       /**
        * Spacing before comes first in the arguments, though the fields are declared the other way
        * round.
        */
       public ParagraphFormat(Font font, float spbefore, float spafter)
       {
          this.font=font;
          this.spacingAfter=spafter;
          this.spacingBefore=spbefore;       
       }
    }

    class PageEvent extends PdfPageEventHelper
    {
       String header="";
       
       public PageEvent()
       {
       }

       @Override 
       public void onEndPage(PdfWriter writer, Document document)
       {
          PdfContentByte cb=writer.getDirectContent();
          // x is the middle of the text area: with A4 and iText's default 36-point margins,
          // (559-36)/2+36 = 297.5, the page center. The header sits 10 points above the top
          // margin, the page number 10 below the bottom margin.
          ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(header), (document.right()-document.left())/2+document.leftMargin(), document.top()   + 10, 0);
          ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase("Seite "+document.getPageNumber()), (document.right()-document.left())/2+document.leftMargin(), document.bottom() -10, 0);
       }
       
       public void setHeader(String val)
       {
          header=val;
       }
    }

    /** Constructor using a list of element id's */
    public CmsElementPdfExport(String elementIds[], CmsApplication application, CmsUser user)
    {
       this.elementIds=elementIds;
       this.application=application;
       this.user=user;
    }

    /** Add attribute value to PDF document */
    @SneakyThrows
    private void addAttributeToDocument(CmsAttribute attr)
    {
       // Checked iText and image I/O errors are rethrown unchecked by @SneakyThrows and reach
       // createPdf's catch, skipping the rest of that element. Hidden attributes and those not
       // shown in view are left out.
       if (!attr.isShowView() || attr.isHidden()) return;
       
       if (attr.getType()==CmsAttribute.SECTION) 
       {
          // The empty paragraph adds blank space before the section label.
          document.add(createParagraph("", subheadingFormat));
          document.add(createParagraph(attr.getLabel(), subheadingFormat)); 
       }
       else if (attr.getType()==CmsAttribute.BUTTON)
       {
          // attributes of this type are not exported
       }
       else if (attr.getType()==CmsAttribute.RELATION) 
       {
          RelationAttribute relAttr=(RelationAttribute)attr;
          boolean firstrow=true;
          if (relAttr.isSubelement())
          {
             // Each sub-element becomes its own table labeled with a counter, e.g. label "Items"
             // gives "Items 1", "Items 2".
             int count=1;
             for (CmsElement ele : relAttr.getFullElements())
                insertSubelement(attr.getLabel()+" "+(count++), ele);
          }
          else
          {
             for (CmsElementSummary rel : relAttr.getElements())
             {
                if (rel.isTrash()) continue; // do not display deleted elements
                String entry=rel.getTitle();
                // With INCLUDE_SUMMARY the summary follows the title on a new line.
                if (relAttr.getIncludeType()==RelationAttribute.INCLUDE_SUMMARY) entry+="\n"+rel.getSummary();
                // Trashed relations are skipped and the label shows only on the first written row,
                // so all entries line up under one label.
                insertLabelAndText(firstrow?attr.getLabel():"", entry);
                firstrow=false;
             }
          }              
       }
       else if (attr.getType()==CmsAttribute.MULTIKEY)
       {
          MultikeyAttribute ma=(MultikeyAttribute)attr;
          
          boolean firstitem=true;
          for (String item : ma.getValues()) 
          {
             // Same one-label layout as relations, one row per value.
             insertLabelAndText(firstitem?attr.getLabel():"", item);
             firstitem=false;
          }           
       }
       else if (attr.getType()==CmsAttribute.UPLOAD)
       {
          UploadAttribute val=(UploadAttribute)attr;
          boolean firstentry=true;
          for (UploadItem item : val.getUploadItems())
          {
             // getFilename gives the on-disk file name, which can differ from the item's name
             // field.
             String name=item.getFilename();             
             insertLabelAndText(firstentry?attr.getLabel():"", name);
             firstentry=false;
          }          
       }
       else if (attr.getType()==CmsAttribute.IMAGE)
       {
             ImageAttribute val=(ImageAttribute)attr;
             for (UploadItem item : val.getUploadItems())
             {
                // The image is read from the file's absolute path and scaled to 70 points wide;
                // every image row repeats the label.
                Image picture = Image.getInstance(item.getAbsolutePath());
                picture.scaleAbsoluteWidth(70);
                insertImage(attr.getLabel(), picture);
             }
       }
       else
          insertLabelAndText(attr.getLabel(), attr.getValue());
    }

    /** Creates a paragraph object with applied style */
    private Paragraph createParagraph(String text, ParagraphFormat format)
    {
       Paragraph paragraph=new Paragraph(text, format.font);
       paragraph.setSpacingBefore(format.spacingBefore);
       paragraph.setSpacingAfter(format.spacingAfter);
       return paragraph;
    }

    /** Appends a table row with given label and image to the pdf document. */
    private void insertImage(String label, Image image)
    {
       // Two columns with relative widths 25 to 70.
       PdfPTable table=new PdfPTable(2);
       //set the width of the columns
       table.setWidths(new int[]{25, 70});
       // One cell object serves both columns; this relies on addCell copying the cell, so changing
       // it afterwards leaves the added label untouched.
       PdfPCell cell=new PdfPCell();
       cell.setBorder(0);
       cell.setPhrase(new Phrase(label, textFormat.font));
       table.addCell(cell);
       cell.setImage(image);
       table.addCell(cell);
       table.completeRow();
       table.setHorizontalAlignment(Element.ALIGN_LEFT);
       document.add(table);
    }

    /** Appends a table row with given label and text to the pdf document. */
    private void insertLabelAndText(String label, String text)
    {
       PdfPTable table=new PdfPTable(2);
       //set the width of the columns
       table.setWidths(new int[]{25, 70});
       PdfPCell cell=new PdfPCell();
       cell.setBorder(0);
       
       cell.setPhrase(new Phrase(label, textFormat.font));
       table.addCell(cell);
       cell.setPhrase(new Phrase(text, textFormat.font));
       table.addCell(cell);
       table.completeRow();
       table.setHorizontalAlignment(Element.ALIGN_LEFT);
       document.add(table);
    }

    /** Appends table row with a sub element */
    private void insertSubelement(String label, CmsElement ele)
    {
       // Columns hold the sub-element label (first row only), attribute label and attribute value
       // at relative widths 25, 20, 50; only visible, viewable, non-button attributes get a row.
       PdfPTable table=new PdfPTable(3);
       //set the width of the columns
       table.setWidths(new int[]{25, 20, 50});
       
       boolean isfirstline=true;
       for (CmsAttribute attr : ele.getDataAttributes())
       {
          if (!attr.isHidden() && attr.isShowView() && attr.isOfType(CmsAttribute.BUTTON)==false)
          {
             PdfPCell cell=new PdfPCell();
             cell.setBorder(0);
             cell.setPhrase(new Phrase(isfirstline?label:"", textFormat.font));
             isfirstline=false;
             table.addCell(cell);

             cell.setPhrase(new Phrase(attr.getLabel(), textFormat.font));
             table.addCell(cell);

             cell.setPhrase(new Phrase(attr.getValue(), textFormat.font));
             table.addCell(cell);
             table.completeRow();
             table.setHorizontalAlignment(Element.ALIGN_LEFT);
          }
       }
       document.add(table);
    }
    
    /** Writes Element to the PDF document. */
    private void writeElementToPdf(CmsElement ele)
    {
       // Set before any content, so pages finishing during this element carry its title in the
       // header.
       pageEvent.setHeader(ele.getTitle());
       document.add(createParagraph(ele.getTitle(), titleFormat));
       // Walk through element's attributes
       for (CmsAttribute attr : ele.getDataAttributes())
          addAttributeToDocument(attr);

       // Write comments of element if needed
       if (ele.doAllowComments()==true)
       {
          document.add(createParagraph(application.getResourceText("core.element.comment", ele.getCurrentUser().getCurrentLocale()), subheadingFormat));
          // Comments are loaded into ele.comments right before they are iterated.
          ele.getApplication().getDatastorage().loadElementCommnets(ele);
          for (CmsComment comment : ele.comments)
          {
             document.add(createParagraph(comment.getName()+" ("+Util.formatDate(comment.getIssuedate(), Util.DATETIME_READ)+"):", smallFormat));
             document.add(createParagraph(comment.getComment(), textFormat));
          }
       }

       document.add(createParagraph("Metadata", subheadingFormat));
       for (CmsAttribute attr : ele.getMetaAttributes())
       {
          // Only meta_id, meta_lastedit and meta_lasteditby are written; every other meta
          // attribute is skipped.
          if (!"meta_id".equals(attr.getCode()) && !"meta_lastedit".equals(attr.getCode()) && !"meta_lasteditby".equals(attr.getCode())) continue;
          addAttributeToDocument(attr);
       }
       
       // print user who generated the pdf
       document.add(createParagraph(" ", textFormat));
       // The timestamp is taken when this element is written, not when the run started.
       document.add(createParagraph("Generated by: "+user.getUsername()+", "+Util.formatDate(new java.util.Date(System.currentTimeMillis()), Util.DATETIME_READ), textFormat));

       document.newPage();
       // The page number is read after the break; an even number triggers a second newPage, e.g.
       // an element ending on page 3 leaves the number at 4 and asks for another break.
       if (document.getPageNumber()%2==0) document.newPage(); // insert a new page to make sure every element starts on a new page and a new sheet of paper
    }
    
    /** Creates the PDF in memory. */
    public void createPdf()
    {
       // Each call starts a new document and buffer; the page event is registered before open so
       // every page end is handled.
       document=new Document(PageSize.A4);
       pdfBuffer=new ByteArrayOutputStream();
       PdfWriter writer=PdfWriter.getInstance(document, pdfBuffer);
       writer.setPageEvent(pageEvent); 
       document.open();
       for (String id : elementIds)
       {  
          // Parsing and loading sit outside the try, so a non-numeric id throws
          // NumberFormatException out of createPdf.
          CmsElement ele=application.loadElement(Long.parseLong(id), user);

          try
          {
             writeElementToPdf(ele);
          }
          catch (Exception e)
          {
             application.getLogger().log(Level.SEVERE, "Error while creating PDF for element ID "+id+", "+e.toString());
          }
       }
       // Closing writes the finished PDF into pdfBuffer.
       document.close();
    }
    
    /** Getter for pdf as byte array. */
    public byte[] getByteArrayOfPdf()
    {
       // Rebuilds the PDF on every call.
       createPdf();
       return pdfBuffer.toByteArray();
    }

    /** Setter for font sizes. */
    public void setFontSize(float titleSize, float subheadingSize, float textSize)
    {
       // Changes the shared Font objects; smallFormat keeps its size.
       titleFormat.font.setSize(titleSize);
       textFormat.font.setSize(textSize);
       subheadingFormat.font.setSize(subheadingSize);
    }

    /** Writes pdf to given file. */
    public void writeToFile(File file) throws IOException
    {
       // The whole PDF is built in memory first, then copied; try-with-resources closes the
       // stream.
       createPdf();
       try (FileOutputStream fos = new FileOutputStream(file))
       {
          pdfBuffer.writeTo(fos);
       }
    }    

}
