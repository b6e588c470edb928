/*
 * Stores a project's name and file name with the workDir text swapped for the marker
 * "$work_folder$", and swaps it back on each read. With workDir "/w", "/w/p1" is stored as
 * "$work_folder$/p1".
 */
package com.galletec.cloudbuildr;

class ProjectInfo {
    private String project_name;
    private String file_name;
    private String workDir;
    public ProjectInfo(String workDir,String project_name, String file_name) {
        // workDir has to be set before the setters run, because String.replace throws a
        // NullPointerException when its target is null.
        this.workDir = workDir;
        setProject_name(project_name);
        setFile_name(file_name);
    }
    String getProject_name() {
        return project_name.replace("$work_folder$",workDir);
    }
    void setProject_name(String project_name) {
        this.project_name = project_name.replace(workDir,"$work_folder$");
    }
    String getFile_name() {
        return file_name.replace("$work_folder$",workDir);
    }
    void setFile_name(String file_name) {
        this.file_name = file_name.replace(workDir,"$work_folder$");
    }
}
