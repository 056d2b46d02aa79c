package com.telrevia.admin.web.user;

import com.telrevia.env.Env;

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
 * Class with static methods which initialize logging for this module
 * Use this class instead of scattering references to Logger throughout the code
 *
 *<br>
 *Example:
 *<br>
 * Log.initFileLogging("/var/logs");
 *<br>
 * Log.initConsoleLogging();
 * 
 */

public class Log
{
	/**
	 * The module's package logger; every public entry point reads it so that the static setup
	 * below has run first.
	 */
	private static volatile Logger log=null;
	/**
	 * Must be declared before the static block, which reads it; static initializers run in textual
	 * order.
	 */
	private static final String LOG_CLASS = getPackageName();
	private static final String DEFAULT_FILENAME = "dst-user.log";
	private static final String PATTERN = "%d{ISO8601} %M %m%n";

        static {
          if (log==null) {
            System.out.println("log class="+LOG_CLASS);
            log = Logger.getLogger(LOG_CLASS);
          }

	  // suppress warning about no appender on downstream loggers
	  log.addAppender(new NullAppender());

	  // Level ALL on the package logger lets the appenders it is given decide what gets written.
	  log.setLevel(Level.ALL);

          Logger root = LogManager.getRootLogger();

          Enumeration enu = root.getAllAppenders();
	  boolean hasAppender = enu.hasMoreElements();
	  // A NullAppender on an empty root stops log4j from warning that no appender is configured.
	  if (!hasAppender) {
		root.addAppender(new NullAppender());
	  }


          // File logging takes its location from the "logDir" property; a null or blank value
          // leaves only the NullAppenders in place.
          try {
	    String logDir = Env.getProperty("logDir");
	    System.out.println("logDir="+logDir);
            initFileLogging(logDir);
          } catch (IOException e) {
	    System.out.println(e);
	    e.printStackTrace();
	  }
        }

        /**
         * getClassContext()[1] is the class that called getPackageName, which is Log, so LOG_CLASS
         * is this class's package name.
         */
        private static class ClassGetter extends SecurityManager {
          public String getPackageName() {
            Class[] cc = getClassContext();
	    return cc[1].getPackage().getName();
          }
        }
	 

         /**
          * Walks the call stack, skipping nested classes, and returns the first class that differs
          * from the first non-nested class (Log), which is the caller of getLogger().
          */
         private static class CallerClassGetter extends SecurityManager
         {

          public Class getCallingClass() {

           Class[] classes=getClassContext();

           Class firstClass=null;
           for (int i=0;i<classes.length;i++) {
             String classRef=classes[i].getName();
             if (classes[i].isMemberClass()) {
                continue;
             }

             if (firstClass==null) {
                firstClass=classes[i];
             }

             if (!classes[i].equals(firstClass)) {
                System.out.println("returning exec stack i="+i+", "+classes[i].getName());
	         return classes[i];
             }
            } // for
            System.out.println("returning 0");
           return firstClass;
        }}

	private static String getPackageName()
	{
		return (new ClassGetter()).getPackageName();
	}

	public static Logger getLogger(Class clazz)
	{
		// Reading Log.log forces Log's static setup to run before the logger is handed out.
		Logger log=Log.log;
		return Logger.getLogger(clazz);
	}

	
	public static Logger getLogger(String name)
	{
		Logger log=Log.log;
		return Logger.getLogger(name);
	}
        public static Logger getLogger() {
             Logger log=Log.log;
		return Logger.getLogger((new CallerClassGetter()).getCallingClass());
         }

	/**
	 *Initialize console logging for this module
	 */
	public synchronized static void initConsoleLogging()
	{
		System.out.println("initConsoleLogging");
		Appender stdoutAppender = new ConsoleAppender(new PatternLayout(PATTERN));
		log.addAppender(stdoutAppender);
	}

	/**
	 *Initialize file logging for this module
	 */
	public synchronized static void initFileLogging(String filename)
		throws IOException
	{
		System.out.println("Log.initFileLogging");
		System.out.println("log class name="+LOG_CLASS);
		System.out.println("filename="+filename);

		File logFile = null;
		
		// A directory argument, or a missing path with no file extension, gets DEFAULT_FILENAME
		// inside it. A file argument has its parent directories created if they are missing. When
		// a directory cannot be created, no appender is added.
		if (filename != null && filename.trim().length() > 0) {
			// a filename was passed in
			File file = new File(filename);

			if (file.isDirectory() || (!file.exists() && file.getName().indexOf('.') < 0)) {
				// file is a directory
				if (!file.exists()) {
					System.out.println("Directory "
						+ filename
						+ " does not exist, will try to create it.");
					boolean success = file.mkdirs();
					if (!success) {
						System.out.println("Failed to create directory " + filename);
					}
				}
				if (file.exists()) {
					logFile = new File(file, DEFAULT_FILENAME);
				}
			} else {
				// file is a file
				if (!file.exists()) {
					System.out.println(filename+" does not exist");

					// create parent directory if not exist
					File parentDir = file.getAbsoluteFile().getParentFile();
					if (!parentDir.exists()) {
						System.out.println("Directory "
							+ parentDir.getPath()
							+ " does not exist, will try to create it.");
						boolean success = parentDir.mkdirs();
						if (!success) {
							System.out.println("Failed to create directory " 
								+ parentDir.getPath());
						}
					}
					if (parentDir.exists()) {
						// parent directory now exists
						logFile = file;
					}
				} else {
					System.out.println(filename+" exists");
					// the file exists, use it
					logFile = file;
				}
			}
		}

		if (logFile != null) {
			System.out.println("log file="
				+ logFile.getPath());

			System.out.println("About to add file appender");
			Appender fileAppender = new FileAppender(new PatternLayout(PATTERN),
				logFile.getPath());
			fileAppender.setName("file");
			log.addAppender(fileAppender);
		} else {
			System.out.println("Log file was not created");
		}
	}
}
