package com.galletec.kComponents.listeners;

import java.io.File;
import java.util.List;

/**
 * Told by KDragDrop whenever its list of files changes; files is the whole list.
 */
public interface FilesSelectionListener {

    public void selectionChanged(List<File> files);
}
