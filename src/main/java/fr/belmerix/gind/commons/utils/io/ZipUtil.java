/*
 * Packs a folder tree into a zip file and unpacks a zip stream into a folder; entry names are
 * paths relative to the folder, written with forward slashes.
 */
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /** Writes every file under folder, sub-folders included, into zip, with paths relative to folder. */
    public static void zipFolder(File zip, File folder) throws IOException {
        Path root = folder.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> files = Files.walk(root)) {
            // The stream is iterated through a cast to Iterable so an IOException from Files.copy
            // can leave the loop, which a forEach lambda would not allow; only regular files
            // become entries, so empty folders are not stored.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /** Extracts the zip read from is into folder, creating the folders it needs. */
    public static void unZip(InputStream is, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(is)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    // Files.copy reads only the current entry's bytes and throws
                    // FileAlreadyExistsException when the target file already exists.
                    Files.copy(in, file.toPath());
                }
            }
        }
    }
}
