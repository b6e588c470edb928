package com.galletec.cloudbuildr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galletec.frontend;
import com.galletec.kComponents.JFrameFader;
import com.galletec.kComponents.KButtonUI;
import com.galletec.kComponents.KDragDrop;
import com.galletec.kComponents.KFooter;
import com.galletec.kComponents.KGlossyImage;
import com.galletec.kComponents.KHeader;
import com.galletec.kComponents.listeners.FilesSelectionListener;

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
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;

public class mainClass extends JFrame implements jobListener, FilesSelectionListener {
    /**
     * The logger is named after the frontend class, not this one, so its records carry that name
     * in the formatted output.
     */
    private final static Logger LOGGER = Logger.getLogger(frontend.class.getName());
    /**
     * Static because the static helpers fixSep, saveLogFile and the settings paths all build on
     * the current working directory.
     */
    private static String workDir = System.getProperty("user.dir");
    /**
     * Folder holding the bundled platform tools (nix and osx subfolders) and the configs and langs
     * folders.
     */
    private String aAppsDir = System.getProperty("user.dir")+File.separatorChar+"aApps";
    /**
     * Project name mapped to its ProjectInfo. It is read from and written to projects.config, and
     * the instance itself is the lock that the workers and selectionChanged synchronize on.
     */
    private HashMap<String, ProjectInfo> projectsList= new HashMap<String, ProjectInfo>();
    private KDragDrop fileDropper;
    private JButton left,right,settings;
    private JLabel rotationLabel;
    /**
     * State of the footer rotation: -1 shows the greeting, 0 and 1 show rotationText entries, 2
     * runs the version check and then goes back to -1.
     */
    private int rottext = -1;
    private processerWindow pw = new processerWindow();
    /**
     * Filled by the NORMAL formatter in setupLogging and written out by saveLogFile.
     */
    private static List<String> log = new ArrayList<String>();
    /**
     * Job ID mapped to its last status: 0 while running, otherwise the value passed to jobEnded.
     * Entries are never removed.
     */
    private HashMap<String,Integer> jobs = new HashMap<>();

    /**
     * Placeholder path used until a language file for the user's language is found;
     * readTranslation then falls back to its defaults unless a file with this name can be read.
     */
    private static String langFile = "null";

    /**
     * Cases 0 and 1 of the rotation timer show these by index, so the array needs at least two
     * entries.
     */
    private String[] rotationText = {
        "soon there will be advertising",
        "and news from firmware-news.example"
    };
    /**
     * The host comes from the system property github.url, so another server can be used without
     * changing code.
     */
    private static String[] getGithubVersion(String user, String project) throws IOException {
        String github = System.getProperty("github.url", "https://github.com");
        System.out.println(github+"/"+user+"/"+project+"/zipball/master");
        URL obj = new URL(github+"/"+user+"/"+project+"/zipball/master");
        URLConnection conn = obj.openConnection();
        // Connecting first lets an unreachable server fail here with an IOException.
        conn.connect();
        // Expects a header like "attachment; filename=<user>-<project>-a-b-c.zip". The prefix and
        // ".zip" are stripped and the rest is split on "-", giving ["a","b","c"]. Callers read
        // indexes 0 to 2; a reply without the header, or with fewer than three parts, counts as
        // an unknown version there.
        return conn.getHeaderField("Content-Disposition").replace("attachment; filename="+user+"-"+project+"-", "").replace(".zip", "").split("-");
    }

    /**
     * Reads the whole file on every call and returns the text after "id=" on the first line that
     * matches in full. For example, the line "dropText=Drop here" gives "Drop here" for id
     * "dropText". The id is used as a regex as it stands.
     */
    private static String readTranslation(String filename,String id,String _default)
    {
        String sPattern = id+"=(.*)";
        Pattern p = Pattern.compile(sPattern);

        File file = new File( filename);
        try {
            List<String> contents = FileUtils.readLines(file, "UTF-8");
            for (String line : contents) {
                Matcher m = p.matcher(line);

                if (m.matches()) {
                    return m.group(1);
                }
            }
        } catch (IOException e)
        {
            // unreadable language file: fall back to the default text
        }

        return _default;
    }

    /**
     * Reads in chunks of bufferSize chars and appends only the n chars actually read, so a short
     * final chunk adds no leftover buffer content. The reader is not closed here; the caller
     * closes the stream.
     */
    private static String convertStreamToString(java.io.InputStream is, int bufferSize, String encoding)
            throws java.io.IOException
    {
        java.io.Reader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, encoding));

        StringBuffer content = new StringBuffer();

        char[] buffer = new char[bufferSize];
        int n;
        while ((n = reader.read(buffer)) != -1)
            content.append(buffer, 0, n);

        return content.toString();
    }
    public mainClass() throws InterruptedException, FileNotFoundException {
        setupLogging(Verbosity.NORMAL, fixSep("core_log"));

        // setExecutable returns true only when the change succeeded, so the log lines appear only
        // for tools that exist and could be marked.
        if(new File(fixSep(aAppsDir+"/nix/aapt")).setExecutable(true))
        {
            LOGGER.info("Execulable permission for: /nix/aapt");
        }
        if(new File(fixSep(aAppsDir+"/nix/zipalign")).setExecutable(true))
        {
            LOGGER.info("Execulable permission for: /nix/zipalign");
        }
        if(new File(fixSep(aAppsDir+"/osx/aapt")).setExecutable(true))
        {
            LOGGER.info("Execulable permission for: /osx/aapt");
        }
        if(new File(fixSep(aAppsDir+"/osx/zipalign")).setExecutable(true))
        {
            LOGGER.info("Execulable permission for: /osx/zipalign");
        }

        // mkdirs returns false when the folders already exist, so this message appears only on the
        // first run.
        if(new File(fixSep(workDir+"/aApps/configs")).mkdirs())
        {
            LOGGER.info("Created configs dirs");
        }
        this.setLayout(new BorderLayout());
        // Создание пользовательского интерфейса приложения
        this.setTitle("CloudBuildr X");
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);

        // The language file is picked from the JVM's user.language property, for example
        // langs/en.lng.
        if (new File(fixSep(workDir + "/aApps/langs/" + System.getProperty("user.language") + ".lng")).exists()) {
            langFile = fixSep(workDir + "/aApps/langs/" + System.getProperty("user.language") + ".lng");
            LOGGER.info("Loading language from "+System.getProperty("user.language")+".lng ... Done!");
        }

        fileDropper = new KDragDrop();
        fileDropper.setDropText(readTranslation(langFile, "dropText", "Put the firmwares here"));
        fileDropper.setDropText_description(readTranslation(langFile, "dropText_desc", "or right-click to open the file"));
        // Only names ending in ".zip" are accepted, and the check is case sensitive.
        fileDropper.setFileFilter(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".zip");
            }
            public String getDescription() {
                return null;
            }
        });
        fileDropper.addFileSelectionListener(this);
        JScrollPane fileScroller = new JScrollPane(fileDropper);
        fileScroller.setPreferredSize(new Dimension(350, 150));
        fileScroller.setBorder(null);
        this.add(fileScroller,BorderLayout.CENTER);

        KHeader header = new KHeader();
        header.setMargin(10,10,10,10);
        header.setLayout(new BorderLayout());
        ImageIcon icon = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/icon.png"));
        this.setIconImage(icon.getImage());
        KGlossyImage logo = new KGlossyImage(icon);
        JLabel title = new JLabel("CloudBuildr X");
        title.setBorder(new EmptyBorder(0, 10, 0, 0));
        title.setFont(new Font("Arial", Font.BOLD, 28));
        header.add(logo, BorderLayout.WEST);
        header.add(title,BorderLayout.CENTER);
        this.add(header,BorderLayout.NORTH);

        KFooter wraper = new KFooter();
        wraper.setLayout(new BorderLayout());

        KFooter controlp = new KFooter();
        controlp.setLayout(new FlowLayout());
        left = new JButton(readTranslation(langFile, "btnDecompile", "Decompile or Update"));
        ImageIcon left_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/decompile.png"));
        left.setIcon(left_image);
        left.setUI(new KButtonUI());
        right = new JButton(readTranslation(langFile, "btn\u0421ompile", "Compile"));
        ImageIcon right_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/compile.png"));
        right.setIcon(right_image);
        right.setUI(new KButtonUI());
        settings = new JButton();
        ImageIcon settings_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/setting_tools.png"));
        settings.setIcon(settings_image);
        settings.setUI(new KButtonUI());
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                SettingsWindow sw = new SettingsWindow(workDir);
                sw.setVisible(true);
            }
        });

        // When this file is present, the saved projects are restored into the dropper's file list
        // before the window is shown.
        File projFile = new File(fixSep(workDir+"/aApps/configs/projects.config"));
        if(projFile.exists()) {
            try {
                Gson gson = new Gson();
                InputStream is = new FileInputStream(projFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                java.lang.reflect.Type type = new TypeToken<HashMap<String, ProjectInfo>>() {}.getType();
                // Only IOException is caught, so malformed JSON makes Gson throw out of the
                // constructor.
                this.projectsList = gson.fromJson(reader, type);
                reader.close();
                // An empty file gives null, and then no project is listed.
                if (projectsList == null) projectsList = new HashMap<String, ProjectInfo>();

                List<File> fls = new ArrayList<File>();
                for(Map.Entry<String, ProjectInfo> entry: projectsList.entrySet()) {
                    LOGGER.info(entry.getValue().getFile_name());
                    fls.add(new File(entry.getValue().getFile_name()));
                }
                // The list is assigned to the dropper's field directly and then the dropper is
                // asked to refresh, so the saved files appear as already selected.
                fileDropper.selectedFiles = fls;
                LOGGER.info("filescount: "+fls.size());
                fileDropper.updateFilesList();
                fileDropper.updateSelectionChanged(fls);
                right.setEnabled(true);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }else{
            right.setEnabled(false);
        }
        right.setEnabled(false);
        controlp.add(left);
        controlp.add(right);
        controlp.add(settings);

        KFooter reclam = new KFooter();
        rotationLabel = new JLabel();
        // This java.util.Timer runs the task on its own thread. The first run is immediate, then
        // one runs every 7000 ms, so a full cycle of four states takes 28 seconds.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                switch(rottext) {
                    case -1:
                        Date d = new Date();
                        // For example, h=6 gives the night text, h=12 gives the day text and h=19
                        // gives the evening text. The welcome text is then appended to whichever
                        // was set.
                        int h = d.getHours();
                        if(h > 23 || h < 7) rotationLabel.setText(readTranslation(langFile,"txt_goodnight","Good night"));
                        if(h > 6 && h < 12) rotationLabel.setText(readTranslation(langFile,"txt_goodmorning","Good morning"));
                        if(h > 11 && h < 19) rotationLabel.setText(readTranslation(langFile,"txt_goodday","Good day"));
                        if(h > 18 && h < 24) rotationLabel.setText(readTranslation(langFile,"txt_goodevening","Good evening"));
                        rotationLabel.setText(rotationLabel.getText() + " "+readTranslation(langFile, "txt_welcome", "and welcome to the") + " CloudBuildr X");
                        rottext = 0;
                        break;
                    case 0:
                        rotationLabel.setText(rotationText[rottext]);
                        rottext = 1;
                        break;
                    case 1:
                        rotationLabel.setText(rotationText[rottext]);
                        rottext = 2;
                        break;
                    case 2:
                        String[] str;
                        try {
                            str = getGithubVersion("example-dev", "translation-tool");
                            rotationLabel.setText("version on git: " + str[0] + " " + str[1] + " (" + str[2] + ")");

                            // On the first successful check the remote parts are stored as
                            // "a::b::c". Later checks compare only the third part, trimmed.
                            if (!(new File(fixSep(workDir + "/version")).exists())) {
                                FileOutputStream version = new FileOutputStream(fixSep(workDir + "/version"));
                                String vrs = str[0] + "::" + str[1] + "::" + str[2];
                                version.write(vrs.getBytes());
                                version.close();
                            } else {
                                InputStream is = new FileInputStream(fixSep(workDir + "/version"));
                                String[] vrs = convertStreamToString(is, 1024, "UTF-8").split("::");
                                is.close();
                                if (!vrs[2].trim().equals(str[2].trim()))
                                    JOptionPane.showMessageDialog(mainClass.this, "Please, update version and then delete 'version' file " + vrs[2] + " != " + str[2]);
                            }
                        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
                            rotationLabel.setText("version on git: unknown");
                        }
                        rottext = -1;
                        break;
                    default:
                        break;
                }
            }
        };
        timer.scheduleAtFixedRate(task, 0, 7000);
        // Black at half alpha, which makes the footer text look dimmed.
        rotationLabel.setForeground(new Color(0,0,0,0.5f));
        reclam.add(rotationLabel);

        wraper.add(controlp,BorderLayout.NORTH);
        wraper.add(reclam,BorderLayout.SOUTH);
        this.add(wraper,BorderLayout.SOUTH);
        left.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                onleftClick e1 = new onleftClick();
                e1.execute();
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
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        // Registering here routes job callbacks from the processerWindow to jobStarted and
        // jobEnded.
        pw.addListener(this);
        this.setVisible(true);


        Timer fade_timer = new Timer();
        // JFrameFader is run every millisecond, starting after one millisecond.
        fade_timer.schedule(new JFrameFader(this) ,1,1);
        // A missing settings file is created with default values. Otherwise the user is asked to
        // choose repositories when none of the repos_selected flags is true.
        if(!new File(fixSep(workDir+"/aApps/configs/settings.config")).exists()) {
            new SettingsManager().save(new SettingsInfo(),fixSep(workDir + "/aApps/configs/settings.config"));
        }else{
            if(!new SettingsManager().load(fixSep(workDir+"/aApps/configs/settings.config")).getRepos_selected().contains(true)) {
                JOptionPane.showMessageDialog(mainClass.this,readTranslation(langFile, "selectRepos", "Please, select at least one translation repository"));
                SettingsWindow sw = new SettingsWindow(workDir);
                sw.setVisible(true);
            }
        }
    }
    /**
     * Repaints only the three buttons after their enabled state or text changes.
     */
    public void repaintGUI() {
        left.repaint();
        right.repaint();
        settings.repaint();
    }
    @Override
    public void jobStarted(String jobID) {
        jobs.put(jobID, 0);
        LOGGER.info("Added job: "+jobID);
        LOGGER.info(""+jobs);
        pw.Visible(true);
        left.setEnabled(false);
        right.setEnabled(false);
        settings.setEnabled(false);
        repaintGUI();
    }

    @Override
    public void jobEnded(String jobID, int jobStatus) {
        jobs.put(jobID, jobStatus);
        LOGGER.info("Job ended: "+jobID);
        LOGGER.info(""+jobs);
        if(jobs.containsValue(-1))
        {
            left.setEnabled(true);
            right.setEnabled(true);
            settings.setEnabled(true);
            pw.Visible(true);
            repaintGUI();
        }else if(jobs.containsValue(0)) {
            left.setEnabled(false);
            right.setEnabled(false);
            settings.setEnabled(false);
            pw.Visible(true);
            repaintGUI();
        }else{
            left.setEnabled(true);
            right.setEnabled(true);
            settings.setEnabled(true);
            pw.Visible(false);
            repaintGUI();
        }
    }
    /**
     * Any stored project whose file is no longer in the selection gets its own background
     * deletion. projectsList is changed by those workers and the jobs, so it is only read or
     * changed while holding its lock.
     */
    @Override
    public void selectionChanged(List<File> files) {
        LOGGER.info("updated");
        synchronized (projectsList) {
            for (Map.Entry<String, ProjectInfo> v: this.projectsList.entrySet()) {
                // Stored projects are matched by their file_name, the path that was saved in
                // projects.config.
                File thisfile = new File(v.getValue().getFile_name());
                if(!com.galletec.kComponents.utils.FileUtils.containtsFile(files,thisfile)) {
                    new deleteProject(thisfile).execute();
                }
            }
        }
    }
    private class onleftClick extends SwingWorker {
        @Override
        protected Object doInBackground() throws Exception {
            if(fileDropper.selectedFiles.size() <= 0) return null;
            pw.addDecompJob(aAppsDir, workDir, fileDropper.getSelectedFiles(),projectsList);
            pw.Visible(true);
            return null;
        }
    }
    /**
     * Starts one build job per stored project key while holding the projectsList lock, so a
     * deletion can't change the map during the loop.
     */
    private class onrightClick extends SwingWorker {
        @Override
        protected Object doInBackground() throws Exception {
            if(fileDropper.selectedFiles.size() <= 0) return null;
            synchronized (projectsList) {
                for(Map.Entry<String, ProjectInfo> entry: projectsList.entrySet()) {
                    onrightClick(entry.getKey());
                }
            }
            return null;
        }
    }
    /**
     * Settings are reloaded on each call, so the thin-font flag used is the one saved most
     * recently. Any failure is only printed, and the remaining projects are still processed.
     */
    private void onrightClick(String fileName) {
        try {
            // setupLogging first removes every root handler, so calling it again does not
            // duplicate console output.
            setupLogging(Verbosity.NORMAL, fixSep("core_log"));
            this.pw.addBuildJob(aAppsDir, workDir, fileName, new SettingsManager().load(fixSep(workDir + "/aApps/configs/settings.config")).isThinfont());
            this.pw.Visible(true);
            this.right.setEnabled(false);
            repaintGUI();
        } catch (Throwable throwable) {
            System.out.println(throwable.getMessage());
        }
    }
    /**
     * Unifies separators for the current platform. With '/', "a\\b/c" becomes "a/b/c"; with '\\',
     * slashes turn into backslashes. Null is returned as it is.
     */
    private static String fixSep(String filename){
        if(filename==null) {
            return null;
        }else{
            switch(File.separatorChar){
                case '/':
                    filename = filename.replace('\\', File.separatorChar);
                    return filename;
                case '\\':
                    filename = filename.replace('/', File.separatorChar);
                    return filename;
            }
            // Reached only on platforms whose separator is neither slash nor backslash; both kinds
            // are then replaced.
            LOGGER.info("File.seperatorChar: "+File.separator);
            filename = filename.replace('/', File.separatorChar);
            filename = filename.replace('\\', File.separatorChar);
            return filename;
        }
    }
    public static void main(final String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException {
        // The system look and feel is set before any component exists, and the window is built on
        // the event dispatch thread.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new mainClass();
                } catch (InterruptedException e) {
                    System.out.println(e.getMessage());
                } catch (FileNotFoundException e) {
                    System.out.println(e.getMessage());
                }
            }
        });
    }
    /**
     * The target is deleted and then rewritten with the whole text. A write error ends the method
     * without any report.
     */
    public static void Save(File file, String textToSave) {
        file.delete();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write(textToSave);
        }catch (IOException e) {
            return;
        }
    }
    /**
     * All existing root handlers are removed first. QUIET leaves none, VERBOSE logs at every
     * level, and NORMAL installs the formatter below. The filename argument is not used here.
     */
    private static void setupLogging(Verbosity verbosity, String filename) {
        Logger logger = Logger.getLogger("");
        for (Handler handler : logger.getHandlers())
            logger.removeHandler(handler);
        if (verbosity == Verbosity.QUIET)
            return;
        Handler handler = new ConsoleHandler();
        logger.addHandler(handler);
        if (verbosity == Verbosity.VERBOSE) {
            handler.setLevel(Level.ALL);
            logger.setLevel(Level.ALL);
        } else {
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord logRecord) {
                    Date now = new Date();
                    SimpleDateFormat sf = new SimpleDateFormat("d.MM.yyyy HH:mm:ss");
                    // Messages containing "warning" are neither printed nor stored. Every other
                    // message is printed and also added to the static log with a timestamp and the
                    // logger name.
                    if (!logRecord.getMessage().contains("warning")) {
                        log.add("[" + sf.format(now) + " - " + logRecord.getLoggerName() + "] " + logRecord.getMessage() + System.getProperty("line.separator"));
                        return "[" + sf.format(now) + " - " + logRecord.getLoggerName() + "] " + logRecord.getMessage() + System.getProperty("line.separator");
                    }else{
                        return "";
                    }
                }
            });
        }

    }
    private enum Verbosity { NORMAL, VERBOSE, QUIET }
    /**
     * Overwrites error.txt in the working directory with every line collected since startup.
     */
    public static void saveLogFile() {
        try {
            FileWriter writer = null;
            writer = new FileWriter(fixSep(mainClass.workDir+"/error.txt"));
            for(String str: log) {
                writer.write(str);
            }
            writer.close();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * Deletes depth first. Failed file deletions are ignored, but they make the final directory
     * delete return false. A missing directory also returns false.
     */
    public static boolean deleteDirectory(File directory) {
        if(directory.exists()){
            File[] files = directory.listFiles();
            if(null!=files){
                for(int i=0; i<files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    }
                    else {
                        files[i].delete();
                    }
                }
            }
        }
        return(directory.delete());
    }
    private class deleteProject extends SwingWorker {
        private File file;
        public deleteProject(File file)
        {
            this.file = file;
        }
        @Override
        protected Object doInBackground() throws Exception {
            // Only the last extension is stripped: "rom.zip" becomes "rom" and "a.b.zip" becomes
            // "a.b". This is the key removed from projectsList and the base of the project folder
            // name.
            String fileName = file.getName();
            int i = fileName.lastIndexOf('.');
            if (i != -1)
                fileName = fileName.substring(0, i);
            try {
                left.setEnabled(false);
                right.setEnabled(false);
                // The button labels are saved so they can be restored after "Deleting..." has been
                // shown.
                String tmp_left = left.getText();
                String tmp_right = right.getText();

                left.setText(readTranslation(langFile, "deleteText", "Deleting..."));
                right.setText(readTranslation(langFile, "deleteText", "Deleting..."));

                left.repaint();
                right.repaint();
                File projFolder = new File(fixSep(workDir + "/" + fileName + ".kdglibproj"));
                // The map entry and the config file change only if the project folder exists. The
                // rewrite happens under the lock so that the saved JSON matches the map.
                if (projFolder.exists()) {
                    synchronized (projectsList) {
                        projectsList.remove(fileName);
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        java.lang.reflect.Type type = new TypeToken<HashMap<String, ProjectInfo>>() {}.getType();
                        String json = gson.toJson(projectsList, type);
                        mainClass.Save(new File(fixSep(workDir + "/aApps/configs/projects.config")), json);
                    }
                    // The folder itself is removed outside the lock, because the map no longer
                    // refers to it.
                    mainClass.deleteDirectory(projFolder);
                }
                left.setText(tmp_left);
                left.setEnabled(true);
                right.setText(tmp_right);
                right.setEnabled(true);
                left.repaint();
                right.repaint();
            } catch (Throwable throwable) {
                System.out.println(throwable.getMessage());
            }
            return null;
        }
    }
}
