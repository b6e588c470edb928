/*
 * Holds the build settings and their defaults, and is the object that SettingsManager turns into
 * JSON and reads back. Gson names the JSON keys after the fields, so renaming a field such as
 * TimeZone or Patches changes the key in saved files. Old files would then lose that value. Gson
 * builds the object through its implicit no-arg constructor, so the field initializers run first.
 * Any key missing from a file keeps the default shown here. A list that is present in the file
 * replaces the whole default list.
 */
package com.galletec.cloudbuildr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsInfo {
    /**
     * Each of these defaults applies only when a loaded file does not set the key.
     */
    private boolean noOta = false;
    private boolean thinfont = false;
    private boolean optimize = true;
    private String TimeZone = "Europe/Moscow";
    private String buildFolder = "build";
    private String preCompiled = "github::sampledev/jmfb2-precompiled-v5";
    private String Additional = "github::sampledev/jmfb-additional";
    private String Patches = "github::sampledev/jmfb-patches";
    private String ScriptFolder = "miui";

    /**
     * The three repo lists are parallel: the entries at the same index in repos_names, repos_git
     * and repos_selected describe one repository. They must stay the same length and in the same
     * order.
     */
    private List<String> repos_names = new ArrayList<>(Arrays.asList("Russian translation for MIUI v5 based on Android 4.x (sampledev)",
            "Ukrainian translation for MIUI v5 based on Android 4.x (sampledev)",
            "Russian translation for MIUI v5 based on Android 4.x (translator-a)",
            "Russian translation for MIUI v5 based on Android 4.x (translator-b)",
            "Russian translation for MIUI v5 based on Android 4.x (community-c)"));
    private List<String> repos_git = new ArrayList<>(Arrays.asList("github::sampledev/miui-v5-russian-translation-for-miuiandroid",
            "github::sampledev/miui-v5-ukrainian-translation-for-miuiandroid",
            "github::translator-a/MIUI-v5-Translation",
            "github::translator-b/miui-v5-ms",
            "github::community-c/MIUI.SUv5-translation-Russian"));
    /**
     * By default only the first two repositories are selected.
     */
    private List<Boolean> repos_selected = new ArrayList<>(Arrays.asList(true,
            true,
            false,
            false,
            false));

    public String getScriptFolder() {
        return ScriptFolder;
    }

    public void setScriptFolder(String scriptFolder) {
        ScriptFolder = scriptFolder;
    }

    public boolean isNoOta() {
        return noOta;
    }

    public void setNoOta(boolean noOta) {
        this.noOta = noOta;
    }

    public boolean isThinfont() {
        return thinfont;
    }

    public void setThinfont(boolean thinfont) {
        this.thinfont = thinfont;
    }

    public String getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(String timeZone) {
        TimeZone = timeZone;
    }

    public String getBuildFolder() {
        return buildFolder;
    }

    public void setBuildFolder(String buildFolder) {
        this.buildFolder = buildFolder;
    }

    public String getPreCompiled() {
        return preCompiled;
    }

    public void setPreCompiled(String preCompiled) {
        this.preCompiled = preCompiled;
    }

    public String getAdditional() {
        return Additional;
    }

    public void setAdditional(String additional) {
        Additional = additional;
    }

    public String getPatches() {
        return Patches;
    }

    public void setPatches(String patches) {
        Patches = patches;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it change these
     * settings.
     */
    public List<String> getRepos_names() {
        return repos_names;
    }

    /**
     * This replaces only the name list. The git and selection lists are not resized to match it,
     * so the caller must keep all three aligned.
     */
    public void setRepos_names(List<String> repos_names) {
        this.repos_names = repos_names;
    }

    public List<String> getRepos_git() {
        return repos_git;
    }

    public void setRepos_git(List<String> repos_git) {
        this.repos_git = repos_git;
    }

    public List<Boolean> getRepos_selected() {
        return repos_selected;
    }

    public void setRepos_selected(List<Boolean> repos_selected) {
        this.repos_selected = repos_selected;
    }

    public boolean isOptimize() {
        return optimize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }
}
