/*
 * Stand-in for the firmware engine (kdgBuilder), which can't be had here (see README). It works
 * on plain files: it unpacks a firmware zip and its apks into a project, merges the translation
 * sources fetched from GitHub over them and packs the firmware again. It does not decode or
 * rebuild Android resources.
 */
package com.galletec;

import com.galletec.apkengine.listeners.builderListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class kdgBuilder {

    private final String workDir;
    private final String projectName;
    private final String timeZone;
    private final List<builderListener> listeners = new ArrayList<>();

    private List<String> Repos_names = new ArrayList<>(Arrays.asList("Russian translation for MIUI v5 based on Android 4.x (sampledev)",
            "Ukrainian translation for MIUI v5 based on Android 4.x (sampledev)",
            "Russian translation for MIUI v5 based on Android 4.x (translator-a)",
            "Russian translation for MIUI v5 based on Android 4.x (translator-b)",
            "Russian translation for MIUI v5 based on Android 4.x (community-c)"));
    private List<String> Repos_git = new ArrayList<>(Arrays.asList("github::sampledev/miui-v5-russian-translation-for-miuiandroid",
            "github::sampledev/miui-v5-ukrainian-translation-for-miuiandroid",
            "github::translator-a/MIUI-v5-Translation",
            "github::translator-b/miui-v5-ms",
            "github::community-c/MIUI.SUv5-translation-Russian"));
    private List<Boolean> Repos_selected = new ArrayList<>(Arrays.asList(true, true, false, false, false));
    private String Repos_precomp = "github::sampledev/jmfb2-precompiled-v5";
    private String Repo_Overlay = "github::sampledev/jmfb-additional";
    private String Repo_Patches = "github::sampledev/jmfb-patches";
    private String Patch_folder = "miui";
    private boolean optimization = true;
    private int repos_count;

    /**
     * aAppsDir and mode are taken as the engine takes them; this stand-in needs neither.
     */
    public kdgBuilder(String aAppsDir, String workDir, String projectName, String timeZone, int mode) {
        this.workDir = workDir;
        this.projectName = projectName;
        this.timeZone = timeZone;
    }

    public void addListener(builderListener listener) {
        listeners.add(listener);
    }

    public void DecompileFirmware(String firmwareZip, boolean b, boolean noOta) {
        tell(l -> l.startDecompiling());
        try {
            File project = project();
            FileUtils.deleteDirectory(project);
            File firmware = new File(project, "firmware");
            unzip(new File(firmwareZip), firmware, false, "Unpacking firmware");
            File buildProp = new File(firmware, "system/build.prop");
            if (buildProp.isFile()) {
                Properties prop = new Properties();
                try (InputStream in = new FileInputStream(buildProp)) {
                    prop.load(in);
                }
                tell(l -> l.firmwareInfo(prop.getProperty("ro.product.device"), prop.getProperty("ro.build.version.incremental")));
            }
            for (File apk : FileUtils.listFiles(firmware, new String[]{"apk"}, true)) {
                // With noOta the firmware keeps its original updater.
                if (!(noOta && apk.getName().equals("Updater.apk"))) {
                    unzip(apk, new File(project, "main/" + apk.getName()), false, null);
                }
            }
            tell(l -> l.endDecompiling(project.getAbsolutePath()));
        } catch (Exception e) {
            tell(l -> l.exceptionHandler(e.getMessage()));
        }
    }

    public void CompileFirmware(boolean b, boolean noOta) {
        tell(l -> l.startCompiling());
        try {
            File project = project();
            File firmware = new File(project, "firmware");
            if (!firmware.isDirectory()) {
                throw new IOException("Project " + projectName + " was never decompiled");
            }
            File assets = new File(project, "Assets");
            FileUtils.deleteDirectory(assets);
            List<String> sources = new ArrayList<>();
            sources.add(Repos_precomp);
            for (int i = 0; i < Repos_git.size() && i < Repos_selected.size(); i++) {
                if (Boolean.TRUE.equals(Repos_selected.get(i))) sources.add(Repos_git.get(i));
            }
            sources.add(Repo_Overlay);
            tell(l -> l.prepareProgressBar("Downloading sources", repos_count, 0, false));
            for (int i = 0; i < sources.size(); i++) {
                fetch(sources.get(i), assets);
                int done = i + 1;
                tell(l -> l.updateProgressBar("Downloading sources", repos_count, done, false));
            }
            // aApps/patches is shared by the projects that compile side by side.
            synchronized (kdgBuilder.class) {
                File patches = new File(workDir, "aApps/patches");
                FileUtils.deleteDirectory(patches);
                fetch(Repo_Patches, patches);
                File scripts = new File(patches, Patch_folder);
                if (scripts.isDirectory()) FileUtils.copyDirectory(scripts, assets);
            }
            tell(l -> l.endProgressBar());

            tell(l -> l.preparePatching(assets.getAbsolutePath()));
            if (assets.isDirectory()) {
                for (File file : FileUtils.listFiles(assets, null, true)) {
                    checkCancelled();
                    String path = assets.toPath().relativize(file.toPath()).toString();
                    File target = path.startsWith("main" + File.separator) ? new File(project, path) : new File(firmware, path);
                    if (path.endsWith(".part")) {
                        insertPart(file, new File(target.getPath().substring(0, target.getPath().length() - 5)));
                    } else {
                        FileUtils.copyFile(file, target);
                    }
                }
            }
            for (File apk : FileUtils.listFiles(firmware, new String[]{"apk"}, true)) {
                File decompiled = new File(project, "main/" + apk.getName());
                if (decompiled.isDirectory()) zip(decompiled, apk);
            }
            File buildProp = new File(firmware, "system/build.prop");
            if (buildProp.isFile()) {
                List<String> lines = FileUtils.readLines(buildProp, StandardCharsets.UTF_8);
                lines.removeIf(line -> line.startsWith("persist.sys.timezone="));
                lines.add("persist.sys.timezone=" + timeZone);
                FileUtils.writeLines(buildProp, "UTF-8", lines);
            }
            File output = new File(project, projectName + "_translated.zip");
            zip(firmware, output);
            tell(l -> l.endCompiling(output.getAbsolutePath()));
        } catch (Exception e) {
            tell(l -> l.exceptionHandler(e.getMessage()));
        }
    }

    /**
     * The sorted folders of aApps/patches, or the current script folder while there are none.
     */
    public String[] getPatchFolders() {
        File[] folders = new File(workDir, "aApps/patches").listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) return new String[]{Patch_folder};
        return Arrays.stream(folders).map(File::getName).sorted().toArray(String[]::new);
    }

    private File project() {
        return new File(workDir, projectName + ".kdglibproj");
    }

    private void tell(Consumer<builderListener> callback) {
        for (builderListener listener : listeners) callback.accept(listener);
    }

    /**
     * The job's Cancel button interrupts the thread that runs the engine.
     */
    private static void checkCancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
    }

    /**
     * Downloads a "github::owner/repo" source and unpacks it into the folder without its top
     * folder.
     */
    private void fetch(String source, File to) throws IOException {
        if (source == null || !source.startsWith("github::")) {
            throw new IOException("Not a github:: source: " + source);
        }
        File download = File.createTempFile("source", ".zip");
        try {
            URL url = new URL(System.getProperty("github.url", "https://github.com") + "/" + source.substring(8) + "/zipball/master");
            try (InputStream in = url.openStream()) {
                FileUtils.copyInputStreamToFile(in, download);
            } catch (IOException e) {
                throw new IOException("Can't download " + source);
            }
            unzip(download, to, true, null);
        } finally {
            download.delete();
        }
    }

    /**
     * Shows a progress bar over the entries when actionName is given.
     */
    private void unzip(File zip, File to, boolean dropTopFolder, String actionName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            if (actionName != null) tell(l -> l.prepareProgressBar(actionName, entries.size(), 0, false));
            for (int i = 0; i < entries.size(); i++) {
                checkCancelled();
                ZipEntry entry = entries.get(i);
                String name = dropTopFolder ? entry.getName().substring(entry.getName().indexOf('/') + 1) : entry.getName();
                File file = new File(to, name);
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, file);
                    }
                }
                int done = i + 1;
                if (actionName != null) tell(l -> l.updateProgressBar(actionName, entries.size(), done, false));
            }
            if (actionName != null) tell(l -> l.endProgressBar());
        }
    }

    private void zip(File folder, File to) throws IOException {
        List<File> files = new ArrayList<>(FileUtils.listFiles(folder, null, true));
        Collections.sort(files);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            out.setLevel(optimization ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
            for (File file : files) {
                checkCancelled();
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        }
    }

    /**
     * Puts the fragment's content just before the closing resources tag of the file, or at its end
     * when it has none.
     */
    private static void insertPart(File part, File target) throws IOException {
        String content = FileUtils.readFileToString(part, StandardCharsets.UTF_8);
        String xml = target.exists() ? FileUtils.readFileToString(target, StandardCharsets.UTF_8) : "";
        int end = xml.lastIndexOf("</resources>");
        xml = end < 0 ? xml + content : xml.substring(0, end) + content + xml.substring(end);
        FileUtils.writeStringToFile(target, xml, StandardCharsets.UTF_8);
    }

    public List<String> getRepos_names() {
        return Repos_names;
    }

    public void setRepos_names(List<String> repos_names) {
        Repos_names = repos_names;
    }

    public void setRepos_git(List<String> repos_git) {
        Repos_git = repos_git;
    }

    public List<Boolean> getRepos_selected() {
        return Repos_selected;
    }

    public void setRepos_selected(List<Boolean> repos_selected) {
        Repos_selected = repos_selected;
    }

    public String getRepos_precomp() {
        return Repos_precomp;
    }

    public void setRepos_precomp(String repos_precomp) {
        Repos_precomp = repos_precomp;
    }

    public String getRepo_Overlay() {
        return Repo_Overlay;
    }

    public void setRepo_Overlay(String repo_Overlay) {
        Repo_Overlay = repo_Overlay;
    }

    public String getRepo_Patches() {
        return Repo_Patches;
    }

    public void setRepo_Patches(String repo_Patches) {
        Repo_Patches = repo_Patches;
    }

    public String getPatch_folder() {
        return Patch_folder;
    }

    public void setPatch_folder(String patch_folder) {
        Patch_folder = patch_folder;
    }

    public void setOptimization(boolean optimization) {
        this.optimization = optimization;
    }

    public void setRepos_count(int repos_count) {
        this.repos_count = repos_count;
    }
}
