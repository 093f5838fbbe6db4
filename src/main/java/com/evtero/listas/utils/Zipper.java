package com.evtero.listas.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of one folder under entries "<folder name>/<file name>".
 */
public class Zipper {

    private static final String LOG_TAG = "Zipper";

    /**
     * The zip may lie inside the folder: it is left out of itself. Subfolders are not zipped.
     * Returns true on success.
     */
    public boolean zipFiles(String folder, String zipFile) {
        File dir = new File(folder);
        File zip = new File(zipFile).getAbsoluteFile();
        byte[] buffer = new byte[1024];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (File file : dir.listFiles()) {
                    if (!file.isFile() || file.getAbsoluteFile().equals(zip)) continue;
                    out.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                    FileInputStream in = new FileInputStream(file);
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error zipping " + folder + ": " + e);
            return false;
        }
    }
}
