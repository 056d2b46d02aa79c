/*
 * A plain holder for the fields of one queued mail. MailBox.enqueue reads its getters and binds
 * each value as it stands, so any field left unset is inserted as null. No field is checked or
 * formatted here.
 */
package com.telrevia.util;

/**
 * A mail waiting to be put on the mail queue.
 */
public class MailMessage {

    private String to;
    private String cc;
    private String from;
    private String subject;
    private String body;
    /**
     * Kept as text and bound with setString into the queue's person_id column.
     */
    private String personId;

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getCC() { return cc; }
    public void setCC(String cc) { this.cc = cc; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getPersonId() { return personId; }
    public void setPersonId(String personId) { this.personId = personId; }
}
