/*
 * Holds build settings as a mutable bean whose defaults are already filled in: switches for OTA,
 * thin font and optimization, a time zone ID, folder names, three source locators in
 * "github::owner/repo" form, and a list of selectable translation repositories. Each field has a
 * plain getter and setter with no validation, so callers may read or overwrite values in any
 * order.
 */
package com.galletec.cloudbuildr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsInfo {
    private boolean noOta = false;
    private boolean thinfont = false;
    /**
     * Optimization is the one switch on by default; noOta and thinfont start off.
     */
    private boolean optimize = true;
    private String TimeZone = "Europe/Moscow";
    private String buildFolder = "build";

    private String preCompiled = "github::sampleteam/jmfb2-precompiled-v5";
    private String Additional = "github::sampleteam/jmfb2-additional";
    private String Patches = "github::sampleteam/jmfb2-patches";

    private String ScriptFolder = "miui";

    /**
     * Display names for the translation repositories; index i here, in repos_git and in
     * repos_selected describes the same repository, so all three lists must keep the same length
     * and order.
     */
    private List<String> repos_names = new ArrayList<String>(Arrays.asList(
        "Russian translation for MIUI v5 based on Android 4.x (sampleteam)",
        "Ukrainian translation for MIUI v5 based on Android 4.x (sampleteam)",
        "Russian translation for MIUI v5 based on Android 4.x (otheruser)",
        "Russian translation for MIUI v5 based on Android 4.x (thirduser)"
    ));
    private List<String> repos_git = new ArrayList<String>(Arrays.asList(
        "github::sampleteam/miui-v5-russian-translation-for-miuiandroid",
        "github::sampleteam/miui-v5-ukrainian-translation-for-miuiandroid",
        "github::otheruser/MIUI-v5-Translation",
        "github::thirduser/miui-v5-ms"
    ));
    /**
     * The default selection turns on the first two entries, the Russian and Ukrainian
     * translations, and leaves the other two off.
     */
    private List<Boolean> repos_selected = new ArrayList<Boolean>(Arrays.asList(
        true,
        true,
        false,
        false
    ));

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
     * Returns the stored list itself rather than a copy, so edits made through it change these
     * settings directly.
     */
    public List<String> getRepos_names() {
        return repos_names;
    }

    /**
     * Replaces the list without checking its length against repos_git and repos_selected, so
     * callers must keep the three lists aligned themselves.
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
