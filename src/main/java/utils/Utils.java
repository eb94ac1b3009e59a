/*
 * Unpacks a zip into a folder entry by entry. Directory entries become directories, and each file
 * entry is streamed to its path under the folder, with Commons IO creating any missing parent
 * folders.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class Utils {

    /**
     * Extracts every entry of the zip into the folder, which is created when missing.
     */
    public static void unzipArchive(File zip, File folder) throws IOException {
        // try-with-resources closes the zip file, and each entry stream, even when a copy fails
        // partway.
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    FileUtils.copyInputStreamToFile(in, target);
                }
            }
        }
    }
}
