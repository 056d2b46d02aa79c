package com.telrevia.admin.web.user;

import java.io.Serializable;

/**
This class represents a person (user).
**/

public class Person implements Serializable {
    
    private String person_id;
    private String lname; // last name
    private String fname; // first name
    private String mi;    // middle initial
    private Address address; // address
    private Account account; // account
   
    public Person() {
	// Only the no-argument constructor creates an Address; the id constructor leaves it null,
	// which the email accessors allow for.
	address = new Address();
    }

    public Person(String person_id) {
	this.setPersonId(person_id);
    }
    
    public void setPersonId(String person_id) {
	this.person_id = person_id;
    }

    public String getPersonId() {
	return person_id;
    }

    public void setLastName(String lname) {
	this.lname = lname;
    }

    public String getLastName() {
	return lname;
    }

    public void setFirstName(String fname) {
	this.fname = fname;
    }

    public String getFirstName() {
	return fname;
    }

    public void setMiddleInitial(String mi) {
	this.mi = mi;
    }

    public String getMiddleInitial() {
	return mi;
    }

    public void setAccount(Account account) {
	this.account = account;
    }

    public Account getAccount() {
	return account;
    }

    public void setEmail(String email) {
	// An Address is created on demand so the email can be stored even when none was set.
	if (address == null) address = new Address();
	address.setEmail(email);
    }

    public String getEmail() {
	if (address == null) return null;
	return address.getEmail();
    }

    public void setAddress(Address address) {
	this.address = address;
    }
    
    public Address getAddress() {
	return address;
    }

    public String toString() {
	return person_id;
    }

    public int hashCode() {
	// Hashes by id when present, matching equals; without an id it falls back to identity.
	if (this.getPersonId() != null) return this.getPersonId().hashCode();
	return super.hashCode();
    }

    public boolean equals(Object obj2) {
	if (!(obj2 instanceof Person)) return false;
	Person p2 = (Person)obj2;
	// A person without an id equals nothing, not even itself, so such objects do not match in
	// hashed collections.
	if (p2.getPersonId() == null) return false;
	if (this.getPersonId() == null) return false;
	return this.getPersonId().equals(p2.getPersonId());
    }
}
