/*
 * Reads an XML auth document into a map of strings with SAX. The handler keeps the current element
 * path, such as /auth/token, growing it in startElement and shrinking it in endElement, and
 * collects the text between tags in charBuf. When one of six known children of auth ends, its text
 * is stored under that child's name. parse sets up the SAX parser with external entities turned
 * off, feeds the file through this handler and returns the map.
 */
package com.telrevia.admin.web.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Very simple sax parser for an auth token document

public class TokenParser extends DefaultHandler
{
  private String path;
  private List paramList;
  private StringBuffer charBuf;
  private Map<String,String> map;
  
  public TokenParser()
  {
    super();
    
    path = "";
    // The map is never cleared, so two parses with one instance merge both documents, with later
    // values replacing earlier ones.
    map = new HashMap<String,String>();
    paramList = new ArrayList();
  }
  
  public Map<String,String> getAuthEntry()
  {
    return map;
  }

  protected void addToPath(String elName)
  {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append(path);
    sbuf.append("/");
    sbuf.append(elName);

    path = sbuf.toString();
  }

  protected String getPath()
  {
    return path;
  }

  protected void moveUpPath()
  {
    // Drops the last segment: "/auth/token" becomes "/auth", and "/auth" becomes "".
    path = path.substring(0, path.lastIndexOf("/"));
  }

  protected String getCurElementName()
  {
    // For "/auth/token" this gives "token".
    return path.substring(path.lastIndexOf("/") + 1);
  }

  public void characters(char[] ch, int start, int length)
  {
    if (charBuf == null)
    {
      charBuf = new StringBuffer();
    }
    
    // SAX may deliver one text node in several calls, so the pieces are appended.
    charBuf.append(new String(ch, start, length));
  }

  public void endDocument()
  {
    System.out.println("end incoming xml document");
  }

  public void endElement(String uri, String localName, String qName)
  {
     String chars = null;
    
    // if there have been chars in the buffer
    if (charBuf != null)
    {
       chars = charBuf.toString();
    }
   
    if (!path.equals("/auth/"))
    {
      if (path.equals("/auth/person-id"))
      {
        // Only person-id skips an element that has no text; the other keys are stored with a null
        // value in that case.
        if (chars != null)
        {
          map.put("person-id", chars);
        }
      }
      
      else if (path.equals("/auth/token"))
      {
        map.put("token", chars);
      }
      
      else if (path.equals("/auth/signature"))
      {
        map.put("signature", chars);
      }

      else if (path.equals("/auth/status"))
      {
        map.put("status", chars);
      }
      
      else if (path.equals("/auth/date-created"))
      {
        map.put("date-created", chars);
      }
      
      else if (path.equals("/auth/site"))
      {
        map.put("site", chars);
      }
      
    }
    
    // set charBuf to null
    charBuf = null;

    // This has to come after the lookup, because the match uses the path of the element that is
    // closing.
    moveUpPath();
  }

  public void startElement(String uri,
                           String localName,
                           String qName,
                           Attributes attributes)
                    throws SAXException
  {
    addToPath(qName);

    // flush the charBuf
    if (charBuf != null)
    {
      // Resetting here drops the whitespace between a parent's start tag and its first child.
      charBuf = null;
    }
  }

  // Tie the parts together
  public Map<String,String>  parse(File file) throws IOException
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      try (FileInputStream in = new FileInputStream(file))
      {
        saxParser.parse(new InputSource(in), this);
      }
    } 
    catch (Exception e)
    {
      // Any failure, including a rejected feature or malformed XML, becomes an IOException that
      // carries only the message.
      throw new IOException(e.getMessage());
    }
    return getAuthEntry();
  }

  public static void main (String args[])
  throws Exception
  {
  }
  
}
