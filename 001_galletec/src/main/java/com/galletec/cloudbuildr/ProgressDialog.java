/*
 * Removes a project while showing a small progress window, and the constructor does all of the
 * work. It shows the dialog, drops the project's entry from the map, writes the map back to the
 * config file as pretty-printed JSON, and then starts an OS command that deletes the project
 * folder. Nothing is changed unless the folder at pth exists. The dialog hides itself before the
 * constructor returns.
 */
package com.galletec.cloudbuildr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galletec.cloudbuildr.utils.BaseUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

    JLabel statusLabel;
    JProgressBar progressBar;

    /**
     * Runs a recursive, forced delete through the platform shell. exec only starts the process and
     * nothing waits on it, so the method returns as soon as the command is launched.
     */
    public static void deleteFolder(File folder) throws IOException{
            // 2 is the Windows platform code; RMDIR is built into cmd, not a program of its own
            if (BaseUtils.getPlatform()  == 2)
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "RMDIR", "/S", "/Q", folder.getAbsolutePath()});
            else
                Runtime.getRuntime().exec(new String[]{"rm", "-r", "-f", folder.getAbsolutePath()});
    }

    /**
     * Replaces the file's contents with textToSave. Any IOException is caught and ignored, so the
     * caller gets no signal if the write did not happen.
     */
    public static void Save(File file, String textToSave) {
        // The old file is deleted first, and FileWriter then creates a new one, so the text is
        // never appended.
        file.delete();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write(textToSave);
        } catch (IOException ignored) { }
    }

    public ProgressDialog(Frame owner, String text,String pth,File file,String config,HashMap<String, ProjectInfo> projectsList)
            throws HeadlessException, IOException {
        super(owner, "Progress", false);
        statusLabel = new JLabel();
        progressBar = new JProgressBar(0, 100);
        // The removal reports no amount of progress, so the bar only animates.
        progressBar.setIndeterminate(true);

        statusLabel.setText(text);
        JPanel contents = (JPanel)getContentPane();
        contents.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contents.add(statusLabel, BorderLayout.NORTH);
        contents.add(progressBar);

        // Closing the window does nothing, so the user cannot dismiss it while the removal runs.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        pack();
        setLocationRelativeTo(null);

        // Not modal, so setVisible(true) returns and the removal below runs while it is shown.
        setVisible(true);
        // The map key is the file name without its last extension: "demo.json" gives "demo",
        // "a.tar.gz" gives "a.tar", and a name with no dot is used as it is.
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');
        if (i != -1) fileName = fileName.substring(0, i);
        File projFolder = new File(pth);
        if (projFolder.exists()) {
            projectsList.remove(fileName);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // TypeToken keeps the generic map type, so Gson writes each value with ProjectInfo's
            // fields.
            java.lang.reflect.Type type = new TypeToken<HashMap<String, ProjectInfo>>(){}.getType();
            String json = gson.toJson(projectsList,type);
            // The config is saved before the folder delete starts, so the stored list no longer
            // has the entry even if the delete fails.
            Save(new File(config),json);
            deleteFolder(projFolder);
        }
        setVisible(false);
    }
}
