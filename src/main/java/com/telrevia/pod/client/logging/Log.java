/*
 * Debug and error logging that goes to log4j's Logger through reflection when that class loads,
 * and to standard output otherwise. The constructor searches Logger's public methods for
 * getLogger(Class) and debug(Object), asks for a logger for the given class
 * (PodClientImplementation by default), and stores the logger and the debug Method in two fields.
 * Every public logging method calls debug(Object), which uses log4j only when both fields are set.
 */
package com.telrevia.pod.client.logging;

import com.telrevia.pod.client.implementation.PodClientImplementation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Log {
	/**
	 * Constructor initializes logger.
	 */
	private Log() {
		this(PodClientImplementation.class);
	}

	/**
	 * Constructor initializes logger.
	 * 
	 * @param clazz
	 *            A class for which to log messages.
	 */
	private Log(Class clazz) {
		try {
			// log4j is looked up by reflection; without it messages go to stdout
			String className = "org.apache.log4j.Logger";
			Class logClass = Class.forName(className);
			if(logClass==null) {
				System.out.println("could not find "+className);
				return;
			}
			// getMethods lists public methods, inherited ones included.
			Method[] methods = logClass.getMethods();
			if (methods == null)
				methods = new Method[] {};
			Method getLoggerMethod = null;
			for (Method method : methods) {
				if (method.getName().equals("getLogger")) {
					Class[] params = method.getParameterTypes();
					for (Class c : params)
						;
					// Only the one-parameter Class overload is kept, because the logger is
					// requested with clazz below.
					if (params.length == 1 && params[0].getName().equals("java.lang.Class")) {
						getLoggerMethod = method;
					}
				} else if (method.getName().equals("debug")) {
					Class[] params = method.getParameterTypes();
					for (Class c : params)
						;
					// debug(Object, Throwable) has two parameters and is skipped; if several
					// methods matched, the last one seen would be kept.
					if (params.length == 1 && params[0].getName().equals("java.lang.Object")) {
						debugMethod = method;
					}
				}
			}
			if(getLoggerMethod==null) {
				System.out.println("getLoggerMethod is null");
			}
			// getLogger is static, so invoke gets null as its target object.
			logObj = getLoggerMethod.invoke(null, new Object[] { clazz });
			if (logObj != null && debugMethod != null)
				debug("initialized logger");
		} catch (IllegalAccessException e) {
		} catch (ClassNotFoundException e) {
		} catch (InvocationTargetException e) {
		}

		// Runs after both success and a caught exception, so a failed lookup prints null here.
		System.out.println("logObj="+logObj);
		System.out.println("debugMethod="+debugMethod);
	}

	private Object logObj;
	private Method debugMethod;

	public void debug(Object msg) {
		// Null becomes the text null, so neither output path receives a null message.
		if (msg == null)
			msg = "null";
		// Falls back to standard output when log4j was not found or either reflective lookup
		// produced nothing.
		if (logObj == null || debugMethod == null) {
			System.out.println(msg);
		} else {
			try {
				// Exceptions raised by log4j arrive wrapped in InvocationTargetException and are
				// printed to standard error, not rethrown.
				debugMethod.invoke(logObj, new Object[] { msg });
			} catch (IllegalAccessException e) {
				System.err.println(e);
			} catch (InvocationTargetException e) {
				System.err.println(e);
			}
		}
	}

	public void debug(Object msg, Throwable e) {
		debug(msg);
	}

	public void error(Object msg) {
		debug(msg);
	}

	public void error(Object msg, Throwable e) {
		debug(msg);
	}

	private static Log log;
	static {
		log = new Log();
	}

	/**
	 * Each call builds a new Log for PodClientImplementation and repeats the reflective lookup.
	 */
	public static Log getLog() {
		return new Log();
	}

	/**
	 * clazz is passed unchanged to log4j's getLogger(Class).
	 */
	public static Log getLog(Class clazz) {
		return new Log(clazz);
	}

}
