/*
 * Stand-in for the firmware engine's listener, which can't be had here (see README): the
 * callbacks through which kdgBuilder reports to decompJob and buildJob.
 */
package com.galletec.apkengine.listeners;

public interface builderListener {

    void startDecompiling();

    void endDecompiling(String projectPath);

    void startCompiling();

    void endCompiling(String outputPath);

    void firmwareInfo(String firmware, String info);

    void preparePatching(String repoPath);

    void exceptionHandler(String message);

    void prepareProgressBar(String actionName, long total, long done, boolean marque);

    void updateProgressBar(String actionName, long total, long done, boolean marque);

    void endProgressBar();
}
