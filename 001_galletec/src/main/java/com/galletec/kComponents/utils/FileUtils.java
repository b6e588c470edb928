package com.galletec.kComponents.utils;

import java.io.File;
import java.util.List;

public class FileUtils {

    /**
     * Compares absolute paths, so a relative and an absolute name of one file match.
     */
    public static boolean containtsFile(List<File> files, File file) {
        for (File f : files) {
            if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }
}
