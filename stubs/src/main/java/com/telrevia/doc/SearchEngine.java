/*
 * Stand-in for the document search service of the documents application (not part of this
 * project): only the method that UserService's view-users page calls by reflection.
 */
package com.telrevia.doc;

import java.sql.Connection;
import java.util.List;

public interface SearchEngine {

    /** The documents that match search and that personId may see, rows startRow to endRow. */
    List searchDocument(Connection conn, String search, String personId, int startRow, int endRow,
	boolean currentVersionOnly, boolean noContentSearch, String sort);
}
