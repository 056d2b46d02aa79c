/*
 * Stand-in for the documents application's searcher: it holds no documents, so every search
 * answers an empty list. Declared as a listener in stubs/webapp/override-web.xml, it binds itself
 * in Env under doc.service.search when the web app starts.
 */
package com.telrevia.doc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.telrevia.env.Env;

public class EmptySearchEngine implements SearchEngine, ServletContextListener {

    public List searchDocument(Connection conn, String search, String personId, int startRow, int endRow,
	    boolean currentVersionOnly, boolean noContentSearch, String sort) {
	return new ArrayList();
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
