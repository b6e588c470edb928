/*
 * Saves a SettingsInfo as pretty-printed JSON to a named file and reads one back with Gson.
 */
package com.galletec.cloudbuildr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class SettingsManager {
    /**
     * Any write failure is ignored by the private save, so a settings file may be left deleted or
     * unchanged.
     */
    public void save(SettingsInfo setts, String fileName) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(setts);
        save(new File(fileName),json);
    }
    /**
     * Throws FileNotFoundException when the file cannot be opened. The reader uses the platform's
     * default charset.
     */
    public SettingsInfo load(String fileName)  throws FileNotFoundException {
        Gson gson = new Gson();
        File settingsFile = new File(fileName);
        InputStream is = new FileInputStream(settingsFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        SettingsInfo setts = gson.fromJson(br, SettingsInfo.class);
        // closeQuietly closes the reader and hides any exception the close throws.
        IOUtils.closeQuietly(br);
        return setts;
    }
    /**
     * Deletes the file and then writes the text in full. An IOException is caught and dropped.
     */
    private void save(File file, String textToSave) {
        file.delete();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write(textToSave);
        } catch (IOException ignored) { }
    }
}
