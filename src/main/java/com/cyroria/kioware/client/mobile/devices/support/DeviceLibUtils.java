/*
 * Logs messages to Android logcat under one tag. When a flag file exists in the app's storage
 * directory, it also appends them to rotating text files. Each Log* method writes to logcat first
 * and then calls appendLogFile. That method finds the storage directory through getStorageDir and
 * picks the newest logcat_<stamp>.txt file. It starts a new file once that one reaches 250000
 * bytes, and deletes the oldest when twenty or more exist. A Throwable-only overload logs an empty
 * message followed by the stack trace.
 */
package com.cyroria.kioware.client.mobile.devices.support;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceLibUtils {

    public static final String TAG = "KioWare";
    public static final int LOG_DEFAULT = Log.VERBOSE;

    public static void LogErr(String msg) {
        Log.e(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogErr(Throwable e) {
        Log.e(TAG, "", e);
        appendLogFile("", e);
    }

    public static void LogErr(String msg, Throwable e) {
        Log.e(TAG, msg, e);
        appendLogFile(msg, e);
    }

    public static void LogWarn(String msg) {
        Log.w(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogWarn(Throwable e) {
        Log.w(TAG, "", e);
        appendLogFile("", e);
    }

    public static void LogWarn(String msg, Throwable e) {
        Log.w(TAG, msg, e);
        appendLogFile(msg, e);
    }

    public static void LogInfo(String msg) {
        Log.i(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogInfo(Throwable e) {
        Log.i(TAG, "", e);
        appendLogFile("", e);
    }

    public static void LogDebug(String msg) {
        Log.d(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogDebug(Throwable e) {
        Log.d(TAG, "", e);
        appendLogFile("", e);
    }

    public static void LogVerbose(String msg) {
        Log.v(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogVerbose(Throwable e) {
        Log.v(TAG, "", e);
        appendLogFile("", e);
    }

    /**
     * Writes the same message at both warning and error level, so it appears twice in logcat but
     * once in the file.
     */
    public static void LogDefault(String msg) {
        Log.w(TAG, msg);
        Log.e(TAG, msg);
        appendLogFile(msg, null);
    }

    public static void LogDefault(Throwable e) {
        Log.w(TAG, "", e);
        Log.e(TAG, "", e);
        appendLogFile("", e);
    }


    public static void appendLogFile(String msg, Throwable e) {
        // File logging is opt-in: the method returns at once, touching nothing, unless
        // UserData/logToFile.flg exists under the storage directory. The log folder is scanned
        // again on every call.
        File logspec = new File(getStorageDir(null), "UserData/logToFile.flg");
        if (!logspec.exists()) return;

        // A new formatter is built on every call. The same pattern names the files and stamps each
        // line, so both file names and entries sort by time.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

        File dir = new File(getStorageDir(null), "logfiles");
        if (!dir.exists())
            dir.mkdirs();
        // Only regular files named logcat_*.txt take part in rotation; other files in the folder
        // are left alone.
        File[] found = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith("logcat_") && name.endsWith(".txt") && new File(dir, name).isFile())
                    return true;
                return false;
            }
        });

        File oldest = null;
        Date od = null;
        File latest = null;
        Date ld = null;
        if (found != null) {
            for (int i = 0; i < found.length; i++) {
                // Characters 7 to 26 hold the 19-character stamp after the 7-character logcat_
                // prefix. End index 27 also takes the dot, which parse ignores as trailing text. A
                // name whose stamp fails to parse is skipped, so it is never chosen as oldest or
                // latest.
                String dateStr = found[i].getName().substring(7, 27);
                try {
                    Date cd = formatter.parse(dateStr);
                    if (oldest == null || cd.before(od)) {
                        oldest = found[i];
                        od = cd;
                    }
                    if (latest == null || cd.after(ld)) {
                        latest = found[i];
                        ld = cd;
                    }
                } catch (ParseException e1) {
                }
            }
        }

        // keep appending to the most recent log file
        String filename = "logcat_" +
                formatter.format(ld == null ? new Date() : ld) +
                ".txt";

        // The file chosen so far is the newest one, or a current-time name when no file parsed. A
        // new name is only needed once that file has reached 250000 bytes.
        File replacedFile = new File(dir, filename);
        if (replacedFile.exists() && replacedFile.length() >= 250000) {
            filename = "logcat_" +
                    formatter.format(new Date()) +
                    ".txt";
            replacedFile = new File(dir, filename);
            // One file is deleted per rotation, which keeps the count near twenty: with twenty
            // files present, the oldest goes as the twenty-first is started.
            if (found != null && found.length >= 20) {
                oldest.delete();
            }
        }

        // Opened in append mode, and closed even when a write fails. Each entry is a stamp,
        // " DeviceLib: " and the message. A stack trace goes on a second stamped line. Bytes use the
        // platform default charset.
        try (FileOutputStream writer = new FileOutputStream(replacedFile, true)) {
            writer.write((formatter.format(new Date()) + " DeviceLib: ").getBytes());
            // The Throwable-only overloads pass an empty string, so only the stamp comes before
            // the line break and the trace.
            writer.write(msg.getBytes());
            if (e != null) {
                writer.write("\n".getBytes());
                writer.write((formatter.format(new Date()) + " DeviceLib: ").getBytes());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                writer.write(sw.toString().getBytes());
            }
            writer.write("\n".getBytes());
            writer.flush();
        } catch (IOException e1) {
            // IOExceptions from opening or writing are reported to logcat only and are not passed
            // to the caller.
            Log.e(TAG, "Failed to write log file", e1);
        }


    }

    public static File getStorageDir(Context context) {
        // Returns null when external storage is not mounted. An existing .kiowaredata folder at
        // the storage root takes precedence; otherwise the app's folder under Android/data is used
        // and is created on first need.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        File ep = Environment.getExternalStorageDirectory();

        File sd = new File(ep, ".kiowaredata");

        if (sd.exists())
            return sd;

        sd = new File(ep, "Android/data/com.cyroria.kioware.client.mobile.app");
        if (!sd.exists()) {
            sd.mkdirs();
            // The new folder is handed to the media scanner only when a Context is given.
            // appendLogFile passes null, so its calls never trigger a scan.
            if (context != null) {
                String path = sd.getAbsolutePath();
                MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            }
        }

        return sd;
    }


}
