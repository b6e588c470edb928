/*
 * The shared base for the program's tests. Its static block wipes the working folder and copies
 * aApps in from the folder named by the aApps.source property; @After then disposes every window,
 * so no test sees windows or dialogs left by another. The helpers write and read the config files,
 * poll for conditions with a time limit, find components by type and text, close dialogs, build
 * firmware zips in memory, run jobs through processerWindow and build real git repositories for
 * the server stub.
 */
package com.galletec.cloudbuildr;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;

import stubs.githubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Each test class runs in its own JVM in target/work (see pom.xml), which stands for the folder
 * the program is started from: it gets a fresh aApps with the shipped time zones and languages.
 */
abstract class testHelper {

    /**
     * The working folder is whatever user.dir is when the JVM starts.
     */
    static final File workDir = new File(System.getProperty("user.dir"));
    static final File settingsFile = new File(workDir, "aApps/configs/settings.config");
    static final File projectsFile = new File(workDir, "aApps/configs/projects.config");
    /**
     * Repositories sit under owner/repo below this folder, as gitRepo makes them.
     */
    static final File gitRoot = new File(workDir, "git");

    static {
        try {
            // Runs once when the class loads and deletes everything under workDir before the fresh
            // aApps copy.
            FileUtils.cleanDirectory(workDir);
            FileUtils.copyDirectory(new File(System.getProperty("aApps.source")), new File(workDir, "aApps"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Every window is disposed, shown or not, so the next test starts with none open.
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    static void saveSettings(SettingsInfo settings) {
        // The configs folder may have been deleted by a test's setup, so it is made again first.
        settingsFile.getParentFile().mkdirs();
        new SettingsManager().save(settings, settingsFile.getPath());
    }

    static HashMap<String, ProjectInfo> loadProjects() throws IOException {
        // The TypeToken carries the generic map type for Gson; a missing file throws IOException.
        return new Gson().fromJson(FileUtils.readFileToString(projectsFile, StandardCharsets.UTF_8), new TypeToken<HashMap<String, ProjectInfo>>() {}.getType());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms and gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            // fail throws an AssertionError, which ends the wait and the test.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Starts the program as its main method does and waits until its constructor has run, or
     * shows a dialog.
     */
    static mainClass startProgram() throws Exception {
        // Frames that existed before this start are skipped, so an earlier start's window is never
        // returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        mainClass.main(new String[0]);
        // A one-element array lets the lambda hand the frame back.
        mainClass[] started = new mainClass[1];
        waitFor("the main window", () -> {
            for (Frame frame : Frame.getFrames()) {
                // If several new frames match, the last one found wins.
                if (frame instanceof mainClass && frame.isShowing() && !before.contains(frame)) started[0] = (mainClass) frame;
            }
            return started[0] != null;
        });
        // An empty task on the event thread returns only after every task queued before it has
        // run.
        SwingUtilities.invokeAndWait(() -> { });
        return started[0];
    }

    /**
     * Walks the tree depth first, parent before children, and leaves out the root itself.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    static JButton button(Container root, String text) {
        for (JButton button : find(root, JButton.class)) {
            if (text.equals(button.getText())) return button;
        }
        // An AssertionError fails the test with the button's text.
        throw new AssertionError("no button " + text);
    }

    /**
     * Waits for a message or confirm dialog, closes it without an answer and returns its message.
     */
    static String takeMessage() throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor("a message", () -> {
            for (Window window : Window.getWindows()) {
                // Only showing dialogs are searched; if several hold a pane, the last one found is
                // returned.
                List<JOptionPane> panes = window instanceof JDialog && window.isShowing() ? find((JDialog) window, JOptionPane.class) : new ArrayList<>();
                if (!panes.isEmpty()) pane[0] = panes.get(0);
            }
            return pane[0] != null;
        });
        // Disposing the dialog closes it without a choice; a confirm dialog closed this way
        // returns JOptionPane.CLOSED_OPTION.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane[0]).dispose());
        return pane[0].getMessage().toString();
    }

    /**
     * A zip of name and content pairs; a content is a String or a byte[].
     */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments go in name and content pairs, so zip("a.txt", "x") makes one entry; an odd
            // count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // Any content that is not a byte[] is written as its toString in UTF-8.
                out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static File firmware(String name) throws IOException {
        File file = new File(workDir, "firmwares/" + name);
        // Every firmware gets the same entries, with the UTC time zone and two nested apk zips, so
        // projects differ only by file name.
        FileUtils.writeByteArrayToFile(file, zip(
                "system/build.prop", "ro.product.device=cancro\nro.build.version.incremental=4.1.1\npersist.sys.timezone=UTC\n",
                "system/app/Settings.apk", zip("res/values/strings.xml", "<resources>settings</resources>"),
                "system/framework/framework-miui-res.apk", zip("res/values/styles.xml", "<resources>\n    <style name=\"Base\"/>\n</resources>\n")));
        return file;
    }

    /**
     * Decompiles the firmwares as the Decompile button does and returns the job's status.
     */
    static int decompile(HashMap<String, ProjectInfo> projects, File... firmwares) throws Exception {
        processerWindow pw = new processerWindow();
        jobRecorder jobs = new jobRecorder();
        pw.addListener(jobs);
        // The firmwares are passed as a new ArrayList so the job gets a list that can be changed.
        pw.addDecompJob(new File(workDir, "aApps").getPath(), workDir.getPath(), new ArrayList<>(Arrays.asList(firmwares)), projects);
        return jobs.status();
    }

    static void startGithub() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back for the property.
        HttpServer server = githubServer.start(0, gitRoot);
        System.setProperty("github.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * A git repository at gitRoot/owner/repo holding the path and content pairs in one commit.
     */
    static File gitRepo(String ownerRepo, String... files) throws Exception {
        File repo = new File(gitRoot, ownerRepo);
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.writeStringToFile(new File(repo, files[i]), files[i + 1], StandardCharsets.UTF_8);
        }
        git(repo, "init", "-q");
        git(repo, "add", ".");
        // --allow-empty makes the commit succeed even when no files were given.
        git(repo, "commit", "-q", "--allow-empty", "-m", "files");
        return repo;
    }

    static void git(File repo, String... args) throws Exception {
        // The user name and email go on each command with -c, so commits work without any git
        // setup on the machine.
        List<String> command = new ArrayList<>(Arrays.asList("git", "-C", repo.getPath(), "-c", "user.name=test", "-c", "user.email=test@localhost"));
        command.addAll(Arrays.asList(args));
        // inheritIO shows git's output in the test log; any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Keeps the status that each job ended with.
     */
    static class jobRecorder implements jobListener {

        /**
         * A concurrent map, since status() reads it on the test thread while jobEnded may run on
         * another thread.
         */
        final Map<String, Integer> ended = new ConcurrentHashMap<>();

        @Override
        public void jobStarted(String jobID) {
        }

        @Override
        public void jobEnded(String jobID, int jobStatus) {
            ended.put(jobID, jobStatus);
        }

        int status() throws Exception {
            waitFor("the job's end", () -> !ended.isEmpty());
            // Returns the status of the first job found; with the single job these tests run, that
            // is its status.
            return ended.values().iterator().next();
        }
    }
}
