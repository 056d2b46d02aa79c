package com.telrevia.admin.web.user;

import java.util.List;

/**
 *  Password check backed by a dictionary file; currently reports no errors (returns null).
 */
public class DictionaryPasswordCheck implements PasswordCheck {

    protected String filename;

    public DictionaryPasswordCheck(String filename) {
	this.filename = filename;
    }

    @Override
    public List<PasswordError> check(String password) {
	List<PasswordError> results=null;
	return results;
    }

}
