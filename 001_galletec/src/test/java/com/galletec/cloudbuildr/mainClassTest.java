/*
 * Starts the whole program with startProgram and checks first-start settings, the drop zone,
 * restoring and removing projects, the progress dialog and the footer's version check. Before each
 * test the configs folder is deleted, so each start is a first start unless the test saves
 * settings or projects first. Projects are made by the shared job helper in testHelper, and the
 * footer test serves repositories from the git server stub.
 */
package com.galletec.cloudbuildr;

import com.galletec.kComponents.KDragDrop;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class mainClassTest extends testHelper {

    @Before
    public void freshStart() throws Exception {
        FileUtils.deleteDirectory(new File(workDir, "aApps/configs"));
    }

    @Test
    public void firstStartWritesDefaultsAndLaterStartAsksForARepository() throws Exception {
        // A first start must write the default repository ticks to the settings file.
        mainClass first = startProgram();
        assertEquals(new SettingsInfo().getRepos_selected(), new SettingsManager().load(settingsFile.getPath()).getRepos_selected());
        // With no projects yet, Compile is expected to be disabled and the other button enabled.
        assertFalse(button(first, "Compile").isEnabled());
        assertTrue(button(first, "Decompile or Update").isEnabled());

        SettingsInfo none = new SettingsInfo();
        // No repository ticked, so the next start must show the message and then the settings
        // window.
        none.setRepos_selected(Arrays.asList(false, false));
        saveSettings(none);
        startProgram();
        assertEquals("Please, select at least one translation repository", takeMessage());
        // The settings window appears only after takeMessage has closed the message, so it is
        // polled for.
        waitFor("the settings window", () -> Arrays.stream(java.awt.Frame.getFrames()).anyMatch(f -> f instanceof SettingsWindow && f.isShowing()));
    }

    @Test
    public void dropZoneTakesOnlyNewZipFilesAndTellsTheListeners() throws Exception {
        mainClass frame = startProgram();
        KDragDrop dropper = find(frame, KDragDrop.class).get(0);
        List<List<File>> told = new ArrayList<>();
        // Each list is copied because KDragDrop passes its live list; without the copy, every
        // entry in told would be that same list.
        dropper.addFileSelectionListener(files -> told.add(new ArrayList<>(files)));
        File zip = firmware("rom.zip");
        File text = new File(workDir, "firmwares/notes.txt");
        FileUtils.writeStringToFile(text, "notes", "UTF-8");

        // The text file is refused and the zip added, which is one event; the second drop repeats
        // the zip and fires none, so told holds exactly one list.
        drop(dropper, text, zip);
        drop(dropper, zip);
        assertEquals(Arrays.asList(zip), dropper.getSelectedFiles());
        assertEquals(Arrays.asList(Arrays.asList(zip)), told);
        assertTrue(find(dropper, JLabel.class).stream().anyMatch(label -> label.getText().equals("rom.zip")));
    }

    /**
     * Sends a hand-built file list through the panel's own TransferHandler, with no drag gesture.
     */
    private static void drop(KDragDrop dropper, File... files) throws Exception {
        Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        SwingUtilities.invokeAndWait(() -> dropper.getTransferHandler().importData(new TransferHandler.TransferSupport(dropper, fileList)));
    }

    @Test
    public void removingARestoredRowDeletesItsProject() throws Exception {
        saveSettings(new SettingsInfo());
        // Two projects exist before the start, so the window must open with both firmwares listed.
        assertEquals(1, decompile(new HashMap<>(), firmware("rom.zip"), firmware("other.zip")));
        mainClass frame = startProgram();
        assertEquals(2, find(frame, KDragDrop.class).get(0).getSelectedFiles().size());

        JLabel row = find(frame, JLabel.class).stream().filter(label -> label.getText().equals("rom.zip")).findFirst().get();
        // The row's remove button is the only JButton beside the label in its row.
        SwingUtilities.invokeAndWait(() -> find(row.getParent(), javax.swing.JButton.class).get(0).doClick());
        // Removal finishes after the click returns, so the folder is polled for.
        waitFor("the project's removal", () -> !new File(workDir, "rom.kdglibproj").exists());
        // Both sides are copied into ArrayLists so a list and a map key set can be compared; only
        // "other" may remain.
        assertEquals(new ArrayList<>(Arrays.asList("other")), new ArrayList<>(loadProjects().keySet()));
        assertTrue(new File(workDir, "other.kdglibproj").isDirectory());
    }

    @Test
    public void anEmptyProjectsConfigStartsWithNoProjects() throws Exception {
        // A zero-byte projects file must start the program with nothing listed.
        projectsFile.getParentFile().mkdirs();
        projectsFile.createNewFile();
        assertTrue(find(startProgram(), KDragDrop.class).get(0).getSelectedFiles().isEmpty());
    }

    @Test
    public void progressDialogRemovesTheProjectAndCloses() throws Exception {
        saveSettings(new SettingsInfo());
        HashMap<String, ProjectInfo> projects = new HashMap<>();
        File rom = firmware("rom.zip");
        assertEquals(1, decompile(projects, rom));
        File folder = new File(workDir, "rom.kdglibproj");
        // invokeLater leaves the test thread free to poll while the dialog works.
        SwingUtilities.invokeLater(() -> {
            try {
                new ProgressDialog(null, "Deleting...", folder.getPath(), rom, projectsFile.getPath(), projects);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        waitFor("the project's removal", () -> !folder.exists());
        assertTrue(loadProjects().isEmpty());
        // Lets the event thread finish pending work so the dialog has had its chance to close
        // before windows are checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ProgressDialog && w.isShowing()));
    }

    /**
     * Offline, and then with no reply header, the footer says so and goes on; the next check
     * shows the served version.
     */
    @Test
    public void footerShowsTheVersionOnGit() throws Exception {
        // The socket takes a free port and closes at once, leaving a port with nothing listening,
        // so the first version check finds no server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("github.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        mainClass frame = startProgram();
        waitForLabel(frame, "the offline footer", "version on git: unknown");
        // The server runs now but serves no tool repository yet, so the footer still shows
        // unknown.
        startGithub();
        waitForLabel(frame, "the greeting", "Good.*");
        waitForLabel(frame, "the footer without a served repository", "version on git: unknown");

        File repo = gitRepo("example-dev/translation-tool", "README", "tool");
        git(repo, "tag", "v1.2");
        // A tag and three commits after it are expected as "v1.2 3 (g<hash>)" in the footer and
        // "v1.2::3::g<hash>" in the version file.
        for (int i = 0; i < 3; i++) git(repo, "commit", "-q", "--allow-empty", "-m", "change " + i);
        waitForLabel(frame, "the version footer", "version on git: v1\\.2 3 \\(g[0-9a-f]+\\)");
        assertTrue(FileUtils.readFileToString(new File(workDir, "version"), "UTF-8").matches("v1\\.2::3::g[0-9a-f]+"));
    }

    private static void waitForLabel(mainClass frame, String what, String regex) throws Exception {
        // Labels with no text are skipped before matching.
        waitFor(what, () -> find(frame, JLabel.class).stream().anyMatch(label -> label.getText() != null && label.getText().matches(regex)));
    }
}
