/*
 * Holds one comment on an element (text, language, author name and email, ids, issue date) and
 * renders it as HTML table rows. toHtmlEdit builds the entry row for a new comment and toHtml the
 * display row of a saved one; both wire their buttons to JavaScript calls on the object named by
 * formname.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.util.Util;

import java.util.Date;

public class CmsComment
{
   private String comment;
   private String lang;
   private String email;
   private String name;
   private int    idcomment;
   private int    iduser;
   private int    idelement;
   private Date   issuedate;
 
   /**
    * The textarea id "comment"+element id ties the field to the addComment call; e.g. element 12
    * and form "f" give textarea id comment12 and onclick f.addComment(12,'f','edit'). The row
    * label is the resource text in the current user's locale.
    */
   public static String toHtmlEdit(CmsElement element, String formname)
   {
      StringBuffer buffer=new StringBuffer();
      
      buffer.append("<button type=\"button\" onclick=\"").append(formname).append(".addComment("+element.getId()+",'"+formname+"','edit')\">")
            .append("Kommentar hinzuf\u00fcgen")
            .append("</button>");
            
      return "<tr><td class=\"grid_ele_label\" valign=\"top\">"+
             element.getApplication().getResourceText("core.attribute.comment.newcomment", element.getCurrentUser().getCurrentLocale())+"</td>"+
             "<td class=\"grid_ele_value\" valign=\"top\"><textarea id=\"comment"+element.getId()+"\" cols=\"40\" rows=\"5\" ></textarea><br> "+
             buffer.toString()+
             "</td></tr>";
   }

   public String getComment()
   {
      return comment;
   }

   public String getEmail()
   {
      return email;
   }

   public int getIdcomment()
   {
      return idcomment;
   }

   public int getIdelement()
   {
      return idelement;
   }

   public int getIduser()
   {
      return iduser;
   }
   
   public Date getIssuedate()
   {
      return issuedate;
   }

   public String getLang()
   {
      return lang;
   }

   public String getName()
   {
      return name;
   }

   public void setComment(String comment)
   {
      this.comment=comment;
   }

   public void setEmail(String email)
   {
      this.email=email;
   }

   public void setIdcomment(int idcomment)
   {
      this.idcomment=idcomment;
   }

   public void setIdelement(int idelement)
   {
      this.idelement=idelement;
   }

   public void setIduser(int userid)
   {
      this.iduser=userid;
   }

   public void setIssuedate(Date date)
   {
      this.issuedate=date;
   }

   public void setLang(String lang)
   {
      this.lang=lang;
   }

   public void setName(String name)
   {
      this.name=name;
   }

   /**
    * commentid and idelement come from the parameters, not from the fields; the delete button
    * appears only when deleteable, e.g. 5, 12 and "f" give onclick f.deleteComment(5,12,'f').
    */
   public String toHtml(String formname, int commentid, boolean deleteable, long idelement, CmsApplication app)
   {
      StringBuffer buffer=new StringBuffer();
      
      if (deleteable)
      {
         buffer.append("<br><button type=\"button\" onclick=\"")
		 .append(formname)
		 .append(".deleteComment("+commentid+","+idelement+",'"+formname+"')\">")
		 .append("Kommentar löschen")
		 .append("</button>");
      }
      
      // Name and comment go through escapeHtml, and a null one is concatenated as the text "null";
      // the issue date is formatted with Util.DATETIME_READ.
      return "<tr><td class=\"grid_ele_label\" valign=\"top\">"+escapeHtml(getName())+"<br>"+Util.formatDate(getIssuedate(), Util.DATETIME_READ)+"</td>"+
			 "<td>"+escapeHtml(getComment())+buffer.toString()+"</td></tr>";           
   }

   /**
    * Escapes the five HTML-special characters, so the text can go into element content and quoted
    * attributes. A null input returns null. Example: "a<b" becomes "a&lt;b".
    */
   private static String escapeHtml(String text)
   {
      if (text==null) return null;
      StringBuilder sb=new StringBuilder(text.length());
      for (int i=0; i<text.length(); i++)
      {
         char c=text.charAt(i);
         // Every other character, including non-ASCII text, is copied unchanged.
         switch (c)
         {
            case '&':  sb.append("&amp;");  break;
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;");  break;
            default:   sb.append(c);
         }
      }
      return sb.toString();
   }
}
