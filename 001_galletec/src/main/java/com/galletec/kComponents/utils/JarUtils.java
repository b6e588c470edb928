package com.galletec.kComponents.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JarUtils {

    /**
     * Copies a classpath resource, e.g. "/com/x/a.txt", to a temporary file that is deleted when
     * the program exits.
     */
    public static File getResourceAsFile(String resource) throws IOException {
        File file = File.createTempFile("resource", resource.substring(resource.lastIndexOf('/') + 1));
        file.deleteOnExit();
        try (InputStream in = JarUtils.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
