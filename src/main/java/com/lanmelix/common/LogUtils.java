/*
 * Wraps Android Log with one global level threshold, formats messages with String.format and
 * hex-dumps byte arrays at debug level. Every log call funnels into println, which drops anything
 * below logLevel. Crash saving is a separate path that renders a throwable's stack trace, falls
 * back to walking its cause chain by hand if that fails, adds a header and writes the text to a
 * timestamped file, but only when the level is -1.
 */
package com.lanmelix.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanmelix.utils.HexStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtils {

    /**
     * Android levels run from VERBOSE (2) to ASSERT (7), so the default 99 suppresses every
     * message, and -1 both enables all logging and turns on crash files.
     */
    private static int logLevel = 99;

    @Deprecated
    public static void logAble(boolean able) {
        // True maps to VERBOSE so everything logs, and false goes back to 99 so nothing logs.
        setLogLevel(able ? Log.VERBOSE : 99);
    }

    /**
     * 设置日志级别
     *
     * @param level 日志级别
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void saveCrashToFile(Throwable throwable, Context context) {
        // Only the exact value -1 enables crash files; VERBOSE still logs everything but writes no
        // crash file.
        if (logLevel == -1) {
            String exMsg = collectCrashLog(throwable);
            File logDir;
            if (context == null) {
                logDir = Environment.getExternalStorageDirectory();
            } else {
                logDir = context.getExternalFilesDir(null);
            }
            // The name has one-second resolution and the stream truncates an existing file, so of
            // two crashes within the same second only the later file survives.
            String timeNow = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
            File errFile = new File(logDir, timeNow + ".crash");
            writeExMessageToFile(exMsg, errFile);
        }
    }

    public static void v(String tag, String format, Object... objects) {
        println(Log.VERBOSE, tag, format, objects);
    }

    public static void d(String tag, String format, Object... objects) {
        println(Log.DEBUG, tag, format, objects);
    }

    public static void i(String tag, String format, Object... objects) {
        println(Log.INFO, tag, format, objects);
    }

    public static void w(String tag, String format, Object... objects) {
        println(Log.WARN, tag, format, objects);
    }

    public static void e(String tag, String format, Object... objects) {
        println(Log.ERROR, tag, format, objects);
    }

    public static void d(String tag, String format, byte[] bytes) {
        d(tag, format, bytes, bytes.length);
    }

    public static void d(String tag, String format, byte[] bytes, int len) {
        d(tag, format, bytes, 0, len);
    }

    public static void d(String tag, String format, byte[] bytes, int offset, int len) {
        // This is checked before the hex conversion, so a disabled level costs no string building.
        if (Log.DEBUG < logLevel) {
            return;
        }

        if (bytes == null || bytes.length <= 0) {
            return;
        }

        if (offset < 0 || len <= 0) {
            return;
        }

        if (bytes.length < len) {
            return;
        }
        String hexString = HexStringUtils.bytesToHexString(bytes, offset, len);
        // The hex text becomes the only format argument, so the format needs a placeholder such as
        // %s for the text to appear.
        println(Log.DEBUG, tag, format, hexString);
    }

    private static void println(int level, String tag, String format, Object... objects) {
        if (level < logLevel) {
            return;
        }
        // With no arguments the format is logged verbatim, so a literal percent sign is safe here
        // but would be parsed by String.format otherwise.
        if (objects == null || objects.length == 0) {
            Log.println(level, tag, format);
            return;
        }
        Log.println(level, tag, String.format(format, objects));
    }

    private static String collectCrashLog(Throwable throwable) {
        // The printStackTrace output is preferred, and the manual walk is used only if that
        // attempt threw.
        String exMsg = tryCollectMessageByWrite(throwable);
        if (exMsg == null) {
            exMsg = tryCollectMessageByEx(throwable);
        }

        if (exMsg == null) {
            return "Can't collect crash log !";
        }

        String headerInfo = "Version Name : [1.4.7]\n"
                + "Version Code : [19]\n";
        return headerInfo + "Crash Info : \n" + exMsg;
    }

    private static String tryCollectMessageByWrite(Throwable throwable) {
        String exMsg = null;
        try {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.close();
            exMsg = writer.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return exMsg;
    }

    private static String tryCollectMessageByEx(Throwable throwable) {
        String exMsg = null;
        try {
            StringBuilder msgBuild = new StringBuilder();
            Throwable nowThrowable = throwable;
            // Follows getCause until it reaches null, appending each throwable's toString and then
            // its frames, one per line.
            while (nowThrowable != null) {
                msgBuild.append(nowThrowable.toString()).append('\n');
                for (StackTraceElement element : nowThrowable.getStackTrace()) {
                    msgBuild.append(element).append('\n');
                }
                nowThrowable = nowThrowable.getCause();
            }
            exMsg = msgBuild.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return exMsg;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void writeExMessageToFile(String message, File errFile) {
        FileOutputStream errWriter = null;
        try {
            // Writes the message in the platform default charset. The close in finally covers the
            // case where write or flush throws before the first close.
            errWriter = new FileOutputStream(errFile);
            errWriter.write(message.getBytes());
            errWriter.flush();
            errWriter.close();
        } catch (Exception ignored) {
            //Do Nothing
        } finally {
            if (errWriter != null) {
                try {
                    errWriter.close();
                } catch (Exception ignored) {
                    //Do Nothing
                }
            }
        }
    }
}
