// Stand-in for the Zapr SDK base's Logger (the real SDK is not served by any registry): logcat
// output and a log file in the app's files folder.
package com.zalteza.zaprSdkBase.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to logcat and to zapr_log.txt in the app's files folder.
 */
public class Logger {

    private static final String LOG_FILE_NAME = "zapr_log.txt";

    private final Context context;

    public Logger(Context context) {
        this.context = context.getApplicationContext();
    }

    public void logcatD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logcatE(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Appends one line "time tag: data" to the log file. Write errors are only printed.
     */
    public void write_log(String data, String tag) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Writer writer = null;
        try {
            File file = new File(context.getFilesDir(), LOG_FILE_NAME);
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(time + " " + tag + ": " + data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
