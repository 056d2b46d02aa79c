/*
 * Turns a registration XML string into a map from field names to element text, using a SAX
 * handler. startElement and endElement keep a slash-separated path of the open elements, and
 * characters gathers the text of the current element. When an element closes and its path is one
 * of the known /registration children, endElement stores that text and then pops the path. The map
 * and the path live on the instance and are never reset, so values from an earlier parse stay in
 * the map.
 */
package com.telrevia.admin.web.user;

import java.io.StringReader;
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

public class PersonXMLParser extends DefaultHandler 
{
  /**
   * Path of the currently open elements, for example "/registration/email" while inside email;
   * empty before the root opens.
   */
  private String path = "";
  private List paramList;
  /**
   * Text seen since the last element boundary. It stays null when no text arrives, so an empty
   * element stores null.
   */
  private StringBuffer charBuf;
  private Map map = new HashMap();
      
  public PersonXMLParser() 
  {
    paramList=new ArrayList();
  }
  
  public Map getPerson() 
  {
    return map;
  }
  
  /**
   * Appends "/" and the qualified name, so "" followed by "registration" gives "/registration".
   */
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
  
  /**
   * Needs a non-empty path: on "" lastIndexOf returns -1 and substring throws.
   */
  protected void moveUpPath() 
  {
    path = path.substring(0, path.lastIndexOf("/"));
  }
  
  protected String getCurElementName() 
  {
    return path.substring(path.lastIndexOf("/")+1);
  }
  
  /**
   * The parser may deliver one text run in several calls, so pieces are appended rather than
   * replaced.
   */
  public void characters(char[] ch,
                         int start,
                         int length) 
  {
    if (charBuf==null) 
      charBuf = new StringBuffer();
    
    charBuf.append(new String(ch, start, length));
  }
    
  public void endDocument() 
  {
    System.out.println("end incoming xml document");   
  }
  
  /**
   * Only direct children of registration with one of the listed names are stored, under the
   * element name. Deeper or unknown elements are ignored, and a repeated element keeps its last
   * value. The buffer is cleared and the path popped only after the lookup, because the lookup
   * needs the path of the element being closed.
   */
  public void endElement(String uri,
                         String localName,
                         String qName) 
  {
    String chars=null;
    
    if (charBuf!=null)
    {
      chars=charBuf.toString();
    }    
    
    if (!path.equals("/registration/"))
    {
      if (path.equals("/registration/person-id"))
      {
        map.put("person-id", chars);
      }
      else
      if (path.equals("/registration/project"))
      {
        map.put("project", chars);
      }
      else
      if (path.equals("/registration/last-name"))
      {
        map.put("last-name", chars);
      }
      else
      if (path.equals("/registration/first-name"))
      {
        map.put("first-name", chars);
      }
      else      
      if (path.equals("/registration/institution"))
      {
        map.put("institution", chars);
      }
      else
      if (path.equals("/registration/username"))
      {
        map.put("username", chars);
      }
      else      
      if (path.equals("/registration/password"))
      {
        map.put("password", chars);
      }
      else
      if (path.equals("/registration/email"))
      {
        map.put("email", chars);
      }
      else      
      if (path.equals("/registration/email1"))
      {
        map.put("email1", chars);
      }
      else
      if (path.equals("/registration/phone"))
      {
        map.put("phone", chars);
      }
      else
      if (path.equals("/registration/fax"))
      {
        map.put("fax", chars);
      }
      else
      if (path.equals("/registration/address-line0"))
      {
        map.put("address-line0", chars);
      }
      else
      if (path.equals("/registration/address-line1"))
      {
        map.put("address-line1", chars);
      }
      else
      if (path.equals("/registration/address-line2"))
      {
        map.put("address-line2", chars);
      }
      else
      if (path.equals("/registration/city"))
      {
        map.put("city", chars);
      }
      else
      if (path.equals("/registration/state-province"))
      {
        map.put("state-province", chars);
      }
      else
      if (path.equals("/registration/country"))
      {
        map.put("country", chars);
      }
      else
      if (path.equals("/registration/zip-postalcode"))
      {
        map.put("zip-postalcode", chars);
      }
      else
      if (path.equals("/registration/role"))
      {
        map.put("role", chars);
      }
      else
      if (path.equals("/registration/note"))
      {
        map.put("note", chars);
      }
      
    }
    
    charBuf=null;
    moveUpPath();
  }
  
  public void startElement(String uri, 
                           String localName,
                           String qName,
                           Attributes attributes) throws SAXException 
  {
    addToPath(qName);      
    // Clearing at each start drops any text that comes before a child element, so a parent keeps
    // only the text after its last child.
    if (charBuf!=null) charBuf=null;
  }  
  
  
    
  /**
   * Turns off external general and parameter entities and external DTD loading before the parser
   * is built. If the parser does not recognise one of these features, setFeature throws and parse
   * passes the exception on. Returns this instance's map, which the handler callbacks filled.
   */
  public Map parse(String xml) throws Exception
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities or DTDs from incoming documents
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = factory.newSAXParser();
    
    saxParser.parse(new InputSource(new StringReader(xml)), this);
    return getPerson();
  }
  
  public static void main(String[] args) throws Exception 
  {
  }
}
