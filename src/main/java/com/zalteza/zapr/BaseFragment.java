package com.zalteza.zapr;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Base for the game fragments: shared typefaces and file helpers.
 */
public class BaseFragment extends Fragment {

    protected Typeface tfThin;
    protected Typeface tfLight;
    protected Typeface tfRegular;

    /**
     * Sets tfThin, tfLight and tfRegular from the system sans-serif families.
     */
    public void loadFonts(Activity activity) {
        tfThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        tfLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        tfRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * Returns true while external storage is mounted and writable.
     */
    public boolean sd_card_status() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes data as UTF-8 to fileName in the app's files folder, replacing any earlier copy.
     * Does nothing once the fragment is detached; write errors are only logged.
     */
    public void writeJSONToFile(String data, String fileName) {
        Activity activity = getActivity();
        if (activity == null || data == null) {
            return;
        }
        File file = new File(activity.getFilesDir(), fileName);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(data);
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
