package com.galletec.cloudbuildr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galletec.apkengine.listeners.builderListener;
import com.galletec.kComponents.KButtonUI;
import com.galletec.kdgBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class decompJob implements builderListener {

    private JPanel workPanel;
    private JLabel panelTitle;
    private JProgressBar workProgress;
    private JButton btnCancel;
    private JLabel progressLabel;
    private String workDir, name_now, filename_now;
    private HashMap<String, ProjectInfo> projectsList;
    private int max;
    private int current;
    private long start;
    /**
     * Single-use worker; a SwingWorker executes only once.
     */
    private startWork st = new startWork();
    private List<jobListener> listeners = null;

    private String jobID;
    private int fileCount = 0;
    private String firstFile;
    private int jobStatus = 0;

    public decompJob() {

        workPanel = new JPanel();
        panelTitle = new JLabel();
        workProgress = new JProgressBar();
        btnCancel = new JButton();
        progressLabel = new JLabel();

        workPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 63));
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

        progressLabel.setText("Waiting...");
        workPanel.add(progressLabel, BorderLayout.SOUTH);

        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Interrupts a running worker. The loop has no cancel check, so remaining files
                // are skipped only if the builder throws.
                st.cancel(true);
                btnCancel.setEnabled(false);
            }
        });

        // A random ID per job, passed to listeners at start and end.
        jobID = UUID.randomUUID().toString();
    }

    /**
     * Removes the old file, then writes the text with FileWriter's default charset.
     */
    public static void Save(File file, String textToSave) {
        file.delete();
        // Create file; the output stream is closed on leaving the try
        try (FileWriter fstream = new FileWriter(file); BufferedWriter out = new BufferedWriter(fstream)) {
            out.write(textToSave);
        } catch (IOException e) {
            // Write errors are ignored
        }
    }

    /**
     * files must not be null. An empty list leaves firstFile null and the worker's loop does
     * nothing, so jobEnded reports status 0.
     */
    public SwingWorker startWork(String aApps, String workDir, List<File> files, HashMap<String, ProjectInfo> projectsList) {
        st.setaAppsDir(aApps);
        st.setWorkDir(workDir);
        fileCount = files.size();
        if (fileCount > 0) firstFile = files.get(0).getName();
        st.setFiles(files);
        this.workDir = workDir;
        this.projectsList = projectsList;
        return st;
    }

    // Convert path separators to the platform's separator
    private String fixSep(String filename) {
        if (filename == null) {
            return null;
        }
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
     * Background worker; startWork fills its fields before it runs.
     */
    private class startWork extends SwingWorker {

        private String aAppsDir, workDir;
        private List<File> files;

        //Setters

        private void setFiles(List<File> files) {
            this.files = files;
        }

        private void setaAppsDir(String aAppsDir) {
            this.aAppsDir = aAppsDir;
        }

        private void setWorkDir(String workDir) {
            this.workDir = workDir;
        }

        protected Object doInBackground() throws Exception {

            if (listeners != null) {
                for (jobListener listener : listeners) {

                    listener.jobStarted(jobID);
                }
            }

            // Files run one after another. An exception on one file stops the rest and ends the
            // job as failed.
            try {
                for (File now : files) {

                    File firm = new File(now.getAbsolutePath());

                    String fileName = firm.getName();
                    // Strips only the last extension: rom.v1.zip gives rom.v1, and a name with no
                    // dot is used whole.
                    int dotIndex = fileName.lastIndexOf('.');
                    if (dotIndex != -1) {
                        fileName = fileName.substring(0, dotIndex);
                    }

                    name_now = fileName;
                    filename_now = now.getAbsolutePath();

                    panelTitle.setText("Decompiling: " + fileName);

                    // Each file gets its own builder, with settings freshly loaded from
                    // settings.config.
                    kdgBuilder kdg_Builder = new kdgBuilder(aAppsDir, workDir, fileName, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getTimeZone(), 0);

                    kdg_Builder.addListener(decompJob.this);
                    kdg_Builder.setRepos_names(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_names());
                    kdg_Builder.setRepos_git(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_git());
                    kdg_Builder.setPatch_folder(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getScriptFolder());
                    List<Boolean> sel = new ArrayList<Boolean>();
                    for (Boolean bool : new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getRepos_selected()) {

                        sel.add(bool);
                    }
                    kdg_Builder.setRepos_selected(sel);
                    kdg_Builder.setRepos_precomp(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getPreCompiled());
                    kdg_Builder.setRepo_Overlay(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getAdditional());
                    kdg_Builder.setRepo_Patches(new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).getPatches());
                    // The count is the number of selected flags plus one, e.g. 3 flags give 4.
                    kdg_Builder.setRepos_count(kdg_Builder.getRepos_selected().size() + 1);
                    kdg_Builder.DecompileFirmware(now.getAbsolutePath(), false, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).isNoOta());

                }
            } catch (Exception e) {
                exceptionHandler(e.getMessage());
            }

            if (listeners != null) {
                for (jobListener listener : listeners) {

                    listener.jobEnded(jobID, jobStatus);
                }
            }
            return null;
        }
    }

    /**
     * The list is created on first use, and duplicates are notified twice. The worker reads the
     * list when it starts and when it ends.
     */
    public void addListener(jobListener listener) {
        if (listeners == null) {

            listeners = new ArrayList<jobListener>(1);
        }

        listeners.add(listener);
    }

    public JPanel getPanel() {
        return workPanel;
    }

    @Override
    public void startDecompiling() {
        progressLabel.setText("Starting decompile code...");
        btnCancel.setEnabled(true);
        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("ff6812", 16))), new EmptyBorder(3, 3, 3, 3)));
    }

    @Override
    public void endDecompiling(String projectPath) {
        // put replaces any existing entry under the same name. The main window removes entries
        // from the same map, under its lock.
        synchronized (projectsList) {
            // The key is the base file name, e.g. rom.v1. The value holds workDir, the project
            // path from the builder and the source file's absolute path.
            projectsList.put(name_now, new ProjectInfo(workDir, projectPath, filename_now));

            // The whole map is serialized inside the lock so projects.config matches the map as
            // just updated.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Type type = new TypeToken<HashMap<String, ProjectInfo>>() {
            }.getType();
            String json = gson.toJson(projectsList, type);
            // Save replaces the file each time, and a write error is not reported.
            Save(new File(fixSep(workDir + "/aApps/configs/projects.config")), json);
        }

        progressLabel.setText("Decompiling done!");
        panelTitle.setText("Decompiling " + firstFile + (fileCount - 1 > 0 ? " and " + (fileCount - 1) + " other file(s)" : ""));
        workProgress.setIndeterminate(false);
        btnCancel.setEnabled(false);
        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("00b500", 16))), new EmptyBorder(3, 3, 3, 3)));

        // Set after each file, so a later file's failure turns it to -1.
        jobStatus = 1;
    }

    @Override
    public void startCompiling() {
        progressLabel.setText("Starting \u0441ompile code...");
    }

    @Override
    public void endCompiling(String outputPath) {

    }

    @Override
    public void firmwareInfo(String firmware, String info) {

    }

    @Override
    public void preparePatching(String repoPath) {

    }

    /**
     * Marks the job failed, shows the message plus a fixed note, and asks mainClass to save its
     * log file.
     */
    @Override
    public void exceptionHandler(String message) {

        workPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 5, 1, 1, new Color(Integer.parseInt("ff0000", 16))), new EmptyBorder(3, 3, 3, 3)));
        progressLabel.setText(message + " (or cancelled). See error.txt for info");
        jobStatus = -1;
        btnCancel.setEnabled(false);
        mainClass.saveLogFile();
    }

    @Override
    public void prepareProgressBar(String actionName, long total, long done, boolean marque) {

        // Each phase restarts the ETA clock.
        start = System.currentTimeMillis();

        // The cast truncates totals beyond Integer.MAX_VALUE.
        max = (int) total;

        progressLabel.setText(actionName);

        workProgress.setIndeterminate(marque);
        workProgress.setMaximum((int) total);
        workProgress.setValue((int) done);
    }

    @Override
    public void updateProgressBar(String actionName, long total, long done, boolean marque) {
        current = (int) done;

        long elapsed = System.currentTimeMillis() - start;

        // Example: after 30000 ms with 50 of 200 done, 30000*200/50 - 30000 = 90000 ms, shown as
        // 01:30. Under 2000 ms elapsed, the ETA stays --:--.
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

                // Minutes are not wrapped into hours.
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

    @Override
    public void endProgressBar() {
        // Resets the ETA state and shows the bar full at 100 of 100.
        start = 0;
        current = 0;
        max = 0;

        workProgress.setMaximum(100);
        workProgress.setValue(100);
    }

}
