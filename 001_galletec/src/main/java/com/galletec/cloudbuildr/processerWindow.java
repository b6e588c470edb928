package com.galletec.cloudbuildr;

import com.galletec.kComponents.JFrameFader;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.io.FileUtils;

public class processerWindow extends JFrame implements jobListener {

    private JScrollPane scrollPane1;
    private JPanel jobsPanel;

    private List<jobListener> listeners = null;
    private java.util.Timer fade_timer = new java.util.Timer();

    /**
     * Static, so a language file found by one window stays in use for later ones; otherwise the
     * default title text is used whenever this path cannot be read.
     */
    private static String langFile = "null";

    /**
     * Turns both slash kinds into the platform separator, so on Windows "aApps/langs/en.lng"
     * becomes "aApps\langs\en.lng"; null gives null.
     */
    private static String fixSep(String filename) {
        if (filename == null) {
            return null;
        } else {
            switch (File.separatorChar)
            {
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
    }

    /**
     * Returns the text after "id=" on the first line that matches as a whole, so the line
     * "processingTitle=Tareas" yields "Tareas". It returns _default when no line matches or the
     * file cannot be read. The id goes into the regex unquoted, so regex characters in it act as
     * pattern syntax.
     */
    private static String readTranslation(String filename, String id, String _default) {
        String sPattern = id + "=(.*)";
        Pattern p = Pattern.compile(sPattern);
        Matcher m;

        File file = new File(filename);

        try {
            List<String> contents = FileUtils.readLines(file, "UTF8");

            for (String line : contents) {
                m = p.matcher(line);
                if (m.matches()) {
                    return m.group(1);
                }
            }

            return _default;

        } catch (IOException ex) {
            return _default;
        }
    }

    /**
     * Leaves two processors free when there are more than two: 8 gives 6, 3 gives 1, and 2 or 1
     * are used as is.
     */
    private static final int NTHREDS = Runtime.getRuntime().availableProcessors() > 2 ? Runtime.getRuntime().availableProcessors() - 2 : Runtime.getRuntime().availableProcessors();
    public ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);

    public processerWindow() {
        // Use the language file only if it exists
        if (new File(fixSep(System.getProperty("user.dir") + "/aApps/langs/" + System.getProperty("user.language") + ".lng")).exists()) {
            langFile = fixSep(System.getProperty("user.dir") + "/aApps/langs/" + System.getProperty("user.language") + ".lng");
        }

        setTitle("CloudBuildr - " + readTranslation(langFile, "processingTitle", "Processing jobs"));
        setBounds(100, 100, 200, 200);
        this.scrollPane1 = new JScrollPane();
        this.jobsPanel = new JPanel();
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // No horizontal scroll bar, so job panels are fitted to the window width.
        this.scrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane1.setViewportBorder(null);
        this.scrollPane1.setBorder(null);
        this.jobsPanel.setLayout(new BoxLayout(this.jobsPanel, BoxLayout.Y_AXIS));
        this.scrollPane1.setViewportView(this.jobsPanel);
        contentPane.add(this.scrollPane1, BorderLayout.CENTER);
        // Overrides the size set by setBounds; setLocationRelativeTo(null) then centres the window
        // on screen.
        setSize(550, 300);
        setLocationRelativeTo(null);
    }

    public void addBuildJob(String aApps, String workDir, String fileName, boolean thinfont){
        buildJob bj = new buildJob();
        // The panel is shown and the listener attached before the work is queued, so events fired
        // by the worker are not missed.
        this.jobsPanel.add(bj.getPanel());
        bj.addListener(this);
        executor.execute(bj.startWork(aApps, workDir, fileName, thinfont));
    }

    public void addDecompJob(String aApps, String workDir, List<File> files, HashMap<String, ProjectInfo> projectsList){
        decompJob dj = new decompJob();
        this.jobsPanel.add(dj.getPanel());
        dj.addListener(this);
        executor.execute(dj.startWork(aApps, workDir, files, projectsList));
    }

    public void Visible(boolean vs) {
        if (!this.isVisible()) {
            if (vs) {
                this.setVisible(vs);
                // Starts the fader only on a hidden-to-shown change. It first runs after 1 ms and
                // repeats every 1 ms until it cancels itself.
                fade_timer.schedule(new JFrameFader(this), 1, 1);
            } else {
                this.setVisible(vs);
            }
        } else {
            this.setVisible(vs);
        }
    }

    /**
     * Creates the list on first use; adding a listener twice makes it get each event twice.
     */
    public void addListener(final jobListener jl) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<jobListener>(1);
        }

        this.listeners.add(jl);
    }

    /**
     * Forwards the event to each registered listener in the order they were added; does nothing if
     * none were added.
     */
    @Override
    public void jobStarted(String jobID) {
        if (this.listeners != null) {
            Iterator<jobListener> i = this.listeners.iterator();
            while (i.hasNext()) {
                i.next().jobStarted(jobID);
            }
        }
    }

    @Override
    public void jobEnded(String jobID, int jobStatus) {
        if (this.listeners != null) {
            Iterator<jobListener> i = this.listeners.iterator();
            while (i.hasNext()) {
                i.next().jobEnded(jobID, jobStatus);
            }
        }
    }
}
