/*
 * The tests drive SettingsWindow through components found by type and text, running clicks on the
 * event thread. Each test starts from default settings saved to the settings file, and it checks
 * what Save wrote by loading that file back with SettingsManager rather than reading the window.
 * Clicks that open a message dialog run through invokeLater, so the test thread stays free to find
 * and close the dialog with takeMessage.
 */
package com.galletec.cloudbuildr;

import com.galletec.kComponents.kCheckBoxList.CheckBoxList;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsWindowTest extends testHelper {

    private SettingsWindow window;
    private CheckBoxList repos;

    @Before
    public void openSettings() throws Exception {
        // Defaults are written before the window is built, so every test opens on the same stored
        // state.
        saveSettings(new SettingsInfo());
        SwingUtilities.invokeAndWait(() -> {
            window = new SettingsWindow(workDir.getPath());
            window.setVisible(true);
        });
        // The first CheckBoxList in the window's tree is taken as the repository list.
        repos = find(window, CheckBoxList.class).get(0);
    }

    private void clickRepository(int index) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = repos.getCellBounds(index, index);
            // A press 5 pixels inside the cell passes CheckBoxList's bounds check and flips that
            // row's tick, as a real click would.
            repos.dispatchEvent(new MouseEvent(repos, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    private JCheckBox checkBox(String text) {
        // get() throws when no box has this text, which fails the test.
        return find(window, JCheckBox.class).stream().filter(box -> text.equals(box.getText())).findFirst().get();
    }

    @Test
    public void saveWritesTheChosenSettings() throws Exception {
        JComboBox<?> timeZones = find(window, JComboBox.class).get(0);
        // Checks the state that default settings open with: 39 time zones, this one selected and
        // five repositories.
        assertEquals(39, timeZones.getItemCount());
        assertEquals("(GMT+03:00) Moscow, St. Petersburg", timeZones.getSelectedItem());
        assertEquals(5, repos.getModel().getSize());

        // The expected result is [true, true, true, false, false], so this click turns row 2 from
        // unticked to ticked.
        clickRepository(2);
        SwingUtilities.invokeAndWait(() -> {
            timeZones.setSelectedItem("(GMT+09:00) Tokyo");
            checkBox("Enable thin font").doClick();
            // Save runs inside invokeAndWait, so the file is written before the next line reads
            // it.
            button(window, "Save").doClick();
        });
        SettingsInfo saved = new SettingsManager().load(settingsFile.getPath());
        assertEquals("Asia/Tokyo", saved.getTimeZone());
        assertTrue(saved.isThinfont());
        assertEquals(Arrays.asList(true, true, true, false, false), saved.getRepos_selected());
        assertFalse(window.isShowing());
    }

    @Test
    public void saveKeepsAStoredTimeZoneThatIsNotListed() throws Exception {
        SettingsInfo settings = new SettingsInfo();
        // A zone id that the window does not list; the window is built but never shown, and Save
        // is still expected to keep this zone.
        settings.setTimeZone("America/Nome");
        saveSettings(settings);
        SwingUtilities.invokeAndWait(() -> {
            window = new SettingsWindow(workDir.getPath());
            checkBox("Enable thin font").doClick();
            button(window, "Save").doClick();
        });
        SettingsInfo saved = new SettingsManager().load(settingsFile.getPath());
        assertEquals("America/Nome", saved.getTimeZone());
        assertTrue(saved.isThinfont());
    }

    @Test
    public void saveAndCancelAreRefusedWithNoRepositoryTicked() throws Exception {
        // The file's text is kept so the test can show afterwards that neither refused button
        // wrote it.
        String before = FileUtils.readFileToString(settingsFile, "UTF-8");
        // With the default ticks [true, true, false, false, false], unticking rows 0 and 1 leaves
        // none ticked.
        clickRepository(0);
        clickRepository(1);
        SwingUtilities.invokeLater(() -> button(window, "Save").doClick());
        assertEquals("Please, select at least one translation repository", takeMessage());
        SwingUtilities.invokeLater(() -> button(window, "Cancel").doClick());
        assertEquals("Please, select at least one translation repository", takeMessage());
        // An empty task returns only after the events queued before it, so the handlers have
        // finished before the file and window are checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(before, FileUtils.readFileToString(settingsFile, "UTF-8"));
        // Cancel is refused too, so the window stays open.
        assertTrue(window.isShowing());
    }

    @Test
    public void optimizationStaysTickedUnlessTheUserAgrees() throws Exception {
        JCheckBox optimize = checkBox("Enable firmware optimization (please, re-create project)");
        // takeMessage closes the confirm dialog without an answer, which is expected to leave the
        // box ticked.
        SwingUtilities.invokeLater(optimize::doClick);
        assertTrue(takeMessage().startsWith("By disabling optimization"));
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(optimize.isSelected());
    }
}
