package com.telrevia.pod.client;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

/**
 * Class for logging messages.
 * 
 * Usage: Log.getLogger().info("test call");
 *
 */
public class Log {

    /**
     * Logger for this package, to which the console and file appenders are attached.
     */
    private static volatile Logger log;

    /**
     * Package name is used as the logger name for this package.
     */
    private static final String LOG_CLASS = getPackageName();
    
    /**
     * Default name of a log file.
     */
    private static final String DEFAULT_FILENAME = "pod.log";

    /**
     * The output format for logging: date, method, message, newline.
     */
    private static final String PATTERN = "%d{ISO8601} %M %m%n";    

    static {
	// Runs once at class load, giving this package's logger before any appender is attached.
	if (log == null) {
	    System.out.println("log class="+LOG_CLASS);
	    log = Logger.getLogger(LOG_CLASS);
	}

	// Attach a null appender before any other appenders are configured.
	log.addAppender(new NullAppender());
	// Level ALL lets appenders added later by initConsoleLogging or initFileLogging decide what to
	// show.
	log.setLevel(Level.ALL);

	/*
          Make sure there are some appenders, so that the default one is not used. Real
          appenders can be configured later.
	 */
	Logger root = LogManager.getRootLogger();
	Enumeration enu = root.getAllAppenders();
	boolean hasAppender = enu.hasMoreElements();
	// A root logger without appenders is given a null appender, so log4j emits no warning about
	// missing configuration.
	if (!hasAppender) {
	    root.addAppender(new NullAppender());
	}
    }

    /**
     * Utility class for getting the package name of a class.
     * 
     */
    private static class ClassGetter extends SecurityManager {
        public String getPackageName() {
            // Index 1 of the class context is the class that called this method, here Log itself,
            // so LOG_CLASS is this package's name.
            return getClassContext()[1].getPackage().getName();
        }
    } 
    
    /**
     * Utility class for finding the first non-member class on the call stack
     * that differs from the innermost one.
     */
    private static class CallerClassGetter extends SecurityManager {
	public Class getCallingClass() {

	    Class[] classes = getClassContext();
	    String name;
	    Class firstClass=null;
	    for (int i=0;i<classes.length;i++) {
		name = classes[i].getName();
		// Member classes are skipped so that the nested getter classes are not taken as the
		// caller.
		if (!classes[i].isMemberClass()) {
		    if (firstClass==null) {
			firstClass = classes[i];
		    } 
		    // The first non-member class is Log itself; the next different one is the class that
		    // called Log.getLogger.
		    if (!classes[i].equals(firstClass)) {
			System.out.println("returning exec stack i="+i+", "+classes[i].getName());
			return classes[i];
		    }
		}
	    }
	    System.out.println("returning 0");
	    // Falls back to Log when no other class is found on the stack.
	    return firstClass;
	}
    }

    /**
     * Gets the package name for the current class.
     * 
     * @return package that the current class is in
     */
    private static String getPackageName() {
        return new ClassGetter().getPackageName();
    }

    /**
     * Creates a logger for the class specified.
     *  
     * @param clazz
     * @return logger for the class
     */
    public static Logger getLogger(Class clazz) {	
	// Reading Log.log makes sure the static set-up has run before a logger is handed out.
	Logger log = Log.log;
	return Logger.getLogger(clazz);

    }
    public static Logger getLogger(String s) {	
	Logger log = Log.log;
	return Logger.getLogger(s);
    }

    public static Logger getLogger() {	
	Logger log = Log.log;
	// Returns a logger named after the calling class, so it inherits the package appenders when
	// the caller is in this package.
	return Logger.getLogger(new CallerClassGetter().getCallingClass());
    }
    
    /**
     * Initializes a logger which outputs to the System.out stream.
     */
    public synchronized static void initConsoleLogging() {
	System.out.println("initConsoleLogging");
	Appender stdoutAppender = new ConsoleAppender(new PatternLayout(PATTERN));
	// Each call adds another console appender, so calling twice prints every message twice.
	log.addAppender(stdoutAppender);
    }

    /**
     * Initializes a logger which outputs to the given filename.
     * 
     * @param logLocation filename to log to or a directory for which to place a default named filename in.
     * @throws IOException - if problems occur creating/setting up logger.
     */
    public synchronized static void initFileLogging(String logLocation) throws IOException {
	System.out.println("Log.initFileLogging");
	System.out.println("log class name="+LOG_CLASS);
	
	System.out.println("filename="+logLocation);

	File logFile = null;
	// A null or blank location adds no file appender.
	if (logLocation != null && logLocation.trim().length() > 0) {
	    File f = new File(logLocation);

	    // isDirectory is false for a path that does not exist, so a missing directory is treated
	    // below as a file name.
	    if (f.isDirectory()) {
		if (f.exists()) {

		} else {
		    System.out.println("Directory "+logLocation+" does not exist, will try to create it.");
		    boolean tmp = f.mkdirs();
		    if (!tmp) {
			System.out.println("Failed to create directory "+logLocation);
		    } 
		}

		if (f.exists()) {
		    logFile = new File(f, DEFAULT_FILENAME);	
		}
	    } else { // if this isn't a directory
		if (!f.exists()) {
		    System.out.println(logLocation+" does not exist");
		    // The absolute path guarantees a parent, so a bare file name resolves to the working
		    // directory.
		    File parent = f.getAbsoluteFile().getParentFile();
		    if (!parent.exists()) {
			System.out.println("Directory "+parent.getPath()+" does not exist, will try to create it.");
			boolean tmp = parent.mkdirs();
			if (!tmp) {
			    System.out.println("Failed to create directory "+parent.getPath());
			}
		    }

		    if (parent.exists()) {
			logFile = f;	
		    }
		} else {
		    System.out.println(logLocation+" exists");
		    logFile = f;
		}
	    }
	}

	if (logFile != null) {
	    System.out.println("log file="+logFile.getPath());
	    System.out.println("About to add file appender");
	    // FileAppender appends to an existing file rather than replacing it.
	    Appender LogFileAppender = new FileAppender(new PatternLayout(PATTERN), logFile.getPath());
	    LogFileAppender.setName("file");
	    log.addAppender(LogFileAppender);

	} else {
	    System.out.println("Log file was not created");
	}	
    }
}
