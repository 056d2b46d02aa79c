/*
 * Adds one row per message to a mail queue table, whose name and id sequence are given at creation
 * along with a mail host written into every row. The caller supplies the connection and decides
 * when to commit.
 */
package com.telrevia.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A mail queue kept in a database table; a mailer sends what is enqueued.
 */
public class MailBox {

    /**
     * The table and sequence names are joined into the SQL text itself, while the message fields
     * are bound as parameters.
     */
    private final String table;
    private final String sequence;
    private final String host;

    private MailBox(String table, String sequence, String host) {
	this.table = table;
	this.sequence = sequence;
	this.host = host;
    }

    /**
     * Builds a new instance on every call; nothing is cached or shared.
     */
    public static MailBox getInstance(String table, String sequence, String host) {
	return new MailBox(table, sequence, host);
    }

    /** Inserts the message into the queue; the caller commits. */
    public void enqueue(Connection conn, MailMessage msg) throws SQLException {
	// The row id comes from the sequence's nextval and the creation date from the database clock,
	// so neither comes from the message.
	PreparedStatement ps = conn.prepareStatement("insert into " + table
	    + " (mail_id, person_id, mail_to, mail_cc, mail_from, subject, body, mail_host, date_created)"
	    + " values (" + sequence + ".nextval, ?, ?, ?, ?, ?, ?, ?, sysdate)");
	try {
	    ps.setString(1, msg.getPersonId());
	    ps.setString(2, msg.getTo());
	    ps.setString(3, msg.getCC());
	    ps.setString(4, msg.getFrom());
	    ps.setString(5, msg.getSubject());
	    ps.setString(6, msg.getBody());
	    ps.setString(7, host);
	    ps.executeUpdate();
	} finally {
	    // Closing in finally releases the statement even when the insert fails. The row stays
	    // uncommitted until the caller commits.
	    ps.close();
	}
    }
}
