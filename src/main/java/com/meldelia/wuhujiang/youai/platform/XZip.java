/*
 * Extracts a whole zip archive into a folder, streaming each entry through one shared buffer. The
 * class keeps no state, and any I/O error reaches the caller after the open streams are closed.
 */
package com.meldelia.wuhujiang.youai.platform;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XZip {

    /**
     * Unzips every entry of zipFileString under outPathString. Folders are created as needed and
     * existing files are overwritten.
     */
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception
    {
        Log.d("XZip", "UnZipFolder " + zipFileString + " -> " + outPathString);
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        try
        {
            ZipEntry zipEntry;
            byte[] buffer = new byte[8192];
            while ((zipEntry = inZip.getNextEntry()) != null)
            {
                // The entry name is appended to the output path as it stands, so an entry named
                // a/b.txt lands in the subfolder a.
                File file = new File(outPathString + File.separator + zipEntry.getName());
                if (zipEntry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                // A zip need not list its folders as entries, so each file's parent folder is
                // created first.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try
                {
                    int len;
                    // This read returns -1 at the end of the current entry, not of the archive, so
                    // the loop copies exactly one file.
                    while ((len = inZip.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, len);
                    }
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            inZip.close();
        }
    }
}
