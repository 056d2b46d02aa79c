/*
 * Stand-in for the documents application's searcher: the documents are the lines of the data file
 * stubs/src/main/resources/com/telrevia/doc/documents.txt (proj_num, title and the person ids that
 * may see the document). Declared as a listener in stubs/webapp/override-web.xml, it binds itself
 * in Env under doc.service.search when the web app starts.
 */
package com.telrevia.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.telrevia.env.Env;

public class FileSearchEngine implements SearchEngine, ServletContextListener {

    /** The data file's documents, each proj_num, title and person ids; read once, when made. */
    private final List<String[]> documents = new ArrayList<String[]>();

    public FileSearchEngine() throws IOException {
	BufferedReader in = new BufferedReader(new InputStreamReader(
		getClass().getResourceAsStream("documents.txt"), "UTF-8"));
	try {
	    String line;
	    while ((line = in.readLine()) != null) {
		String[] fields = line.split("\t");
		if (!line.startsWith("#") && fields.length >= 3) {
		    documents.add(fields);
		}
	    }
	} finally {
	    in.close();
	}
    }

    /**
     * The titles of the documents that personId may see and whose proj_num or title holds search
     * (any, when search is empty), sorted by proj_num, rows startRow to endRow.
     */
    public List searchDocument(Connection conn, String search, String personId, int startRow, int endRow,
	    boolean currentVersionOnly, boolean noContentSearch, String sort) {
	TreeMap<String, String> titles = new TreeMap<String, String>();
	String text = search == null ? "" : search.toLowerCase();
	for (String[] fields : documents) {
	    boolean found = (fields[0] + " " + fields[1]).toLowerCase().contains(text);
	    if (found && Arrays.asList(fields[2].split(",")).contains(personId)) {
		titles.put(fields[0], fields[1]);
	    }
	}
	List list = new ArrayList(titles.values());
	return list.subList(Math.min(startRow, list.size()), Math.min(endRow, list.size()));
    }

    public void contextInitialized(ServletContextEvent event) {
	try {
	    Env.bind("doc.service.search", this);
	} catch (NamingException e) {
	    throw new IllegalStateException(e);
	}
    }

    public void contextDestroyed(ServletContextEvent event) {
    }
}
