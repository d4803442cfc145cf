/*
 * Writes Android log lines under a tag, joining the given values with spaces, and derives tags
 * from class names within the platform's tag length limit. Every public method checks
 * BaseAPI.LOG_ENABLED first, so with it off the message is not even built.
 */
package com.veltavex.beatz.util;

import android.util.Log;

import com.veltavex.beatz.net.BaseAPI;

/**
 * Log calls take a tag and any number of values, which are joined with spaces. Nothing is
 * written unless BaseAPI.LOG_ENABLED is true.
 */
public class Logger {

    // Log tags longer than 23 characters are rejected on older platforms.
    private static final int MAX_TAG_LENGTH = 23;

    public static String getTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        // A simple name over 23 characters keeps its first 23, so a 30-character class name loses
        // its last 7.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void logVerbose(String tag, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            Log.v(tag, join(messages));
        }
    }

    public static void logDebug(String tag, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            Log.d(tag, join(messages));
        }
    }

    public static void logWarning(String tag, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            Log.w(tag, join(messages));
        }
    }

    /**
     * A Throwable given as the last value is logged with its stack trace.
     */
    public static void logError(String tag, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            // Only a Throwable in the last position is split off: ("failed", 42, e) logs "failed
            // 42" with e's stack trace, while a Throwable elsewhere is joined as text.
            if (messages.length > 0 && messages[messages.length - 1] instanceof Throwable) {
                Object[] text = new Object[messages.length - 1];
                System.arraycopy(messages, 0, text, 0, text.length);
                Log.e(tag, join(text), (Throwable) messages[messages.length - 1]);
            } else {
                Log.e(tag, join(messages));
            }
        }
    }

    public static void logErrorWithThrowable(String tag, Throwable throwable, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            Log.e(tag, join(messages), throwable);
        }
    }

    public static void logTrace(String tag, Object... messages) {
        if (BaseAPI.LOG_ENABLED) {
            // Same output as logVerbose, at verbose level.
            Log.v(tag, join(messages));
        }
    }

    /**
     * Null values print as "null", and no values give an empty string. A space is added only once
     * the builder holds text, so an empty first value adds no leading space.
     */
    private static String join(Object[] messages) {
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
