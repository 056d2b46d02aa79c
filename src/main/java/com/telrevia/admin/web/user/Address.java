/*
 * A mutable bean of a person's contact fields, with a no-argument constructor and a getter and
 * setter for each field. Every field starts null, and every setter but one stores its value
 * unchecked. Only setAddressLines enforces a rule: it refuses more than MAX_ADDRESS_LINES lines.
 * All fields are Strings or a String array, so serialization writes the whole object as it is.
 */
package com.telrevia.admin.web.user;

import java.io.Serializable;

/**
 * The contact details of a person: email addresses, phones, institution and postal address.
 */
public class Address implements Serializable {

    // The most lines a postal address may have.
    public static final int MAX_ADDRESS_LINES = 5;

    private String email;
    private String email1;
    private String phone;
    private String fax;
    private String institution;
    private String country;
    private String zipPostalCode;
    private String street;
    private String city;
    private String url;
    private String stateProvince;
    private String role;
    private String note;
    /**
     * Either null or an array of at most MAX_ADDRESS_LINES entries, because the setter is the only
     * place that assigns it.
     */
    private String[] addressLines;

    public Address() {
    }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getEmail1() { return email1; }
    public void setEmail1(String email1) { this.email1 = email1; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    public String getInstitution() { return institution; }
    public void setInstitution(String institution) { this.institution = institution; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getZipPostalCode() { return zipPostalCode; }
    public void setZipPostalCode(String zipPostalCode) { this.zipPostalCode = zipPostalCode; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getStateProvince() { return stateProvince; }
    public void setStateProvince(String stateProvince) { this.stateProvince = stateProvince; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    /**
     * Returns the array held by the object, so a caller that changes its entries changes this
     * Address too.
     */
    public String[] getAddressLines() { return addressLines; }

    /**
     * Null is accepted and clears the lines. An array of 5 is stored, but an array of 6 throws,
     * and the lines already stored stay as they were.
     */
    public void setAddressLines(String[] addressLines) throws TooManyAddressLinesException {
	if (addressLines != null && addressLines.length > MAX_ADDRESS_LINES) {
	    throw new TooManyAddressLinesException();
	}
	this.addressLines = addressLines;
    }
}
