/*
 * Writes an auth map as the XML document TokenParser reads, with one element per key under auth,
 * so a written map parses back to the same keys.
 */
package com.telrevia.admin.web.user;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import schiff.html.Util;

public class TokenSerializer
{
  public void serialize(PrintWriter out, Map<String,String> entry)
      throws IOException
  {
      out.print("<?xml version=\"1.0\" ");
      // The declaration says ISO-8859-1, so the writer passed in should encode that way.
      out.println("encoding=\"ISO-8859-1\" ?>");
      out.println();
      out.print("<auth");
      out.println(">");
      
      // person id
      out.print("<person-id>");
      // CDATA keeps markup characters in the value literal; a value containing "]]>" would still
      // end the section early.
      out.print("<![CDATA[");
      out.print(Util.nvl(entry.get("person-id")));
      out.print("]]>");
      out.println("</person-id>");
      
      // token 
      out.print("<token>");
      out.print("<![CDATA[");
      out.print(Util.nvl(entry.get("token")));
      out.print("]]>");
      out.println("</token>");
      
      // signature
      out.print("<signature>");
      out.print("<![CDATA[");
      out.print(Util.nvl(entry.get("signature")));
      out.print("]]>");
      out.println("</signature>");
      
      // status
      out.print("<status>");
      // Status and date-created are written without CDATA, so their values must not contain "<" or
      // "&".
      out.print(Util.nvl(entry.get("status")));
      out.println("</status>");
      
      // date-created
      out.print("<date-created>");
      out.print(Util.nvl(entry.get("date-created")));
      out.println("</date-created>");
      
      // site
      out.print("<site>");
      out.print("<![CDATA[");
      out.print(Util.nvl(entry.get("site")));
      out.print("]]>");
      out.println("</site>");
    
      out.println("</auth>");
  }
}
