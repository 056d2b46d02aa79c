/*
 * Plain holder pairing the name of the check that rejected a password with a message saying why;
 * both fields stay null when the no-argument constructor is used.
 */
package com.telrevia.admin.web.user;

/**
 * Boilerplate class for describing a failed password check
 */
public class PasswordError
{
	protected String checker;
	protected String message;

	public PasswordError() {}

	public PasswordError(String checker, String message)
	{
		this.checker = checker;
		this.message = message;
	}

	public void
	setChecker(String checker)
	{
		this.checker = checker;
	}

	public String
	getChecker()
	{
		return checker;
	}

	public void
	setMessage(String message)
	{
		this.message = message;
	}

	public String
	getMessage()
	{
		return message;
	}
}
