/*
 * Subclass of the java.util.logging file handler that only calls the parent's no-argument
 * constructor, which configures it from LogManager properties.
 */
package com.telrevia.pod.client.logging;

import java.io.IOException;

@SuppressWarnings("serial")
public class FileHandler extends java.util.logging.FileHandler {
	public FileHandler() throws IOException {
		super();
	}
}
