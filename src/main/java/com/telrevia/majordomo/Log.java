/*
 * Sets up log4j for this package. A static initializer creates the package-level logger at level
 * ALL and makes sure the root logger has at least one appender, while initConsoleLogging and
 * initFileLogging attach real output later. Loggers returned by getLogger for classes in the same
 * package are children of that package logger in the log4j hierarchy, so appenders added here also
 * receive their messages. Static fields and the static block run in textual order, so LOG_CLASS is
 * computed before the block reads it.
 */
package com.telrevia.majordomo;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

public class Log {
    
    /** logger for this package */
    private static volatile Logger log = null;
                
    /** name of the current package */
    private static final String LOG_CLASS = getPackageName();

    /** name of log file */
    private static final String DEFAULT_FILENAME = "dst-majordomo.log";

    /** default log pattern */
    private static final String PATTERN = "%d{ISO8601} %m%n";
        
    /** looks up the calling class's package through the class context */
    private static class ClassGetter extends SecurityManager {
      /**
       * getClassContext returns the call stack as classes, with index 0 being ClassGetter itself.
       * Index 1 is the class that called this method, which is Log, so the result is Log's package
       * name.
       */
      public String getPackageName(){
          return 
          getClassContext()[1].getPackage().getName();
      }  
    }

    /** get package this class belongs to */
    private static String getPackageName(){
        return new ClassGetter().getPackageName();    
    }
    
    static {
        if( log == null ) {
            System.out.println("log class=" + LOG_CLASS);
              log = Logger.getLogger(LOG_CLASS);
        }
        // The NullAppender discards output; real output comes from appenders added by the init
        // methods.
        log.addAppender(new NullAppender());
        log.setLevel(Level.ALL);
        Logger logger = LogManager.getRootLogger();
        // The root logger gets a NullAppender only when it has none, which leaves any configured
        // root appenders untouched.
        if( !logger.getAllAppenders().hasMoreElements() ) {
            logger.addAppender(new NullAppender());
        }
    }

	/**
	 *  Get a log4j logger for the specified class.
	 */
    public static Logger getLogger(Class clazz) {
        Logger log1 = log;
        return Logger.getLogger(clazz);
    }
    
	/**
	 *  Get a log4j logger with a specified name.
	 */
    public static Logger getLogger(String name) {
        Logger log1 = log;
        return Logger.getLogger(name);
    }
    
    /** send log messages to console */
    public static synchronized void initConsoleLogging() {
        System.out.println( "initConsoleLogging" );
        // Each call adds one more appender to the package logger; nothing removes appenders added
        // earlier.
        Appender stdoutAppender = new ConsoleAppender( new PatternLayout(PATTERN) );
        log.addAppender(stdoutAppender);
    }

    /** send log messages to a specified file location */
    public static synchronized void initFileLogging( String dirName ) throws IOException {
        System.out.println( "Log.initFileLogging" );
        System.out.println("filename=" + dirName);
        File logFile = null;
        
        // A null or blank dirName leaves logFile null. In that case the method only prints a
        // notice and adds no appender.
        if( dirName != null && dirName.trim().length() > 0  ) {
            File file = new File( dirName );
            // a missing path with no file extension is a directory to create
            if (file.isDirectory() || (!file.exists() && file.getName().indexOf('.') < 0)) {
                if( !file.exists() ) {
                    System.out.println( "Directory " + dirName + " does not exist, will try to create it." );
                    boolean success = file.mkdirs();
                    if (!success) {
                        System.out.println( "Failed to create directory " + dirName );
                    }
                }
                // If mkdirs failed, the directory still does not exist and no appender is added.
                // For example, a missing logs path with no dot becomes logs/dst-majordomo.log once
                // it has been created.
                if( file.exists() ) {   
                    logFile = new File( file, DEFAULT_FILENAME );
                }
            } else {
                // A path that is not a directory and whose last name contains a dot is taken as
                // the log file itself, for example logs/app.log. When it does not exist, its
                // parent directories are created first.
                if( !file.exists() ) {
                    System.out.println( dirName + " does not exist" );
                    File parentDir = file.getAbsoluteFile().getParentFile();
                    if( !parentDir.exists() ) {
                        System.out.println( "Directory " + parentDir.getPath() + " does not exist, will try to create it." );
                        boolean success = parentDir.mkdirs();
                        if (!success) {
                            System.out.println( "Failed to create directory " + parentDir.getPath() );
                        }
                    }
                    if( parentDir.exists() ) {   
                        logFile = file;
                    }
                } else {
                    System.out.println( dirName + " exists" );
                    logFile = file;
                }
            }
        }
        
        if( logFile != null ) {
            System.out.println( "log file=" + logFile.getPath() );
            System.out.println( "About to add file appender" );
            // FileAppender opens the file here and throws IOException if it cannot.
            // initFileLogging passes that exception on to its caller.
            Appender fileAppender = new FileAppender( new PatternLayout(PATTERN), logFile.getPath() );
            fileAppender.setName( "file" );
            log.addAppender( fileAppender );
        }
        else {
            System.out.println("Log file was not created" );
        }
    }

}
