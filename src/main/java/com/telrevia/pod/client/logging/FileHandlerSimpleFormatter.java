/*
 * Java.util.logging file handler whose getFormatter returns its own SimpleFormatter, whatever
 * formatter the parent holds.
 */
package com.telrevia.pod.client.logging;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.SimpleFormatter;

@SuppressWarnings("serial")
public class FileHandlerSimpleFormatter extends java.util.logging.FileHandler {
	public FileHandlerSimpleFormatter() throws IOException {
		super();
	}

	/**
	 * Field initializers run after super() returns, so this field is still null while the parent
	 * constructor runs.
	 */
	Formatter formatter = new SimpleFormatter();

	@Override
	public Formatter getFormatter() {
		return formatter;
	}
}
