/*
 * Writes the given file paths into one zip archive.
 */
package nl.dralarex.bierapp;

import android.util.Log;

import com.zenmelin.app.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * zip() streams each existing, readable file into the archive. If anything fails, it closes the
 * open streams and deletes the archive file.
 */
public class Compress {
    /**
     * Read buffer of 128 KiB, used both for buffering the input and for the copy loop.
     */
    private static final int BUFFER = 128*1024;
    private List<String> files;
    private String zipFile;

    public Compress(List<String> files, String zipfile) {
        this.files = files;
        this.zipFile = zipfile;
    }

    public void zip() {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream zipStream = null;
        try  {
            dest = new FileOutputStream(zipFile);
            zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for(String file: files) {
                // Paths that do not exist, or cannot be opened, are skipped without error.
                if (!new File(file).exists()) continue;
                Log.v("Compress", "Adding: " + file);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                } catch(Exception e) {
                }

                if (inputStream == null) continue;
                origin = new BufferedInputStream(inputStream, BUFFER);

                // The entry is named after the part following the last '/'. For example,
                // "/data/logs/app.log" becomes "app.log". Two inputs with the same name make
                // putNextEntry throw a duplicate-entry ZipException, which ends in the cleanup
                // below.
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                // putNextEntry also closes the previous entry, so no explicit closeEntry is needed
                // between files.
                zipStream.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zipStream.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the zip stream writes the central directory; without it the archive cannot
            // be read.
            zipStream.close();
            dest.close();
        } catch(Exception e) {
            MainApplication.handleException(e);
            e.printStackTrace();
            // close what is still open, then leave no partial (broken) archive
            for (Closeable stream : new Closeable[] { origin, zipStream, dest }) {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) {
                }
            }
            // Runs after every failure, so the path holds either a complete archive or no file at
            // all.
            new File(zipFile).delete();
        }

    }
}
