package com.gallerex.android.utils;

import android.database.Cursor;
import android.util.Log;

import com.gallerex.android.model.Settings;

/**
 * To log or not to log - this is the question.
 * Logger keeps all as methods as Log has, and takes care
 * of whether to actually log something or skip the lines.
 */
public class Logger {
    /**
     * This prefix is added only by e and d; i and w log under the bare tag.
     */
    private static final String TAG = "invi.";

    /**
     * Writes message of an error to the system log
     *
     * @param tag String tag identifier
     * @param err Exception object
     */
    public static void e(String tag, Throwable err) {
        // A null error is still logged as an error line, so the call site remains visible.
        if (err == null) {
            Log.e(TAG + tag, "Received null parameter");
            return;
        }
        // Anything thrown while formatting, for example by the error's own toString, is swallowed
        // so logging never throws.
        try {
            final String result = err.toString() + " " + Log.getStackTraceString(err);
            Log.e(TAG + tag, result);
        } catch (Throwable ex) {
            // nothing to do
        }
    }

    /**
     * Writes message of an error to the system log
     *
     * @param tag     String tag identifier
     * @param message message for the log
     */
    public static void e(String tag, String message) {
        if (message == null) {
            Log.e(TAG + tag, "Received null parameter");
            return;
        }
        Log.e(TAG + tag, message);
    }

    /**
     * Write message if application is in debug mode
     *
     * @param tag     String tag identifier
     * @param message message for the log
     */
    public static void d(String tag, String message) {
        if (message == null) {
            return;
        }
        // Debug lines are written only while debug mode is on.
        if (Settings.isDebugMode()) {
            Log.d(TAG + tag, message);
        }
    }

    /**
     * Write an info message, skipping null messages
     *
     * @param tag     String tag identifier
     * @param message message for the log
     */
    public static void i(String tag, String message) {
        if (message == null) {
            return;
        }
        Log.i(tag, message);
    }

    /**
     * Write a warning message, skipping null messages
     *
     * @param tag     String tag identifier
     * @param message message for the log
     */
    public static void w(String tag, String message) {
        if (message == null) {
            return;
        }
        Log.w(tag, message);
    }

    /**
     * Placeholder for debug-mode toast notifications; currently shows nothing
     * @param s
     */
    public static void debugToast(String s) {
        if (Settings.isDebugMode()) {
        }
    }

    public static void logCursorRow(String tag, Cursor c) {
        int colCount = c.getColumnCount();
        String line = "";
        for (int i = 0; i < colCount; i++) {
            try {
                // A column that fails to read is skipped. Every entry, including the last, ends
                // with ", ".
                line += c.getColumnName(i) + "=" + c.getString(i) + ", ";
            } catch (Exception err) {
                // nothing to do
            }
        }
        // Goes through d, so the row appears only in debug mode.
        Logger.d(tag, line);
    }
}
