package com.galletec.cloudbuildr.utils;

public class BaseUtils {

    /**
     * 2 on Windows, 0 on any other platform.
     */
    public static int getPlatform() {
        return System.getProperty("os.name").startsWith("Windows") ? 2 : 0;
    }
}
