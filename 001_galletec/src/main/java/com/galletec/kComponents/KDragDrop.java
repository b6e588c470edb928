/*
 * Both ways in, the transfer handler for drops and the right-click chooser, end in addFiles, which
 * filters, skips files already listed, then rebuilds the rows and notifies listeners, in that
 * order. A row's remove button takes the same two steps after taking its file out. selectedFiles
 * is the one piece of state: the rows are rebuilt from it, paintComponent checks whether it is
 * empty, and listeners get that same list rather than a copy. setFileFilter must be called before
 * any file is dropped or chosen, since addFiles and the chooser's filter both call fileFilter.
 */
package com.galletec.kComponents;

import com.galletec.kComponents.listeners.FilesSelectionListener;
import com.galletec.kComponents.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Drop zone for files: files dropped on it, or picked in a file chooser after a right-click, are
 * listed as rows with a remove button. Only files that the filter accepts and that are not listed
 * yet are added. Every change is told to the listeners.
 */
public class KDragDrop extends JPanel {

    /**
     * Public, and also returned as is by getSelectedFiles, so outside code reads and can change
     * this same list; after changing it directly, updateFilesList brings the rows back in line.
     */
    public List<File> selectedFiles = new ArrayList<File>();
    private String dropText = "";
    private String dropText_description = "";
    /**
     * Has no default and stays null until setFileFilter is called.
     */
    private FileFilter fileFilter;
    /**
     * Listeners are told in the order they were added; one added twice is told twice.
     */
    private List<FilesSelectionListener> listeners = new ArrayList<FilesSelectionListener>();

    public KDragDrop() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);
        // canImport accepts any drag that offers a file list; the filter runs later in addFiles,
        // so a drop holding only refused files still counts as a successful import.
        setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                try {
                    // The file-list flavor delivers a java.util.List of File, hence the cast; true
                    // is returned even when addFiles kept nothing.
                    addFiles((List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
                    return true;
                } catch (UnsupportedFlavorException | IOException e) {
                    // Returning false reports the drop as failed, and the list stays as it was.
                    return false;
                }
            }
        });
        // Only a right-button release opens the chooser; other clicks on the panel do nothing.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    chooseFiles();
                }
            }
        });
    }

    public void setDropText(String dropText) {
        this.dropText = dropText;
        // The texts are drawn only in paintComponent, so a repaint is needed to show the new one.
        repaint();
    }

    public void setDropText_description(String dropText_description) {
        this.dropText_description = dropText_description;
        repaint();
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void addFileSelectionListener(FilesSelectionListener listener) {
        listeners.add(listener);
    }

    public List<File> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * The chooser also shows folders, so that the user can move through them.
     */
    private void chooseFiles() {
        // A new chooser on each call, so it does not remember the folder of the previous pick.
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileFilter() {
            public boolean accept(File file) {
                // Folders pass here only so they can be browsed; addFiles applies fileFilter
                // again, so a selected folder that fileFilter refuses is not added.
                return file.isDirectory() || fileFilter.accept(file);
            }

            public String getDescription() {
                return fileFilter.getDescription();
            }
        });
        // Cancelling or closing the chooser adds nothing.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            addFiles(Arrays.asList(chooser.getSelectedFiles()));
        }
    }

    private void addFiles(List<File> files) {
        // Stays false when every file is refused or already listed, so such a drop fires neither a
        // rebuild nor an event; for example, dropping notes.txt and an already listed rom.zip
        // under a zip-only filter changes nothing.
        boolean added = false;
        for (File file : files) {
            // A file given twice in one drop is added once, since the first copy is already in
            // selectedFiles when the second is checked.
            if (fileFilter.accept(file) && !FileUtils.containtsFile(selectedFiles, file)) {
                selectedFiles.add(file);
                added = true;
            }
        }
        if (added) {
            // Rows are rebuilt before listeners run, so a listener already sees the new rows.
            updateFilesList();
            updateSelectionChanged(selectedFiles);
        }
    }

    /**
     * Rebuilds the rows from selectedFiles.
     */
    public void updateFilesList() {
        // Every child is removed and all rows are built again from selectedFiles on each call.
        removeAll();
        for (final File file : selectedFiles) {
            KFileItemPanel row = new KFileItemPanel();
            row.setOpaque(false);
            row.setLayout(new BorderLayout());
            row.setMargin(2, 2, 0, 2);
            JLabel name = new JLabel(file.getName());
            name.setBorder(new EmptyBorder(0, 8, 3, 0));
            JButton remove = new JButton("X");
            remove.setUI(new KButtonUI());
            remove.setBorder(new EmptyBorder(4, 8, 7, 8));
            remove.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // List.remove takes out the first entry equal to this file, then the same
                    // rebuild and notify steps as addFiles follow.
                    selectedFiles.remove(file);
                    updateFilesList();
                    updateSelectionChanged(selectedFiles);
                }
            });
            row.add(name, BorderLayout.CENTER);
            row.add(remove, BorderLayout.EAST);
            // Capping the height at the preferred height stops BoxLayout from stretching rows to
            // fill the panel, while the unbounded width lets each row span it.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            add(row);
        }
        // revalidate lays out the new children; repaint also brings back the drop texts once the
        // last row is gone.
        revalidate();
        repaint();
    }

    /**
     * Public, so other code can send the event too; listeners receive the list passed in, which
     * the panel's own calls give as the live selectedFiles.
     */
    public void updateSelectionChanged(List<File> files) {
        for (FilesSelectionListener listener : listeners) {
            listener.selectionChanged(files);
        }
    }

    /**
     * The drop texts are shown, centred, only while no file is listed.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (selectedFiles.isEmpty()) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.GRAY);
            // Each text is centred by (width - text width) / 2; with a 300 pixel panel and a 120
            // pixel text, x is 90. With a height of 200 and a font height of 16, the baselines are
            // at 98 and 116.
            g.drawString(dropText, (getWidth() - fm.stringWidth(dropText)) / 2, getHeight() / 2 - 2);
            g.drawString(dropText_description, (getWidth() - fm.stringWidth(dropText_description)) / 2, getHeight() / 2 + fm.getHeight());
        }
    }
}
