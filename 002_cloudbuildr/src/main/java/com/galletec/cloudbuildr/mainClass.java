package com.galletec.cloudbuildr;

import com.alee.extended.filechooser.FilesDeleteListener;
import com.alee.extended.filechooser.WebFileDrop;
import com.alee.extended.filefilter.DefaultFileFilter;
import com.alee.extended.image.WebDecoratedImage;
import com.alee.extended.panel.WebButtonGroup;
import com.alee.extended.statusbar.WebStatusBar;
import com.alee.extended.statusbar.WebStatusLabel;
import com.alee.laf.WebLookAndFeel;
import com.alee.laf.button.WebButton;
import com.alee.laf.label.WebLabel;
import com.alee.laf.optionpane.WebOptionPane;
import com.alee.laf.panel.WebPanel;
import com.alee.laf.progressbar.WebProgressBar;
import com.alee.laf.rootpane.WebFrame;
import com.alee.laf.scroll.WebScrollPane;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletec.apkengine.listeners.builderListener;
import com.galletec.frontend;
import com.galletec.kdgBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Serves as listener for both the builder and the drop area, so builder progress and file removals
 * both land on this frame's fields.
 */
public class mainClass extends WebFrame implements builderListener, FilesDeleteListener {
    /**
     * Named after frontend, but its records reach the root logger's handlers, so each setupLogging
     * call changes where these messages are written.
     */
    private final static Logger LOGGER = Logger.getLogger(frontend.class.getName());
    /**
     * Used here only by deleteProject, to remove a project directory.
     */
    private final frontend kFrontend = new frontend(System.getProperty("user.dir") + File.separatorChar + "aApps");
    /**
     * max, current and start hold the ETA state: prepareProgressBar sets start and max,
     * updateProgressBar sets current, and endProgressBar zeroes all three.
     */
    private int max;
    private int current;
    private long start;
    private WebProgressBar pbMain;
    private WebLabel worktm;
    private String workDir = System.getProperty("user.dir");
    private String aAppsDir = System.getProperty("user.dir") + File.separatorChar + "aApps";
    private boolean multi_firmware_build = false;
    private String name_now;
    private String filename_now;

    class ProjectInfo {
        public String project_name;
        public String file_name;

        public ProjectInfo(String project_name, String file_name) {
            this.project_name = project_name;
            this.file_name = file_name;
        }
    }

    //HashMap : ProjectName fileProject
    private HashMap<String, ProjectInfo> projectsList = new HashMap<>();

    private WebFileDrop webFileDrop;
    private WebButton left;
    private WebButton right;
    private WebStatusLabel progLabel;

    /**
     * Runs on the event thread from main; the steps must stay in this order, because logging needs
     * the Logs directory and the saved project list must be read before the buttons are placed.
     */
    public mainClass() throws InterruptedException {
        // mkdirs returns false when the directory already exists, so the message appears only on
        // first creation; it must run before setupLogging, because FileWriter does not create
        // missing parent directories.
        if (new File(fixSep(workDir + "/Logs")).mkdirs())
            LOGGER.info("Maked logs directory");
        // From here on, records go to Logs/core_log.txt under the working directory, not to the
        // console.
        setupLogging(Verbosity.NORMAL, fixSep("Logs/core_log"));
        WebLookAndFeel.install();
        // setExecutable returns false when the file is missing or the permission cannot be
        // changed, so each message is logged only on success.
        if (new File(fixSep(aAppsDir + "/nix/aapt")).setExecutable(true))
            LOGGER.info("Execulable permission for: /nix/aapt");
        if (new File(fixSep(aAppsDir + "/nix/zipalign")).setExecutable(true))
            LOGGER.info("Execulable permission for: /nix/zipalign");
        if (new File(fixSep(aAppsDir + "/osx/aapt")).setExecutable(true))
            LOGGER.info("Execulable permission for: /osx/aapt");
        if (new File(fixSep(aAppsDir + "/osx/zipalign")).setExecutable(true))
            LOGGER.info("Execulable permission for: /osx/zipalign");
        // Modal and shown at every start, before the frame is built, so the window appears only
        // after this dialog is dismissed.
        WebOptionPane.showMessageDialog(mainClass.this, "Не удалось подключиться к облачному серверу. Переключение в режим обычного перевода",
                "Information", WebOptionPane.INFORMATION_MESSAGE);
        setLayout(new BorderLayout());
        setTitle("CloudBuildr");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        webFileDrop = new WebFileDrop();
        webFileDrop.setDropText("Положите прошивки сюда");
        webFileDrop.addFileDeleteListener(this);
        webFileDrop.setFileFilter(new DefaultFileFilter() {
            @Override
            public ImageIcon getIcon() {
                return null;
            }

            @Override
            public String getDescription() {
                return null;
            }

            // Case-sensitive suffix test: "rom.zip" passes, while "rom.ZIP" and "rom.zip.bak" are
            // rejected.
            @Override
            public boolean accept(File file) {
                // Allow only ZIP files
                return file.getName().endsWith(".zip");
            }
        });

        WebScrollPane webFilesDropScroll = new WebScrollPane(webFileDrop);
        webFilesDropScroll.setPreferredSize(new Dimension(350, 150));
        webFilesDropScroll.setDrawBorder(false);

        WebPanel header = new WebPanel();
        header.setUndecorated(false);
        header.setDrawSides(false, false, true, false);
        header.setMargin(10, 12, 10, 0);
        header.setLayout(new BorderLayout());

        ImageIcon i1 = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/icon.png"));
        WebDecoratedImage img1 = new WebDecoratedImage(i1);
        WebLabel l = new WebLabel("CloudBuildr");
        l.setMargin(0, 10, 0, 0);
        l.setDrawShade(true);
        l.setFont(new Font("Arial", Font.BOLD, 28));

        header.add(img1, BorderLayout.WEST);
        header.add(l, BorderLayout.CENTER);

        add(header, BorderLayout.NORTH);
        add(webFilesDropScroll, BorderLayout.CENTER);


        WebPanel wraper = new WebPanel(new BorderLayout());

        WebPanel controlp = new WebPanel(new FlowLayout());
        controlp.setUndecorated(false);
        controlp.setDrawSides(false, false, false, false);

        left = new WebButton("Decompile or Update");
        right = new WebButton("Compile");
        File projFile = new File(fixSep(workDir + "/projects.config"));
        if (projFile.exists()) {
            try {
                Gson gson = new Gson();
                InputStream is = new FileInputStream(projFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                Type type = new TypeToken<HashMap<String, ProjectInfo>>() {
                }.getType();
                projectsList = gson.fromJson(reader, type);
                reader.close();
                // An empty file gives null, and then no project is listed.
                if (projectsList == null) projectsList = new HashMap<>();
                // Rebuilds the drop list from the saved entries so each recorded ZIP shows again;
                // the paths are taken as stored, whether or not the files still exist.
                List<File> fls = new ArrayList<>();
                for (Map.Entry<String, ProjectInfo> entry : projectsList.entrySet()) {
                    LOGGER.info(entry.getValue().file_name);
                    fls.add(new File(entry.getValue().file_name));
                }
                // The list is assigned directly, then updateFilesList redraws it and
                // fireSelectionChanged notifies selection listeners.
                webFileDrop.selectedFiles = fls;
                webFileDrop.updateFilesList();
                webFileDrop.fireSelectionChanged(fls);
                right.setEnabled(true);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        } else {
            right.setEnabled(false);
        }
        right.setEnabled(false);
        WebButtonGroup textGroup = new WebButtonGroup(true, new JComponent[]{left, right});
        textGroup.setButtonsDrawFocus(false);

        worktm = new WebLabel("ETA: --:--");
        pbMain = new WebProgressBar();
        // The bar and ETA label stay hidden until a worker shows them, and the bar stays
        // indeterminate until prepareProgressBar sets a range.
        pbMain.setIndeterminate(true);
        pbMain.setStringPainted(true);
        pbMain.setString("Please wait...");
        pbMain.setBgBottom(Color.darkGray);
        pbMain.setVisible(false);
        worktm.setVisible(false);

        controlp.add(textGroup);
        controlp.add(pbMain);
        controlp.add(worktm);

        WebStatusBar statusBar = new WebStatusBar();
        progLabel = new WebStatusLabel("Click Decompile to decompile firmware");
        statusBar.add(progLabel);

        wraper.add(controlp, BorderLayout.NORTH);
        wraper.add(statusBar, BorderLayout.SOUTH);
        add(wraper, BorderLayout.SOUTH);


        // A new worker is made on each click because a SwingWorker instance can be executed only
        // once.
        left.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                onleftClick e = new onleftClick();
                e.execute();
            }
        });
        right.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                onrightClick e = new onrightClick();
                e.execute();
            }
        });

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Processes every file in the drop list in turn, with both buttons disabled so a second run
     * cannot start until this loop ends.
     */
    private class onleftClick extends SwingWorker {

        @Override
        protected Object doInBackground() throws Exception {
            // With nothing dropped the worker returns at once and the buttons keep their state.
            if (webFileDrop.selectedFiles.size() <= 0) return null;
            left.setEnabled(false);
            right.setEnabled(false);
            pbMain.setVisible(true);
            worktm.setVisible(true);
            // pack resizes the frame to fit the newly shown bar, and the frame is then centred
            // again.
            pack();
            setLocationRelativeTo(null);
            // Files run one after another; each onleftClick call returns only when its builder
            // call returns.
            for (File now : webFileDrop.getSelectedFiles()) {
                onleftClick(now.getAbsolutePath());
            }
            left.setEnabled(true);
            right.setEnabled(true);
            pbMain.setVisible(false);
            worktm.setVisible(false);
            pack();
            setLocationRelativeTo(null);
            return null;
        }
    }

    /**
     * Runs the builder for one ZIP and, on success, leaves a projectsList entry keyed by the
     * file's base name.
     */
    private void onleftClick(String buildFile) {
        try {
            File firm = new File(buildFile);
            String fileName = firm.getName();
            // Strips only the last extension: "/fw/rom.v2.zip" gives "rom.v2", and a name with no
            // dot is used whole.
            int i = fileName.lastIndexOf('.');
            if (i != -1) {
                fileName = fileName.substring(0, i);
            }
            // Sends log records for this firmware to Logs/<base name>.txt.
            setupLogging(Verbosity.NORMAL, fixSep("Logs/") + fileName);
            name_now = fileName;
            filename_now = buildFile;
            kdgBuilder kdg_Builder = new kdgBuilder(aAppsDir, workDir, fileName, "Europe/Moscow", 0);
            kdg_Builder.addListener(this);
            // Six flags, the first two on; the right action passes the same list.
            kdg_Builder.repos_selected = new ArrayList<>(Arrays.asList(true, true, false, false, false, false));
            // The last argument is whether a file named noota exists in the working directory.
            kdg_Builder.DecompileFirmware(buildFile, false, new File(fixSep(workDir + "/noota")).exists());
            // Restores the core log; the catch does the same, so records after a failed firmware
            // do not land in that firmware's log.
            setupLogging(Verbosity.NORMAL, fixSep("Logs/core_log"));
        } catch (Throwable throwable) {
            System.out.println(throwable.getMessage());
            setupLogging(Verbosity.NORMAL, fixSep("Logs/core_log"));
        }
    }

    /**
     * Runs the build for every saved project, not for the dropped files; the drop list is checked
     * only to decide whether to start.
     */
    private class onrightClick extends SwingWorker {

        @Override
        protected Object doInBackground() throws Exception {
            if (webFileDrop.selectedFiles.size() <= 0) return null;
            left.setEnabled(false);
            right.setEnabled(false);
            pbMain.setVisible(true);
            worktm.setVisible(true);
            pack();
            setLocationRelativeTo(null);
            // HashMap order is unspecified, so projects build in no fixed order.
            for (Map.Entry<String, ProjectInfo> entry : projectsList.entrySet()) {
                onrightClick(entry.getKey());
            }
            left.setEnabled(true);
            right.setEnabled(true);
            pbMain.setVisible(false);
            worktm.setVisible(false);
            pack();
            setLocationRelativeTo(null);
            return null;
        }
    }

    /**
     * fileName is a projectsList key, already without extension, and also names the per-project
     * log file.
     */
    private void onrightClick(String fileName) {
        try {
            setupLogging(Verbosity.NORMAL, fixSep("Logs/") + fileName);
            kdgBuilder kdg_Builder = new kdgBuilder(aAppsDir, workDir, fileName, "Europe/Moscow", 0);
            kdg_Builder.addListener(this);
            kdg_Builder.repos_selected = new ArrayList<>(Arrays.asList(true, true, false, false, false, false));
            kdg_Builder.CompileFirmware(false, new File(fixSep(workDir + "/noota")).exists());
            setupLogging(Verbosity.NORMAL, fixSep("Logs/core_log"));
        } catch (Throwable throwable) {
            System.out.println(throwable.getMessage());
            setupLogging(Verbosity.NORMAL, fixSep("Logs/core_log"));
        }
    }

    /**
     * Rewrites separators for the running platform: on Windows "Logs/core_log" becomes
     * "Logs\core_log", and on Unix-like systems backslashes become slashes; null returns null.
     */
    private String fixSep(String filename) {
        if (filename == null)
            return null;
        switch (File.separatorChar) {
            case '/':
                return filename.replace('\\', File.separatorChar);
            case '\\':
                return filename.replace('/', File.separatorChar);
            // For any other separator character, both slash kinds are replaced.
            default:
                LOGGER.info("File.seperatorChar: " + File.separator);
                filename = filename.replace('/', File.separatorChar);
                filename = filename.replace('\\', File.separatorChar);
                return filename;
        }
    }

    /**
     * Builds the window on the event dispatch thread, as Swing requires.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new mainClass();
                } catch (InterruptedException e) {
                    System.out.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Deletes any existing file, then writes the whole text; an IOException is ignored, so callers
     * see no failure.
     */
    public static void Save(File file, String textToSave) {
        file.delete();
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(textToSave);
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Replaces every handler on the root logger, which all named loggers reach by default, with at
     * most one ConsoleHandler.
     */
    private static void setupLogging(Verbosity verbosity, final String filename) {
        Logger logger = Logger.getLogger("");
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers)
            logger.removeHandler(handler);

        // QUIET leaves the root logger with no handler at all.
        if (verbosity == Verbosity.QUIET) return;

        Handler handler = new ConsoleHandler();
        logger.addHandler(handler);

        if (verbosity == Verbosity.VERBOSE) {
            // log everything to the console
            handler.setLevel(Level.ALL);
            logger.setLevel(Level.ALL);
        } else {
            // In NORMAL mode the formatter is used as the file writer: each record is appended to
            // the named file, opened and closed per record.
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord logRecord) {
                    try {
                        // Case-sensitive: a message containing "warning" is skipped, one
                        // containing "Warning" is written; a null message throws and lands in the
                        // catch.
                        if (!logRecord.getMessage().contains("warning")) {
                            Date now = new Date();
                            // filename is relative to the working directory, so "Logs/core_log"
                            // becomes <user.dir>/Logs/core_log.txt.
                            FileWriter sw = new FileWriter(System.getProperty("user.dir") + File.separatorChar + filename + ".txt", true);
                            sw.write("[" + now.toString() + "] " + logRecord.getMessage() + System.getProperty("line.separator"));
                            sw.close();
                        }
                        System.gc();
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                    // Returning an empty string means the console prints nothing; the file is the
                    // only output.
                    return "";
                }
            });
        }
    }

    private enum Verbosity {NORMAL, VERBOSE, QUIET}


    /**
     * Runs off the event thread when a file leaves the drop list, removing the saved project that
     * shares the file's base name.
     */
    private class deleteProject extends SwingWorker {
        private File file;

        public deleteProject(File file) {
            this.file = file;
        }

        @Override
        protected Object doInBackground() throws Exception {
            String fileName = file.getName();
            int i = fileName.lastIndexOf('.');
            if (i != -1) {
                fileName = fileName.substring(0, i);
            }
            try {
                // Acts only when the <base name>.kdglibproj directory exists; otherwise the map,
                // config and log are left untouched.
                if (new File(fixSep(workDir + "/" + fileName + ".kdglibproj")).exists()) {
                    projectsList.remove(fileName);
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, ProjectInfo>>() {
                    }.getType();
                    // The whole map is written again, so projects.config always mirrors
                    // projectsList after a removal.
                    String json = gson.toJson(projectsList, type);
                    Save(new File(fixSep(workDir + "/projects.config")), json);
                    // The previous status text is saved and put back once the directory and log
                    // are gone.
                    String tmpstr = progLabel.getText();
                    progLabel.setText("Deleting project: " + fileName + ".");
                    kFrontend.deleteDirectory(fixSep(workDir + "/" + fileName + ".kdglibproj"));
                    if (new File(fixSep(workDir + "/Logs/" + fileName + ".txt")).delete()) {
                        LOGGER.info("Log file deleted");
                    }
                    progLabel.setText(tmpstr);
                }
            } catch (Throwable throwable) {
                System.out.println(throwable.getMessage());
            }
            return null;
        }
    }

    public void startDecompiling() {
        LOGGER.info("Starting decompile code...");
        progLabel.setText("Starting decompile code...");
        pbMain.setString("Starting decompile code...");
        pbMain.setStringPainted(true);
    }

    /**
     * Called by the builder at the end of the left action; it stores the entry under name_now and
     * saves the full map.
     */
    public void endDecompiling(String projectPath) {
        LOGGER.info("Decompiling done. Project: " + projectPath);
        progLabel.setText("Decompiling done.");
        // put replaces any earlier entry with the same base name, so running the same ZIP again
        // keeps one entry.
        projectsList.put(name_now, new ProjectInfo(projectPath, filename_now));
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, ProjectInfo>>() {
        }.getType();
        String json = gson.toJson(projectsList, type);
        Save(new File(fixSep(workDir + "/projects.config")), json);
        pbMain.setStringPainted(true);
        pbMain.setString("Done!");
        pbMain.setIndeterminate(true);
    }

    public void startCompiling() {
        LOGGER.info("Starting compile code...");
        progLabel.setText("Starting compile code...");
        pbMain.setString("Starting compile code...");
        pbMain.setStringPainted(true);
    }

    public void endCompiling(String s) {
        LOGGER.info("Compiling done. File: " + s);
        progLabel.setText("Compiling done.");
        pbMain.setStringPainted(true);
        pbMain.setString("Done!");
        pbMain.setIndeterminate(true);
    }

    public void firmwareInfo(String device, String version) {

    }

    public void exceptionHandler(String e) {
        LOGGER.info(e);
        WebOptionPane.showMessageDialog(mainClass.this, e + "\nДля рассмотрения данной ошибки опишите ее и прикрепите файл лога для прошивки",
                "Error", WebOptionPane.ERROR_MESSAGE);
    }

    /**
     * Starts timing for a step and stores total as the ETA denominator; both total and done are
     * narrowed to int.
     */
    public void prepareProgressBar(String actionName, long total, long done, boolean marque) {
        start = System.currentTimeMillis();
        max = (int) total;

        pbMain.setStringPainted(false);
        LOGGER.info(actionName);
        progLabel.setText(actionName);
        pbMain.setIndeterminate(marque);
        pbMain.setMaximum((int) total);
        pbMain.setValue((int) done);
    }

    public void updateProgressBar(String actionName, long total, long done, boolean marque) {
        String strETA;
        current = (int) done;
        long elapsed = System.currentTimeMillis() - start;
        // Under two seconds of elapsed time, no estimate is shown.
        if (elapsed < 2000) {
            strETA = "--:--";
        } else {
            // Scales elapsed time by the share left: 10000 ms elapsed with max 100 and current 25
            // gives 10000 * 100 / 25 - 10000 = 30000 ms, shown as 00:30.
            long timeETA = (long) ((double) elapsed * max / current) - elapsed;
            if (timeETA >= 0) {
                // Seconds and minutes come from whole seconds: 95000 ms gives 1 minute and 35
                // seconds, "01:35".
                int ETAseconds = (int) (timeETA / 1000) % 60;
                int ETAminutes = (int) (timeETA / 1000) / 60;
                // Negative parts, such as those left by narrowing to int, show "--:--" rather than
                // a bad time.
                if (ETAminutes >= 0 && ETAseconds >= 0) {
                    strETA = String.format("%02d", ETAminutes) + ":" + String.format("%02d", ETAseconds);
                } else
                    strETA = "--:--";
            } else
                strETA = "--:--";
        }
        worktm.setText("ETA: " + strETA);

        pbMain.setStringPainted(false);
        progLabel.setText(actionName);
        pbMain.setIndeterminate(marque);
        pbMain.setMaximum((int) total);
        pbMain.setValue((int) done);
    }

    /**
     * Zeroes the ETA state so the next step starts fresh and the label shows no estimate.
     */
    public void endProgressBar() {
        start = 0;
        current = 0;
        max = 0;
        worktm.setText("ETA: --:--");
    }

    @Override
    public void fileDeleted(File file) {
        deleteProject dp = new deleteProject(file);
        dp.execute();
    }
}
