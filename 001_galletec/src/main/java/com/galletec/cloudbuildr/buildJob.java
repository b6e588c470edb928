package com.galletec.cloudbuildr;

import com.galletec.apkengine.listeners.builderListener;
import com.galletec.kComponents.KButtonUI;
import com.galletec.kComponents.utils.JarUtils;
import com.galletec.kdgBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class buildJob implements builderListener {

    private static final Logger LOGGER = Logger.getLogger(buildJob.class.getName());

    private JPanel workPanel;
    private JLabel panelTitle;
    private JProgressBar workProgress;
    private JButton btnCancel;
    private JLabel progressLabel;
    /**
     * Progress total and last done value, cast to int, kept for the ETA in updateProgressBar;
     * endProgressBar zeroes them.
     */
    private int max;
    private int current;
    /**
     * Time in ms when the current progress phase began, set by prepareProgressBar.
     */
    private long start;
    private String workDir;
    /**
     * One worker per job object; a SwingWorker executes only once, so each compile needs a new
     * buildJob.
     */
    private startWork st = new startWork();
    /**
     * Null until the first addListener; both notification loops check for null.
     */
    private List<jobListener> listeners = null;

    private String jobID;
    private boolean thintype = false;
    /**
     * Stays 0 until a callback sets it: 1 on success, -1 on failure. It is passed to jobEnded as
     * is.
     */
    private int jobStatus = 0;

    public buildJob() {

        workPanel = new JPanel();
        panelTitle = new JLabel();
        workProgress = new JProgressBar();
        btnCancel = new JButton();
        progressLabel = new JLabel();

        workPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 63));
        // The left matte stripe is 5 px wide; endCompiling and exceptionHandler recolor it to show
        // the outcome.
        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("ff6812", 16))), new EmptyBorder(3, 3, 3, 3)));
        workPanel.setLayout(new BorderLayout());


        panelTitle.setText("Panel_Title");
        workPanel.add(panelTitle, BorderLayout.NORTH);

        workProgress.setBorder(new EmptyBorder(0, 0, 0, 5));
        workPanel.add(workProgress, BorderLayout.CENTER);

        btnCancel.setText("Cancel");
        ImageIcon cancel_image = new ImageIcon(this.getClass().getResource("/com/galletec/cloudbuildr/resources/cancel.png"));
        btnCancel.setIcon(cancel_image);
        btnCancel.setUI(new KButtonUI());
        btnCancel.setMargin(new Insets(4, 4, 4, 4));
        btnCancel.setFocusable(false);
        workPanel.add(btnCancel, BorderLayout.EAST);

        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // cancel(true) interrupts the worker thread if it is running; if the builder then
                // throws, doInBackground's catch reports the failure. Disabling the button means
                // the UI requests cancel at most once.
                st.cancel(true);
                btnCancel.setEnabled(false);
            }
        });

        progressLabel.setText("Waiting...");
        workPanel.add(progressLabel, BorderLayout.SOUTH);

        // A random ID is sent with both jobStarted and jobEnded so listeners can tell jobs apart.
        jobID = UUID.randomUUID().toString();

    }

    /**
     * Only configures the worker and the panel title; the caller must execute the returned
     * SwingWorker. thintype is kept for preparePatching, and workDir for endCompiling.
     */
    public SwingWorker startWork(String aApps, String workDir, String fileName, boolean thintype) {
        st.setaAppsDir(aApps);
        st.setWorkDir(workDir);
        st.setFileName(fileName);
        panelTitle.setText("Compiling: " + fileName);
        this.workDir = workDir;
        this.thintype = thintype;
        return st;
    }

    // Convert path separators to the platform's separator
    private String fixSep(String filename) {
        if (filename == null) {
            return null;
        }
        // For example, a\b/c becomes a/b/c on '/' systems and a\b\c on '\' systems; any other
        // separator replaces both kinds.
        switch (File.separatorChar) {
            case '/':
                return filename.replace('\\', File.separatorChar);
            case '\\':
                return filename.replace('/', File.separatorChar);
            default:
                filename = filename.replace('/', File.separatorChar);
                filename = filename.replace('\\', File.separatorChar);
                return filename;
        }
    }

    /**
     * Background worker for one compile; startWork fills its three fields before it runs.
     */
    private class startWork extends SwingWorker {

        private String aAppsDir, workDir, fileName;

        //Setters

        private void setaAppsDir(String aAppsDir) {
            this.aAppsDir = aAppsDir;
        }

        private void setWorkDir(String workDir) {
            this.workDir = workDir;
        }

        private void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Runs off the event thread. A thrown exception ends the job as failed, so jobEnded is
         * always reached.
         */
        protected Object doInBackground() throws Exception {

            if (listeners != null) {
                for (jobListener listener : listeners) {

                    listener.jobStarted(jobID);
                }
            }

            try {
                // Every setting below comes from a fresh SettingsManager load of the same
                // settings.config path; the constructor's last argument is 0.
                kdgBuilder kdg_Builder = new kdgBuilder(aAppsDir, workDir, fileName, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getTimeZone(), 0);

                kdg_Builder.addListener(buildJob.this);
                kdg_Builder.setRepos_names(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_names());
                kdg_Builder.setRepos_git(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_git());
                // Copies the selected flags into a new ArrayList for the builder.
                List<Boolean> sel = new ArrayList<Boolean>();
                for (Boolean bool : new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_selected()) {

                    sel.add(bool);
                }
                kdg_Builder.setRepos_selected(sel);
                kdg_Builder.setOptimization(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).isOptimize());
                kdg_Builder.setPatch_folder(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getScriptFolder());
                kdg_Builder.setRepos_precomp(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getPreCompiled());
                kdg_Builder.setRepo_Overlay(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getAdditional());
                kdg_Builder.setRepo_Patches(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getPatches());
                // The count is the number of selection flags plus one, e.g. 4 flags give 5.
                kdg_Builder.setRepos_count(kdg_Builder.getRepos_selected().size() + 1);
                // The first argument is false; the second is the no-OTA flag from settings.
                kdg_Builder.CompileFirmware(false, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).isNoOta());
            } catch (Exception e) {
                // Any exception, including one from loading settings, marks the job failed; the
                // label shows the exception's message.
                exceptionHandler(e.getMessage());
            }

            // jobStatus is read only after CompileFirmware returns or fails, so it reflects
            // whichever callback set it last.
            if (listeners != null) {
                for (jobListener listener : listeners) {

                    listener.jobEnded(jobID, jobStatus);
                }
            }
            return null;
        }
    }

    /**
     * The caller adds this panel to its UI; it is the same instance for the job's lifetime.
     */
    public JPanel getPanel() {
        return workPanel;
    }

    /**
     * Copies in 1024-byte chunks. An IOException is printed and rethrown, so the caller knows the
     * copy failed; both files are closed either way.
     */
    public void copyFile(String from, String to) throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {

            File afile = new File(from);
            File bfile = new File(to);

            inStream = new FileInputStream(afile);
            // FileOutputStream creates or truncates the target. Its parent directory must exist,
            // which endCompiling ensures with mkdirs.
            outStream = new FileOutputStream(bfile);

            // The buffer size sets the chunk size: a 2500-byte file is copied as 1024, 1024 and
            // 452 bytes, and the loop ends when read returns -1.
            byte[] buffer = new byte[1024];

            int length;

            //copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0) {

                outStream.write(buffer, 0, length);

            }

            // Closing here lets a close error reach the catch; the closeQuietly calls in finally
            // then act on streams that are already closed.
            inStream.close();
            outStream.close();


        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice. doInBackground reads the
     * list at the job's start and end, so a listener added mid-run only sees jobEnded.
     */
    public void addListener(jobListener listener) {
        if (listeners == null) {

            listeners = new ArrayList<jobListener>(1);
        }

        listeners.add(listener);
    }

    @Override
    public void startDecompiling() {

        progressLabel.setText("Starting decompile code...");
    }

    @Override
    public void endDecompiling(String projectPath) {

        progressLabel.setText("Decompiling done!");
        // Sets success without changing the border; a later endCompiling or exceptionHandler call
        // overwrites it.
        jobStatus = 1;
    }

    @Override
    public void startCompiling() {

        progressLabel.setText("Starting \u0441ompile code...");
    }

    @Override
    public void endCompiling(String outputPath) {

        progressLabel.setText("Rebuild cache...");

        try {

            // mkdirs creates the build folder and any missing parents so the copy target can be
            // opened.
            new File(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getBuildFolder()).mkdirs();
            // The target keeps the output's file name, e.g. out/rom.zip lands as
            // <buildFolder>/rom.zip.
            copyFile(outputPath, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getBuildFolder() + File.separatorChar + new File(outputPath).getName());
            // Runs only after copyFile succeeded; a failed copy keeps the output and ends the
            // job as failed.
            new File(outputPath).delete();

        } catch (IOException e) {
            // The message goes to standard output and to the panel. Returning skips the success UI
            // and leaves jobStatus at -1.
            System.out.println(e.getMessage());
            exceptionHandler(e.getMessage());
            return;
        }

        // Success state: a determinate bar, a disabled cancel button and a recolored border
        // stripe.
        progressLabel.setText("\u0421ompiling done!");
        workProgress.setIndeterminate(false);
        btnCancel.setEnabled(false);
        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("00b500", 16))), new EmptyBorder(3, 3, 3, 3)));

        jobStatus = 1;
    }

    /**
     * Compile jobs ignore firmware info.
     */
    @Override
    public void firmwareInfo(String firmware, String info) {

    }

    @Override
    public void preparePatching(String repoPath) {
        LOGGER.info("Repo path: " + repoPath);
        try {

            // Patching happens only for thin-type builds, and only when the repo path ends in
            // Assets; the bundled styles.xml.part resource is copied to a fixed path under that
            // repo.
            if (thintype) {

                if (repoPath.endsWith("Assets")) {

                    File fFile = JarUtils.getResourceAsFile("/com/galletec/cloudbuildr/resources/styles.xml.part");

                    FileUtils.copyFile(fFile, new File(fixSep(repoPath + "/main/framework-miui-res.apk/res/values/styles.xml.part")));
                }

            }
        } catch (IOException e) {
            // Failures are reported here but not rethrown to the builder. jobStatus becomes -1
            // unless a later callback sets it again.
            exceptionHandler(e.getMessage());
        } catch (Exception e) {
            exceptionHandler(e.getMessage());
        }
    }

    /**
     * Called from the worker's catch and from callbacks. The label adds a fixed note, e.g. Disk
     * full becomes Disk full (or cancelled). See error.txt for info. It also calls
     * mainClass.saveLogFile.
     */
    public void exceptionHandler(String message) {

        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("ff0000", 16))), new EmptyBorder(3, 3, 3, 3)));
        progressLabel.setText(message + " (or cancelled). See error.txt for info");
        mainClass.saveLogFile();
        btnCancel.setEnabled(false);
        jobStatus = -1;
    }

    public void prepareProgressBar(String actionName, long total, long done, boolean marque) {

        // Restarts the ETA clock for each new phase.
        start = System.currentTimeMillis();

        // The cast truncates totals above Integer.MAX_VALUE.
        max = (int) total;

        progressLabel.setText(actionName);

        workProgress.setIndeterminate(marque);
        workProgress.setMaximum((int) total);
        workProgress.setValue((int) done);
    }

    public void updateProgressBar(String actionName, long total, long done, boolean marque) {
        // Records the done count for the ETA formula.
        current = (int) done;

        long elapsed = System.currentTimeMillis() - start;

        // The ETA scales elapsed time by max/current and subtracts the time already passed. With
        // 4000 ms elapsed, max 100 and current 25, that is 16000 - 4000 = 12000 ms, shown as
        // 00:12. Under two seconds, or when the result is negative, the ETA stays --:--.
        String strETA = "--:--";

        // Calculate ETA
        if (elapsed < 2_000) {
            // Less than two seconds elapsed... too soon to calculate ETA
            strETA = "--:--";
        } else {
            // Evaluate ETA
            long timeETA = (long) (((double) elapsed) * max / current) - elapsed;

            if (timeETA < 0) {
                strETA = "--:--";
            } else {

                // Get ETA in min and sec

                int ETAseconds = (int) (timeETA / 1000) % 60;

                // Minutes are not wrapped into hours, so 125 minutes shows as 125:00.
                int ETAminutes = (int) (timeETA / 1000) / 60;

                if (ETAminutes < 0 || ETAseconds < 0) {
                    strETA = "--:--";
                } else {
                    strETA = String.format("%02d", ETAminutes) + ":" + String.format("%02d", ETAseconds);

                }
            }
        }

        progressLabel.setText(actionName + " ETA: " + strETA);
        workProgress.setIndeterminate(marque);
        workProgress.setMaximum((int) total);
        workProgress.setValue((int) done);
    }

    public void endProgressBar() {
        // Clears the ETA state and shows a full bar; the indeterminate flag is left as it was.
        start = 0;
        current = 0;
        max = 0;

        workProgress.setMaximum(100);
        workProgress.setValue(100);
    }

}
