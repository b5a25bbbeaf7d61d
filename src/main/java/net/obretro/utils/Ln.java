/*
 * A static logging front end that writes to Android's log and fans each accepted message out to
 * the registered Loggers. A message passes when its priority is at least the level set for its tag
 * with setLogLevelFor, or else at least the global level from setLogLevel. The message-only
 * overloads build the tag from the calling class and method, and a non-zero trace level prefixes
 * the Android output with caller frames. Levels, filters and trace are static state shared by all
 * callers.
 */
package net.obretro.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Ln {

    /**
     * Higher than any Android priority, so as a level it lets nothing through.
     */
    public static final int NONE    = Integer.MAX_VALUE;
    public static final int ERROR   = Log.ERROR;
    public static final int WARNING = Log.WARN;
    public static final int INFO    = Log.INFO;
    public static final int DEBUG   = Log.DEBUG;

    /**
     * Copy-on-write, so register can run while another thread fans out a message; each loop works
     * on a snapshot.
     */
    private static final List<Logger> loggers = new CopyOnWriteArrayList<>();

    /**
     * Minimum priority for tags without a filter. It starts at 0, so until setLogLevel is called
     * every priority passes.
     */
    private static int level;
    private static int trace;

    private static final Map<String, Integer> filters = new HashMap<>();

    private Ln() {
    }

    public static void setLogLevel(int level) {
        Ln.level = level;
    }

    /**
     * Each tag gets the same level, and calling again for a tag replaces its earlier level.
     */
    public static void setLogLevelFor(int level, String... tags) {
        for (String tag : tags) {
            filters.put(tag, level);
        }
    }

    public static void setTraceLevel(int trace) {
        Ln.trace = trace;
    }

    public static void register(Logger logger) {
        loggers.add(logger);
    }

    public static void e(String tag, String message, Object... args) {
        log(ERROR, tag, message, args);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(ERROR, tag, message, throwable);
    }

    public static void w(String tag, String message, Object... args) {
        log(WARNING, tag, message, args);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(WARNING, tag, message, throwable);
    }

    public static void i(String tag, String message, Object... args) {
        log(INFO, tag, message, args);
    }

    public static void i(String tag, String message, Throwable throwable) {
        log(INFO, tag, message, throwable);
    }

    public static void d(String tag, String message, Object... args) {
        log(DEBUG, tag, message, args);
    }

    public static void d(String tag, String message, Throwable throwable) {
        log(DEBUG, tag, message, throwable);
    }

    /**
     * The tag becomes the caller's short class name and method, such as Player#start; this relies
     * on the fixed stack depth used by currentClassName and currentMethodName.
     */
    public static void d(String message, Object... args) {
        d(currentClassName() + "#" + currentMethodName(), message, args);
    }

    public static void i(String message, Object... args) {
        i(currentClassName() + "#" + currentMethodName(), message, args);
    }

    public static void w(String message, Object... args) {
        w(currentClassName() + "#" + currentMethodName(), message, args);
    }

    public static void e(String message, Object... args) {
        e(currentClassName() + "#" + currentMethodName(), message, args);
    }

    private static void log(int priority, String tag, String message, Object... args) {
        if (isLoggable(priority, tag)) {
            // String.format runs only when args are given, so a message with a literal % and no
            // args is printed as is. Registered loggers receive the raw message and args, not the
            // formatted or traced text.
            Log.println(priority, tag, trace((args.length > 0) ? String.format(message, args) : message));
            external(priority, tag, message, args);
        }
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        if (isLoggable(priority, tag)) {
            // The throwable's stack trace follows the message on a new line.
            Log.println(priority, tag, trace(message + "\n" + Log.getStackTraceString(throwable)));
            external(priority, tag, message, throwable);
        }
    }

    private static void external(int priority, String tag, String message, Throwable t) {
        for (Logger logger : loggers) {
            // Only the four named priorities reach a logger; any other value is skipped for every
            // logger.
            switch (priority) {
                case Ln.DEBUG:
                    logger.debug(tag, message, t);
                    continue;
                case Ln.INFO:
                    logger.info(tag, message, t);
                    continue;
                case Ln.WARNING:
                    logger.warn(tag, message, t);
                    continue;
                case Ln.ERROR:
                    logger.error(tag, message, t);
                    continue;
            }
        }
    }

    private static void external(int priority, String tag, String message, Object... args) {
        for (Logger logger : loggers) {
            switch (priority) {
                case Ln.DEBUG:
                    logger.debug(tag, message, args);
                    continue;
                case Ln.INFO:
                    logger.info(tag, message, args);
                    continue;
                case Ln.WARNING:
                    logger.warn(tag, message, args);
                    continue;
                case Ln.ERROR:
                    logger.error(tag, message, args);
                    continue;
            }
        }
    }

    /**
     * A tag filter replaces the global level rather than adding to it. Example: with a global INFO
     * level and a DEBUG filter on one tag, that tag's DEBUG messages pass while other tags drop
     * theirs.
     */
    private static boolean isLoggable(int level, String tag) {
        Integer priority = filters.get(tag);
        if (priority == null) {
            return !(level < Ln.level);
        } else {
            return !(level < priority);
        }
    }

    // prefixes the message with the call chain taken from the current stack trace
    private static String trace(String message) {
        // A trace level of 0 turns the prefix off. Frames are read from a new Throwable, whose
        // index 0 is this method.
        if (Ln.trace != 0) {
            StringBuilder builder = new StringBuilder();

            StackTraceElement[] elements = new Throwable().getStackTrace();

            int total = elements.length;
            int length = 4;

            int top;
            int bottom;

            // The four innermost frames, starting with this method and log, are left out; a stack
            // of four frames or fewer is printed whole.
            if (total > length) {
                // This simplifies to trace + 3, at most the outermost frame. For example, with
                // trace 2 frames 5 and 4 are printed, outermost first.
                top = Math.min(total - (total - Ln.trace - length) - 1, total - 1);
                bottom = length;
            } else {
                top = total - 1;
                bottom = 0;
            }

            int index = top;
            int counter = 0;

            // Frames are written outermost first, each as Class.method(line)->, or as
            // Class.method-> when no line is known; the message follows after a space.
            while (index >= bottom) {
                StackTraceElement e = elements[index];
                String className = e.getClassName();
                // use short name, for example a.b.Response => Response
                String[] parts = className.split("\\.");
                if (parts.length != 0) {
                    className = parts[parts.length - 1];
                }

                builder.append(className);
                builder.append(".").append(e.getMethodName());

                int line = e.getLineNumber();
                builder.append((line > 0) ? String.format("(%d)->", line) : "->");

                index--;
                counter++;
            }

            builder.append(" ").append(message);
            message = builder.toString();
        }
        return message;
    }

    private static String currentMethodName() {
        // Index 4 skips the stack-walk frames, this helper and the Ln overload that calls it.
        // These helpers therefore name the right caller only when called straight from the
        // message-only overloads.
        return Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    private static String currentClassName() {
        String[] temp = Thread.currentThread().getStackTrace()[4].getClassName().split("[\\.]");
        return temp[temp.length - 1];
    }

    /**
     * Receivers for messages that pass the filters. Each level has a varargs form and a throwable
     * form, matching Ln's overloads.
     */
    public interface Logger {
        void debug(String tag, String message, Object... args);

        void debug(String tag, String message, Throwable t);

        void info(String tag, String message, Object... args);

        void info(String tag, String message, Throwable t);

        void warn(String tag, String message, Object... args);

        void warn(String tag, String message, Throwable t);

        void error(String tag, String message, Object... args);

        void error(String tag, String message, Throwable t);
    }
}
