package com.jallalin.yaxi.driver.util.log;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages log operations.
 *
 */
public class Logger {

    /**
     * Only these three levels exist; log has no branch for any other.
     */
    private enum Level {
        DEBUG,
        INFO,
        ERROR
    }

    /**
     * Maps each single flag bit to its name so the set bits of an intent can be listed by name.
     */
    private static final HashMap<Integer, String> FLAGS = new HashMap<>();

    static {
        // Intent flags
        FLAGS.put(Intent.FLAG_ACTIVITY_CLEAR_TASK, "FLAG_ACTIVITY_CLEAR_TASK");
        FLAGS.put(Intent.FLAG_ACTIVITY_SINGLE_TOP, "FLAG_ACTIVITY_SINGLE_TOP");
        FLAGS.put(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
        FLAGS.put(Intent.FLAG_ACTIVITY_CLEAR_TOP, "FLAG_ACTIVITY_CLEAR_TOP");
        FLAGS.put(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
        FLAGS.put(Intent.FLAG_ACTIVITY_FORWARD_RESULT, "FLAG_ACTIVITY_FORWARD_RESULT");
        FLAGS.put(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
        FLAGS.put(Intent.FLAG_ACTIVITY_MULTIPLE_TASK, "FLAG_ACTIVITY_MULTIPLE_TASK");
        FLAGS.put(Intent.FLAG_ACTIVITY_NEW_DOCUMENT, "FLAG_ACTIVITY_NEW_DOCUMENT");
        FLAGS.put(Intent.FLAG_ACTIVITY_NEW_TASK, "FLAG_ACTIVITY_NEW_TASK");
        FLAGS.put(Intent.FLAG_ACTIVITY_NO_ANIMATION, "FLAG_ACTIVITY_NO_ANIMATION");
        FLAGS.put(Intent.FLAG_ACTIVITY_NO_HISTORY, "FLAG_ACTIVITY_NO_HISTORY");
        FLAGS.put(Intent.FLAG_ACTIVITY_NO_USER_ACTION, "FLAG_ACTIVITY_NO_USER_ACTION");
        FLAGS.put(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP, "FLAG_ACTIVITY_PREVIOUS_IS_TOP");
        FLAGS.put(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, "FLAG_ACTIVITY_REORDER_TO_FRONT");
        FLAGS.put(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED");
        FLAGS.put(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS, "FLAG_ACTIVITY_RETAIN_IN_RECENTS");
        FLAGS.put(Intent.FLAG_ACTIVITY_TASK_ON_HOME, "FLAG_ACTIVITY_TASK_ON_HOME");
        FLAGS.put(Intent.FLAG_DEBUG_LOG_RESOLUTION, "FLAG_DEBUG_LOG_RESOLUTION");
        FLAGS.put(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES, "FLAG_EXCLUDE_STOPPED_PACKAGES");
        FLAGS.put(Intent.FLAG_FROM_BACKGROUND, "FLAG_FROM_BACKGROUND");
        FLAGS.put(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, "FLAG_GRANT_PERSISTABLE_URI_PERMISSION");
        FLAGS.put(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, "FLAG_GRANT_PREFIX_URI_PERMISSION");
        FLAGS.put(Intent.FLAG_GRANT_READ_URI_PERMISSION, "FLAG_GRANT_READ_URI_PERMISSION");
        FLAGS.put(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, "FLAG_GRANT_WRITE_URI_PERMISSION");
        FLAGS.put(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, "FLAG_INCLUDE_STOPPED_PACKAGES");
        // The receiver flags share their bits with activity flags, so these entries name both
        FLAGS.put(Intent.FLAG_RECEIVER_FOREGROUND, "FLAG_ACTIVITY_NEW_TASK | FLAG_RECEIVER_FOREGROUND");
        FLAGS.put(Intent.FLAG_RECEIVER_NO_ABORT, "FLAG_ACTIVITY_MULTIPLE_TASK | FLAG_RECEIVER_NO_ABORT");
        FLAGS.put(Intent.FLAG_RECEIVER_REGISTERED_ONLY, "FLAG_ACTIVITY_NO_HISTORY | FLAG_RECEIVER_REGISTERED_ONLY");
        FLAGS.put(Intent.FLAG_RECEIVER_REPLACE_PENDING, "FLAG_ACTIVITY_SINGLE_TOP | FLAG_RECEIVER_REPLACE_PENDING");
        FLAGS.put(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, "FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET");
    }

    /**
     * Disabled until init(true); while false every d, i and e call returns before building the
     * message.
     */
    private static boolean IS_ENABLED = false;

    /**
     * length of each sent log to the Logcat,
     * the Logcat CAN truncate the log at this limit
     */
    private static final int LOGCAT_LIMIT = 4000;

    /**
     * A pattern designed to verify if the class name corresponds to an anonymous class
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("\\$\\d+$");

    /**
     * Init the logger
     *
     * @param isEnabled The logger state
     */
    public static void init(boolean isEnabled){
        IS_ENABLED = isEnabled;
    }

    /**
     * Verify if the logger is enabled
     *
     * @return <code>true</code> if the logger is enable
     */
    public static boolean isEnabled(){
        return IS_ENABLED;
    }

    /**
     * Logs a message at debug level
     *
     * @param msg The message to be logged
     */
    public static void d(String msg) {
        if (IS_ENABLED) {
            log(Level.DEBUG, msg, null);
        }
    }

    /**
     * Logs a message at debug level with an exception
     *
     * @param msg The message to be logged
     * @param thr The exception to be logged
     */
    public static void d(String msg, Throwable thr) {
        if (IS_ENABLED) {
            log(Level.DEBUG, msg, thr);
        }
    }

    /**
     * Logs an intent data at debug level
     *
     * @param intent The intent to be logged
     */
    public static void d(Intent intent) {
        if (IS_ENABLED) {
            log(Level.DEBUG, getIntentData(intent), null);
        }
    }

    /**
     * Logs a message at info level
     *
     * @param msg The message to be logged
     */
    public static void i(String msg) {
        if (IS_ENABLED) {
            log(Level.INFO, msg, null);
        }
    }

    /**
     * Logs a message at info level with an exception
     *
     * @param msg The message to be logged
     * @param thr The exception to be logged
     */
    public static void i(String msg, Throwable thr) {
        if (IS_ENABLED) {
            log(Level.INFO, msg, thr);
        }
    }

    /**
     * Logs an intent data at info level
     *
     * @param intent The intent to be logged
     */
    public static void i(Intent intent) {
        if (IS_ENABLED) {
            log(Level.INFO, getIntentData(intent), null);
        }
    }

    /**
     * Logs a message at error level
     *
     * @param msg The message to be logged
     */
    public static void e(String msg) {
        if (IS_ENABLED) {
            log(Level.ERROR, msg, null);
        }
    }

    /**
     * Logs a message at error level with an exception
     *
     * @param msg The message to be logged
     * @param thr The exception to be logged
     */
    public static void e(String msg, Throwable thr) {
        if (IS_ENABLED) {
            log(Level.ERROR, msg, thr);
        }
    }

    /**
     * Logs an intent data at error level
     *
     * @param intent The intent to be logged
     */
    public static void e(Intent intent) {
        if (IS_ENABLED) {
            log(Level.ERROR, getIntentData(intent), null);
        }
    }

    /**
     * Get the simple class name of the caller of the logger.
     *
     * @return The class name used as tag
     */
    private static String getTag(){
        // Index 5 skips the frames of the stack-trace call itself, getTag, log and the public d, i
        // or e method, so the tag names the caller; adding or removing a wrapper level shifts this
        // index.
        String className = Thread.currentThread().getStackTrace()[5].getClassName();
        Matcher matcher = ANONYMOUS_CLASS.matcher(className);

        // Only a trailing "$" plus digits is stripped: "com.a.Foo$1" becomes "Foo", but a named
        // inner class such as "Foo$Bar" stays "Foo$Bar".
        if (matcher != null && matcher.find()) {
            // If it is an anonymous class, remove the trailing '$x' to keep the enclosing class name.
            className = matcher.replaceAll("");
        }

        // With no package, lastIndexOf gives -1 and the whole name is kept.
        return className.substring(className.lastIndexOf('.')+1);
    }

    /**
     * Output intent data, including its flags and extras.
     *
     * @param intent The intent that we want to output
     * @return A String containing the intent data.
     */
    private static String getIntentData(Intent intent) {
        StringBuilder builder = new StringBuilder();

        // The hash in hex lets several log lines about the same intent instance be matched.
        builder.append("Logging Intent[@").append(Integer.toHexString(intent.hashCode())).append("]").append("\n");

        builder.append("Action: ").append(intent.getAction()).append("\n");
        // Prints "null" when the intent has no categories.
        builder.append("Category: ").append(intent.getCategories()).append("\n");
        builder.append("Data: ").append(intent.getDataString()).append("\n");
        if (intent.getComponent() != null) {
            builder.append("Component: ").
                    append(intent.getComponent().getPackageName()).
                    append("/").
                    append(intent.getComponent().getClassName()).
                    append("\n");
        } else {
            builder.append("Component: null\n");
        }

        // Flags extraction
        builder.append("Flags: \n").append(getFlags(intent));

        // Extras extraction
        builder.append("Extras: \n").append(getExtras(intent));

        return builder.toString();
    }

    /**
     * Extracts flags from the intent.
     *
     * @param intent The intent to analyze
     * @return The corresponding flags string
     */
    private static String getFlags(Intent intent) {
        // A value of zero means no flag is set, so nothing is listed.
        if (intent == null || intent.getFlags() == 0) {
            return "<no flags>";
        }

        StringBuilder flagsStr = new StringBuilder();

        // Flags print in HashMap order, not by value, and set bits absent from FLAGS are not
        // printed at all.
        for (int flag : FLAGS.keySet()) {
            if ((intent.getFlags() & flag) != 0) {
                flagsStr.append("\tFlag: ").append(FLAGS.get(flag)).append("\n");
            }
        }

        return flagsStr.toString();
    }

    /**
     * Extracts extras from the intent.
     *
     * @param intent The intent to analyze
     * @return The corresponding extras string
     */
    private static String getExtras(Intent intent) {
        if (intent == null || intent.getExtras() == null || intent.getExtras().isEmpty()) {
            return "<no extras>";
        }

        StringBuilder extrasStr = new StringBuilder();

        Bundle bundle = intent.getExtras();

        for (String key : bundle.keySet()) {
            // Values are printed through their toString, so a nested Bundle or array is not
            // expanded.
            extrasStr.append("\tExtra: ").append(key).append(" = ").append(intent.getExtras().get(key)).append("\n");
        }

        return extrasStr.toString();
    }

    /**
     * the log method that writes in Logcat
     * the message is split in chunks so the logcat can read the entire log content.
     *
     * @param level The log level
     * @param msg   The message
     * @param thr   Exception (can be null)
     */
    private static void log(Level level, String msg, Throwable thr) {

        String tag = getTag();
        String message;

        // A null or blank message is replaced, so the loop below always writes at least one line.
        if (msg != null && !msg.trim().equals("")) {
            message = msg;
        } else {
            message = "<empty message>";
        }

        // Long messages are cut into 4000-character chunks, each logged with the same tag and
        // level; for example, 9000 characters give chunks of 4000, 4000 and 1000.
        for (int i=0; i<message.length(); i+=LOGCAT_LIMIT) {

            String cutMsg;

            // With the strict comparison, a message of exactly 8000 characters gives two full
            // chunks and no empty third one.
            if (i+LOGCAT_LIMIT < message.length()) {
                cutMsg = message.substring(i, i+LOGCAT_LIMIT);
            } else {
                cutMsg = message.substring(i, message.length());
            }

            switch (level) {
                case DEBUG:
                    Log.d(tag, cutMsg);
                    break;
                case INFO:
                    Log.i(tag, cutMsg);
                    break;
                case ERROR:
                    Log.e(tag, cutMsg);
                    break;
            }
        }

        if (thr != null) {
            // The throwable is printed once after all chunks, through printStackTrace rather than
            // through Log with the tag.
            thr.printStackTrace();
        }
    }

}
