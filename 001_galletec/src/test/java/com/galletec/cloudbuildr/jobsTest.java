/*
 * Runs the processerWindow jobs end to end against a git server stub that serves five repositories
 * created once for the class. Firmware zips come from testHelper.firmware, and each job's status
 * is read through a jobRecorder, with 1 for success and -1 for failure. Before each test the
 * configs folder is deleted and default settings are saved, but project folders, the build folder
 * and the server stay in place for later tests.
 */
package com.galletec.cloudbuildr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class jobsTest extends testHelper {

    /**
     * The aApps folder path that each job is given.
     */
    private final String aApps = new File(workDir, "aApps").getPath();

    /**
     * Runs once per class: startGithub points the github.url system property at the stub, and each
     * gitRepo call gives it one committed repository.
     */
    @BeforeClass
    public static void translationRepositories() throws Exception {
        startGithub();
        gitRepo("sampledev/jmfb2-precompiled-v5", "system/etc/precompiled.txt", "precompiled");
        gitRepo("sampledev/miui-v5-russian-translation-for-miuiandroid", "main/Settings.apk/res/values-ru/strings.xml", "<resources>ru</resources>");
        gitRepo("sampledev/miui-v5-ukrainian-translation-for-miuiandroid", "main/Settings.apk/res/values-uk/strings.xml", "<resources>uk</resources>");
        gitRepo("sampledev/jmfb-additional", "system/etc/additional.txt", "additional");
        // This repository holds two top-level folders; the build test expects patch.txt from the
        // first and no other.txt from the second.
        gitRepo("sampledev/jmfb-patches", "miui/system/etc/patch.txt", "miui patch", "other/system/etc/other.txt", "other patch");
    }

    @Before
    public void freshProjects() throws Exception {
        // This forgets all projects and settings between tests; the .kdglibproj folders are not
        // deleted.
        FileUtils.deleteDirectory(new File(workDir, "aApps/configs"));
        saveSettings(new SettingsInfo());
    }

    @Test
    public void decompileMakesAProjectForEachFirmware() throws Exception {
        HashMap<String, ProjectInfo> projects = new HashMap<>();
        // Two firmwares go through one job, so one status of 1 is expected and two projects are
        // recorded.
        assertEquals(1, decompile(projects, firmware("a.zip"), firmware("b.zip")));
        assertEquals(projects.keySet(), loadProjects().keySet());
        assertEquals(2, projects.size());
        for (String name : projects.keySet()) {
            // project_name holds the absolute path of the project folder, for example
            // workDir/a.kdglibproj for a.zip.
            assertEquals(new File(workDir, name + ".kdglibproj").getAbsolutePath(), loadProjects().get(name).getProject_name());
            assertTrue(new File(workDir, name + ".kdglibproj/main/Settings.apk/res/values/strings.xml").isFile());
        }
    }

    @Test
    public void compileAppliesTheSettingsAndMovesTheZipToTheBuildFolder() throws Exception {
        SettingsInfo settings = new SettingsInfo();
        settings.setTimeZone("Asia/Tokyo");
        // Only the first of two repository ticks is set; the build is expected to carry the
        // Russian strings and not the Ukrainian ones.
        settings.setRepos_selected(Arrays.asList(true, false));
        saveSettings(settings);
        assertEquals(1, decompile(new HashMap<>(), firmware("a.zip")));

        assertEquals(1, compile("a", true));

        try (ZipFile zip = new ZipFile(new File(workDir, "build/a_translated.zip"))) {
            String buildProp = read(zip.getInputStream(zip.getEntry("system/build.prop")));
            // The stored zone must replace the firmware's UTC line, not be added next to it.
            assertTrue(buildProp.contains("persist.sys.timezone=Asia/Tokyo"));
            assertFalse(buildProp.contains("persist.sys.timezone=UTC"));
            for (String file : Arrays.asList("precompiled", "additional", "patch")) {
                assertTrue(file, zip.getEntry("system/etc/" + file + ".txt") != null);
            }
            assertNull(zip.getEntry("system/etc/other.txt"));
            // Settings.apk is a zip inside the zip, so its bytes are read whole and searched with
            // entry.
            byte[] settingsApk = zip.getInputStream(zip.getEntry("system/app/Settings.apk")).readAllBytes();
            assertEquals("<resources>ru</resources>", entry(settingsApk, "res/values-ru/strings.xml"));
            assertNull(entry(settingsApk, "res/values-uk/strings.xml"));
            String styles = entry(zip.getInputStream(zip.getEntry("system/framework/framework-miui-res.apk")).readAllBytes(), "res/values/styles.xml");
            String thinFont = read(jobsTest.class.getResourceAsStream("/com/galletec/cloudbuildr/resources/styles.xml.part"));
            // The resource part is expected just before the closing tag of styles.xml, which is
            // what thinfont true asks for.
            assertTrue(styles, styles.endsWith(thinFont + "</resources>\n"));
        }
        // The output zip is moved into the build folder, not copied, so the project folder no
        // longer holds it.
        assertFalse(new File(workDir, "a.kdglibproj/a_translated.zip").exists());
    }

    @Test
    public void aBadFirmwareEndsTheJobWithAnErrorFile() throws Exception {
        File bad = new File(workDir, "firmwares/bad.zip");
        // Text in place of a zip must end the job with -1 and leave error.txt in workDir.
        FileUtils.writeStringToFile(bad, "no zip", StandardCharsets.UTF_8);
        assertEquals(-1, decompile(new HashMap<>(), bad));
        assertTrue(new File(workDir, "error.txt").isFile());
    }

    @Test
    public void compilingAProjectNeverDecompiledFails() throws Exception {
        assertEquals(-1, compile("missing", false));
    }

    @Test
    public void aBuildFolderThatCantBeWrittenKeepsTheOutput() throws Exception {
        // A file named blocked means the folder blocked/build cannot be made, so the build fails
        // and its zip stays in the project folder.
        FileUtils.touch(new File(workDir, "blocked"));
        SettingsInfo settings = new SettingsInfo();
        settings.setBuildFolder("blocked/build");
        saveSettings(settings);
        assertEquals(1, decompile(new HashMap<>(), firmware("d.zip")));
        assertEquals(-1, compile("d", false));
        assertTrue(new File(workDir, "d.kdglibproj/d_translated.zip").isFile());
    }

    @Test
    public void jobsWhoseSettingsCantBeReadEndAsFailed() throws Exception {
        assertEquals(1, decompile(new HashMap<>(), firmware("e.zip")));
        // With no settings file, both kinds of job are expected to end with -1.
        settingsFile.delete();
        assertEquals(-1, compile("e", false));
        assertEquals(-1, decompile(new HashMap<>(), firmware("e.zip")));
    }

    @Test
    public void cancelStopsTheJob() throws Exception {
        processerWindow pw = new processerWindow();
        jobRecorder jobs = new jobRecorder() {
            @Override
            public void jobStarted(String jobID) {
                // Cancel is pressed as soon as any job starts; doClick(0) presses it with no hold
                // time.
                button(pw, "Cancel").doClick(0);
            }
        };
        pw.addListener(jobs);
        HashMap<String, ProjectInfo> projects = new HashMap<>();
        pw.addDecompJob(aApps, workDir.getPath(), Arrays.asList(firmware("c.zip")), projects);
        // A cancelled job ends with -1, records no projects and leaves Cancel disabled.
        assertEquals(-1, jobs.status());
        assertTrue(projects.isEmpty());
        assertFalse(button(pw, "Cancel").isEnabled());
    }

    /**
     * Compiles the project as the Compile button does and returns the job's status.
     */
    private int compile(String project, boolean thinfont) throws Exception {
        processerWindow pw = new processerWindow();
        jobRecorder jobs = new jobRecorder();
        pw.addListener(jobs);
        // The project is named without its extension, such as "a" for a.zip.
        pw.addBuildJob(aApps, workDir.getPath(), project, thinfont);
        return jobs.status();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The content of a file in a zip, or null when it has none.
     */
    private static String entry(byte[] zip, String name) throws IOException {
        // ZipInputStream walks the entries in order; once the name matches, read takes only that
        // entry's bytes. No match gives null.
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) return read(in);
            }
        }
        return null;
    }
}
