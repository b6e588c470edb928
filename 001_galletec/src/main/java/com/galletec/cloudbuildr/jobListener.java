/*
 * Receives a job's ID when it starts, and its ID and status when it ends.
 */
package com.galletec.cloudbuildr;

public interface jobListener {

    public void jobStarted(String jobID);

    public void jobEnded(String jobID, int jobStatus);
}
