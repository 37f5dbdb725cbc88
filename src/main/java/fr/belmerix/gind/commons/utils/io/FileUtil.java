package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /** Deletes the folder and all it holds; a folder that does not exist is no error. */
    public static void deleteDirectory(File dir) throws IOException {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // Children go first because a folder that is not empty cannot be deleted.
        if (dir.exists() && !dir.delete()) {
            throw new IOException("cannot delete " + dir);
        }
    }
}
