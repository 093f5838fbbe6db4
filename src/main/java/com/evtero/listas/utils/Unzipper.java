/*
 * Reads a zip archive entry by entry and writes each entry under the destination folder, using the
 * entry name as the relative path. Directory entries become folders. For a file entry the parent
 * folders are made first, then its bytes are copied through a 1 KiB buffer. Any IOException, from
 * a missing file to a truncated archive, is logged and turned into false.
 */
package com.evtero.listas.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip, folders included, into a destination folder.
 */
public class Unzipper {

    private static final String LOG_TAG = "Unzipper";
    private final String mZipPath;
    private final String mDestFolder;

    public Unzipper(String zipPath, String destFolder) {
        mZipPath = zipPath;
        mDestFolder = destFolder;
    }

    /** Returns false on failure. */
    public boolean unzip() {
        byte[] buffer = new byte[1024];
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(mZipPath));
            try {
                ZipEntry entry;
                // getNextEntry gives null after the last entry. read gives -1 at the end of each
                // entry, which ends the inner copy loop.
                while ((entry = in.getNextEntry()) != null) {
                    File target = new File(mDestFolder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // An entry such as d/e/f may come with no directory entries before it, so
                        // its parent folders are made here.
                        target.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(target);
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                        out.close();
                    }
                    in.closeEntry();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error unzipping " + mZipPath + ": " + e);
            return false;
        }
    }
}
