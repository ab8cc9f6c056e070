package com.belsato.vh.codec2;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Logging helper class.<br>
 * <br>
 * Forwards messages via reflection to com.belsato.vh.utility.Logger when that class
 * is present, and prints them to the console otherwise.
 */
public final class ReflectiveLogger {

    /**
     * Every public method compares this against Android priorities, and at VERBOSE every message
     * passes.
     */
    private static int level = Log.VERBOSE;
    private static Class loggerClass;

    static {
        // If the class cannot be loaded, loggerClass stays null and all output goes to the console
        // through StreamParser.
        try {
            loggerClass = Class.forName("com.belsato.vh.utility.Logger");
        } catch (Exception ignored) {}
    }

    /**
     * getMethod matches parameter types exactly against each argument's runtime class, and an
     * exception is looked up as the Throwable that Logger's methods take. A null argument makes
     * getClass throw, and any failure is swallowed, so the message is dropped without notice.
     */
    private static void invokeLogger(String methodName, Object... args) {
        // Looks up the static method matching the argument classes and calls it.
        try {
            Class[] argClasses = new Class[args.length];
            for (int i = 0; i < argClasses.length; i++)
                argClasses[i] = args[i] instanceof Throwable ? Throwable.class : args[i].getClass();
            Method method = loggerClass.getMethod(methodName, argClasses);
            method.invoke(null, args);
        } catch (Exception ignored) {}
    }

    /**
     * Logs an error message to the Logger class, if present, or to the console.
     * @param tag Message tag
     * @param msg message to be logged
     */
    public static void error(String tag, String msg) {
        if (level <= Log.ERROR) {
            if (loggerClass != null)
                invokeLogger("e", tag, msg);
            else
                StreamParser.error(tag, msg);
        }
    }

    /**
     * Logs an error message with an exception to the Logger class, if present,
     * or the message alone to the console.
     * @param tag Message tag
     * @param msg messsage to be logged
     * @param e exception to log
     */
    public static void errorWithCause(String tag, String msg, Exception e) {
        // Without the Logger class, the console output gets only tag and msg, and e is not
        // printed.
        if (level <= Log.ERROR) {
            if (loggerClass != null)
                invokeLogger("e", tag, msg, e);
            else
                StreamParser.errorSecond(tag, msg);
        }
    }

    /**
     * Logs a warning message to the Logger class, if present, or to the console.
     * @param tag Message tag
     * @param msg message ot be logged
     */
    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            if (loggerClass != null)
                invokeLogger("w", tag, msg);
            else
                StreamParser.warn(tag, msg);
        }
    }

    /**
     * Logs a warning message with an exception to the Logger class, if present,
     * or the message alone to the console.
     * @param tag Message tag
     * @param msg message to be logged
     * @param e exception to be logged
     */
    public static void warnWithCause(String tag, String msg, Exception e) {
        // As with errorWithCause, the exception is dropped on the console path.
        if (level <= Log.WARN) {
            if (loggerClass != null)
                invokeLogger("w", tag, msg, e);
            else
                StreamParser.warnSecond(tag, msg);
        }
    }

    /**
     * Logs an info message to the Logger class, if present, or to the console.
     * @param tag Message tag
     * @param msg message ot be logged
     */
    public static void info(String tag, String msg) {
        if (level <= Log.INFO) {
            if (loggerClass != null)
                invokeLogger("i", tag, msg);
            else
                StreamParser.info(tag, msg);
        }
    }

    /**
     * Logs a debug message to the Logger class, if present, or to the console.
     * @param tag Message tag
     * @param msg message ot be logged
     */
    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            if (loggerClass != null)
                invokeLogger("d", tag, msg);
            else
                StreamParser.debug(tag, msg);
        }
    }

    /**
     * Logs a verbose message to the Logger class, if present, or to the console.
     * @param tag Message tag
     * @param msg message ot be logged
     */
    public static void verbose(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            if (loggerClass != null)
                invokeLogger("v", tag, msg);
            else
                StreamParser.verbose(tag, msg);
        }
    }

}
