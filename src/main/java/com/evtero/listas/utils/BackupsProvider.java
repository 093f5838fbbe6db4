package com.evtero.listas.utils;

import android.support.v4.content.FileProvider;

/**
 * Serves the backup zips under the "com.evtero.listas.backupsprovider" authority. A provider
 * class is declared once in the manifest, so this second authority needs its own class.
 */
public class BackupsProvider extends FileProvider {
}
