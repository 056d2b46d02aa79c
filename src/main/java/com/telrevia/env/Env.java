package com.telrevia.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * The application's settings, read from env.xml on the class path (a system property of the
 * same name overrides a setting), and a registry of shared objects.
 */
public class Env {

    private static final Pattern SYMBOL = Pattern.compile("\\$\\{([^}]+)\\}");

    private static final Properties properties = new Properties();

    private static final Map<String, Object> bindings = new HashMap<String, Object>();

    static {
	// Without env.xml on the class path the settings start empty and only system properties apply.
	InputStream in = Env.class.getResourceAsStream("/env.xml");
	try {
	    if (in != null) {
		properties.loadFromXML(in);
		in.close();
	    }
	} catch (IOException e) {
	    throw new IllegalStateException("cannot read env.xml", e);
	}
    }

    /** The setting, with ${name} replaced, or null when it is not set. */
    public static String getProperty(String name) {
	// A system property wins over env.xml, and the chosen value is then substituted.
	return symbolicSubstitution(System.getProperty(name, properties.getProperty(name)));
    }

    /** Replaces each ${name} by the setting or system property of that name. */
    public static String symbolicSubstitution(String text) {
	if (text == null) {
	    return null;
	}
	Matcher m = SYMBOL.matcher(text);
	StringBuffer sb = new StringBuffer();
	// Each reference goes back through getProperty, so references nest and an unset name becomes
	// "". Example: with a=x and b=${a}/y, "${b}" gives "x/y".
	while (m.find()) {
	    String value = getProperty(m.group(1));
	    // quoteReplacement keeps $ and \ in a value literal instead of reading them as group
	    // references.
	    m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
	}
	m.appendTail(sb);
	return sb.toString();
    }

    public static void bind(String name, Object value) throws NamingException {
	// bindings is a plain HashMap, so every access locks it.
	synchronized (bindings) {
	    bindings.put(name, value);
	}
    }

    /** The object bound under the name, or null. */
    public static Object lookup(String name) throws NamingException {
	synchronized (bindings) {
	    return bindings.get(name);
	}
    }
}
