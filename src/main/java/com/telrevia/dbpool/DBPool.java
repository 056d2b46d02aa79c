/*
 * Opens a new connection through DriverManager on every call, using the URL, user and password
 * read from Env, and turns autocommit off so the caller must commit. The first call in the process
 * also makes sure the schema exists. If the PERSON table is missing, it runs the statements in the
 * schema.sql class path resource and commits them. A static flag, guarded by the class lock, keeps
 * that check to a single successful run.
 */
package com.telrevia.dbpool;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import com.telrevia.env.Env;

/**
 * Hands out connections to the database named by the settings db.url, db.user and db.password,
 * with autocommit off. The schema in schema.sql is created on first use.
 */
public class DBPool {

    /**
     * Guarded by the DBPool class lock. It is set only after createSchema returns, so a failed
     * creation is tried again on the next call.
     */
    private static boolean schemaChecked;

    public static Connection getConnection() throws SQLException {
	Connection conn = DriverManager.getConnection(Env.getProperty("db.url"),
	    Env.getProperty("db.user"), Env.getProperty("db.password"));
	conn.setAutoCommit(false);
	// The lock keeps two first callers from both creating the schema at the same time. Connections
	// are opened outside it, so later calls do not wait on one another.
	synchronized (DBPool.class) {
	    if (!schemaChecked) {
		createSchema(conn);
		schemaChecked = true;
	    }
	}
	return conn;
    }

    private static void createSchema(Connection conn) throws SQLException {
	// The PERSON table is the marker: if it exists, the whole script is taken as already applied
	// and nothing is run.
	ResultSet rs = conn.getMetaData().getTables(null, null, "PERSON", null);
	boolean exists = rs.next();
	rs.close();
	if (exists) {
	    return;
	}
	InputStream in = DBPool.class.getResourceAsStream("/schema.sql");
	String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	try {
	    in.close();
	} catch (IOException e) {
	}
	Statement st = conn.createStatement();
	// Statements are split where a semicolon is followed by white space and a newline, so a
	// semicolon inside a line stays within its statement. Blank pieces, such as the one after the
	// last semicolon, are skipped.
	for (String sql : script.split(";\\s*\n")) {
	    if (sql.trim().length() > 0) {
		st.execute(sql);
	    }
	}
	st.close();
	conn.commit();
    }
}
