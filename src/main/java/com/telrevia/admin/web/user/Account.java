package com.telrevia.admin.web.user;

import java.io.Serializable;
import java.util.Date;

/**
 * Setters store values as given, with no check for null or empty; Date fields are kept by
 * reference, not copied.
 */
public class Account implements Serializable {

    // The identifier of the person's account.
    private String user_id;

    // The person's password associated with this account. The password may be
    // encrypted within a database.
    private String pwd;      
    /**
     * Kept apart from pwd: neither setter updates the other, so callers must set each one they
     * need.
     */
    private String encPwd;      

    // The date the account was created.
    private Date dateCreated;

    // The date the account was last modified (the password was changed, etc.).
    private Date dateModified;

    // The person associated with this account.
    private Person person;

    // The host from which the account was created.
    private String host;

    // Status of the account being active, deleted, locked, disabled, etc.
    private String status;

    // The person who created this account.
    private Person creator;

    // Allows the administrator to store notes regarding an account.
    private String adminNote;

    // Contains the person's citizenship code.
    private String citizenship;

    // Contains a comment regarding the verification of a person's citizenship.
    private String citizenshipVerificationNote;
    
    /**
     *  Contructs an empty Account object.
     */
    public Account() {
    }

    /**
     *  Contructs an Account object with the specified username and password.
     */
    public Account(String user_id, String pwd) {
	// Goes through the setters, so a subclass overriding them also changes what construction
	// stores.
	setUserId(user_id);
	setPassword(pwd);
    }

    public void setUserId(String user_id) { this.user_id = user_id; }
    /**
     * Username is an alias of the user id; both names read and write the same field.
     */
    public void setUsername(String user_id) { setUserId(user_id); }
    public String getUserId() { return user_id; }
    public String getUsername() { return getUserId(); }

    /**
     * Stores the password exactly as passed; nothing here encrypts it or fills encPwd.
     */
    public void setPassword(String pwd) { this.pwd = pwd; }
    public String getPassword() { return pwd; }
    public void setEncryptedPassword(String encPwd) { this.encPwd = encPwd; }
    public String getEncryptedPassword() { return encPwd; }

    public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
    public Date getDateCreated() { return dateCreated; }
    public void setDateModified(Date dateModified) { this.dateModified = dateModified; }
    public Date getDateModified() { return dateModified; }

    public void setCreator(Person creator) { this.creator = creator; }
    public Person getCreator() { return creator; }

    public void setPerson(Person person) { this.person = person; }
    public Person getPerson() { return person; }

    public void setHost(String host) { this.host = host; }
    public String getHost() { return host; }

    public void setStatus(String status) { this.status = status; }
    public String getStatus() { return status; }

    public void setAdminNote(String adminNote) { this.adminNote = adminNote; }
    public String getAdminNote() { return adminNote; }

    public String getCitizenship() {
	return citizenship;
    }

    public void setCitizenship(String citizenship) {
	this.citizenship = citizenship;
    }

    public String getCitizenshipVerificationNote() {
	return citizenshipVerificationNote;
    }

    public void setCitizenshipVerificationNote(String citizenshipVerificationNote) {
	this.citizenshipVerificationNote = citizenshipVerificationNote;
    }
}
