/*
 * Receives the Uri of an exported CSV file, or null when the export failed.
 */
package com.zalrivia.util;

import android.net.Uri;

public interface ExportListener {

    void onExported(Uri fileToShare);
}
