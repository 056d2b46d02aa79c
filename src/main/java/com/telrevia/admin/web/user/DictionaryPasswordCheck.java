package com.telrevia.admin.web.user;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 *  Password check backed by a dictionary file of one word a line (a file, or else a resource
 *  on the class path): each word that the password contains, ignoring case, is an error.
 */
public class DictionaryPasswordCheck implements PasswordCheck {

    protected String filename;

    public DictionaryPasswordCheck(String filename) {
	this.filename = filename;
    }

    @Override
    public List<PasswordError> check(String password) {
	List<PasswordError> results=new ArrayList<PasswordError>();
	// The password must not be null; matching ignores case because both sides are lowercased.
	String lower=password.toLowerCase();
	try {
	    // A regular file at this path is used before a class path resource of the same name.
	    InputStream in=new File(filename).isFile() ? new FileInputStream(filename)
		: getClass().getClassLoader().getResourceAsStream(filename);
	    // A missing dictionary is an IllegalStateException, not an empty result.
	    if (in == null) {
		throw new IOException("no dictionary " + filename);
	    }
	    BufferedReader reader=new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    try {
		String word;
		while ((word=reader.readLine()) != null) {
		    word=word.trim().toLowerCase();
		    // Empty lines are skipped because every string contains "". Each contained word is a
		    // separate error. Example: "Password1" with the words "pass" and "word" gives two
		    // errors, and a word listed twice is reported twice.
		    if (word.length() > 0 && lower.contains(word)) {
			results.add(new PasswordError(filename, "contains the dictionary word '" + word + "'"));
		    }
		}
	    } finally {
		reader.close();
	    }
	} catch (IOException e) {
	    throw new IllegalStateException(e.getMessage(), e);
	}
	return results;
    }

}
