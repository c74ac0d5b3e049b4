/*
 * Writes a string to a text file named after the app in the public Downloads directory, then shows
 * a toast naming the file. The Context lives in a static field set by the constructor, so an
 * instance must be created before the static WriteFileExample is called; otherwise context is null
 * and getResources throws.
 */
package com.soldezo.message;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Write {
    private static Context context;

    public Write(Context context) {
        Write.context = context;
    }


    public static void WriteFileExample(String input) {
        File file;
        FileOutputStream fos = null;

        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // For example, an app name "Notes" gives Download/Notes.txt; an existing file is
            // overwritten, because the stream is opened without append.
            file = new File(dir, context.getResources().getString(R.string.app_name) + ".txt");
            Log.i("Write File:", file + "");

            fos = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            // getBytes encodes with the platform default charset.
            fos.write(input.getBytes());
            fos.flush();
            fos.close();

            Toast.makeText(context, "舊資料保存成功 > Download/" + file.getName(), Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Log.i("Write E:", ex + "");
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.i("Write IOException", e + "");
                    e.printStackTrace();
                }
            }
        }
    }
}
