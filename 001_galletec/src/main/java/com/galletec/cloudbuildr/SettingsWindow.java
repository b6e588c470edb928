/*
 * Builds and runs a settings form for a build tool: each widget is filled first from defaults
 * given by kdg_Builder and then from settings.config under the work directory, and Save copies
 * widget state back to that file. Label texts come from readTranslation, which reads key=value
 * lines from a per-language file and falls back to built-in English when the file or key is
 * missing. Time zones are read into hash_timeZones as ID to display-name pairs, so display names
 * are shown and IDs are stored. The settingsInfo object is shared by loading, Save, Cancel and
 * window closing. All three exits refuse to leave while its repository flags hold no true value.
 */
package com.galletec.cloudbuildr;

import com.galletec.kComponents.KButtonUI;
import com.galletec.kComponents.kCheckBoxList.CheckBoxList;
import com.galletec.kComponents.kCheckBoxList.CheckBoxListCellData;
import com.galletec.kComponents.kCheckBoxList.CheckBoxListModel;
import com.galletec.kdgBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;

public class SettingsWindow extends JFrame {
        /**
         * Built against the process's working directory rather than workDir; it supplies the
         * script-folder choices and the starting values for the read-only repository fields and
         * the translation list.
         */
        private final kdgBuilder kdg_Builder = new kdgBuilder(null, System.getProperty("user.dir"), null, null, 0);
        private final SettingsManager settingsManager = new SettingsManager();
        /**
         * Holds the loaded settings, or a fresh SettingsInfo when the config file is absent. Save
         * writes into it before it validates, and Cancel and window closing read its repository
         * flags.
         */
        private SettingsInfo settingsInfo;
        private JPanel dialogPane;
        private JPanel contentPanel;
        private JCheckBox cbNoOTA;
        private JCheckBox cbThinFont;
        private JCheckBox cbOptimize;
        private JLabel lbTimeZone;
        private JComboBox cbbTimeZone;
        private JLabel lbScriptFolder;
        private JComboBox cbbScriptFolder;
        private JLabel lbBuildFolder;
        private JTextField tfBuildFolder;
        private JButton btnBuildFolderBrowse;
        private JLabel lbPrecompiled;
        private JTextField tfPrecompiled;
        private JLabel lbAdditional;
        private JTextField tfAdditional;
        private JLabel lbPatches;
        private JTextField tfPatches;
        private JLabel lbTranslationRepos;
        private JScrollPane spTranslationRepos;
        private CheckBoxList lstTranslationRepos;
        private JPanel buttonBar;
        private JButton okButton;
        private JButton cancelButton;

        /**
         * Backing model of the translation list; its rows are paired by index with the repository
         * names the rows were built from.
         */
        private CheckBoxListModel mdlTranslationRepos;
        
        /**
         * Scans the file line by line and returns group 1 of the first line that matches id
         * followed by '=' in full, so "txt_setts=Settings" gives "Settings" while "txt_settsX=..."
         * is skipped. An unreadable file or no matching line gives _default.
         */
        private static String readTranslation(String filename, String id, String _default){
            // id is placed into the regex unescaped, so regex metacharacters in a key would change
            // what it matches.
            String sPattern = id + "=(.*)";
            Pattern p = Pattern.compile(sPattern);
            File file = new File(filename);
                     try{
                List<String> contents = FileUtils.readLines(file, "UTF8");
                for(String line : contents){
                    Matcher m = p.matcher(line);
                        if(m.matches()){
                           return m.group(1);
                        }
                }
            } catch(IOException e){
                // Covers both a missing and an unreadable language file, so the UI still gets its
                // default texts.
                return _default;
            }
           return _default;  
        }
        /**
         * Static, so it is shared by every instance. The constructor replaces it only when the
         * language file exists, and once set it keeps that path.
         */
        private static String langFile = "null";
        /**
         * Maps time-zone ID to display name. A later entry with the same ID replaces an earlier
         * one. The combo box shows its values in HashMap iteration order, not file order.
         */
        private HashMap<String, String> hash_timeZones = new HashMap<String, String>();
         /**
          * Rewrites both slash kinds to the platform separator, so paths written with '/' work on
          * Windows. For example "C:\app/aApps/langs/en.lng" becomes "C:\app\aApps\langs\en.lng".
          * Null passes through as null.
          */
         private static String fixSep(String filename) {
        if (filename == null) {
            return null;
        }
        switch (File.separatorChar) {
            case '/':
                return filename.replace('\\', File.separatorChar);
            case '\\':
                return filename.replace('/', File.separatorChar);
            // Covers platforms whose separator is neither slash nor backslash: both kinds are
            // mapped to it.
            default:
                filename = filename.replace('/', File.separatorChar);
                filename = filename.replace('\\', File.separatorChar);
                return filename;
        }
    }
        /**
         * Linear reverse lookup that returns the first key whose value equals the argument, or
         * null when none does. If two IDs share a display name, which ID comes back depends on map
         * iteration order. A null value would throw, because equals is called on it, so callers
         * check for null first.
         */
        public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
        /**
         * The order of steps matters. Widgets are created first so that listeners and layout can
         * refer to them. The time-zone map is filled before settings load because loading turns a
         * stored ID into a display name through it. Loaded values then overwrite the defaults.
         */
        public SettingsWindow(String workDir) {
            
            dialogPane = new JPanel();
            contentPanel = new JPanel();
            cbNoOTA = new JCheckBox();
            cbThinFont = new JCheckBox();
            cbOptimize = new JCheckBox();
            lbTimeZone = new JLabel();
            cbbTimeZone = new JComboBox();
            lbScriptFolder = new JLabel();
            cbbScriptFolder = new JComboBox();
            lbBuildFolder = new JLabel();
            tfBuildFolder = new JTextField();
            btnBuildFolderBrowse = new JButton();
            lbPrecompiled = new JLabel();
            tfPrecompiled = new JTextField();
            lbAdditional = new JLabel();
            tfAdditional = new JTextField();
            lbPatches = new JLabel();
            tfPatches = new JTextField();
            lbTranslationRepos = new JLabel();
            spTranslationRepos = new JScrollPane();
            mdlTranslationRepos = new CheckBoxListModel();
            lstTranslationRepos = new CheckBoxList(mdlTranslationRepos);
            buttonBar = new JPanel();
            okButton = new JButton();
            cancelButton = new JButton();

        // Picks "<user.dir>/aApps/langs/<user.language>.lng", for example en.lng, only when that
        // file exists. Otherwise readTranslation gets a path it cannot read and uses its defaults.
        if((new File(fixSep(System.getProperty("user.dir") + "/aApps/langs/"+System.getProperty("user.language")+".lng")).exists())){
        langFile = fixSep(System.getProperty("user.dir") + "/aApps/langs/"+System.getProperty("user.language")+".lng");
        }
            setTitle("CloudBuildr - "+readTranslation(langFile, "txt_setts", "Settings"));
            setMinimumSize(new Dimension(485, 485));
            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout());

            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            contentPanel.setBorder(new MatteBorder(2, 5, 2, 2, new Color(255, 102, 0)));

            cbNoOTA.setText(readTranslation(langFile, "txt_noupdate", "No OTA updates from updates.example (Original OTA)"));
            cbThinFont.setText(readTranslation(langFile, "txt_thinfont", "Enable thin font"));
            cbOptimize.setText(readTranslation(langFile, "txt_optimize", "Enable firmware optimization (please, re-create project)"));
            // Lets ticking happen freely but asks for confirmation when the box is cleared.
            cbOptimize.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
                    boolean selected = abstractButton.getModel().isSelected();
                    if(!selected){
                           int dialogResult = JOptionPane.showConfirmDialog (SettingsWindow.this, readTranslation(langFile, "optimizeWarning", "By disabling optimization, you refuse Acme Team official support"), readTranslation(langFile, "warning", "Warning"),JOptionPane.YES_NO_OPTION);
                            // Only a YES answer keeps the box cleared. NO, or closing the dialog,
                            // which returns CLOSED_OPTION, ticks it again.
                            cbOptimize.setSelected(!(dialogResult == JOptionPane.YES_OPTION));
                    }
                }
                });
            lbTimeZone.setText(readTranslation(langFile, "txt_timezone", "TimeZone")+":");
                try {
                    String timezoneFile = fixSep(System.getProperty("user.dir")+"/aApps/timezones/timezones.xml");
                    // Prefers a language-specific list such as timezones_de.xml and otherwise
                    // keeps the generic timezones.xml.
                    if((new File(fixSep(System.getProperty("user.dir") + "/aApps/timezones/timezones_"+System.getProperty("user.language")+".xml")).exists())){
                        timezoneFile = fixSep(System.getProperty("user.dir") + "/aApps/timezones/timezones_"+System.getProperty("user.language")+".xml");
                        }
                    String timezons = FileUtils.readFileToString(new File(timezoneFile), Charset.forName("UTF-8"));
                    // The lazy [\w\W]*? groups match any characters, newlines included, and stop
                    // at the first closing quote or closing tag. So each <timezone
                    // id="X">Name</timezone> entry yields one (X, Name) pair.
                    Pattern timezonePattern = Pattern.compile("<timezone id=\"([\\w\\W]*?)\">([\\w\\W]*?)</timezone>", Pattern.MULTILINE);
                    Matcher matcherTimezons = timezonePattern.matcher(timezons);
                    while (matcherTimezons.find()) {
                      hash_timeZones.put(matcherTimezons.group(1), matcherTimezons.group(2));
                    }
                      cbbTimeZone.setModel(new DefaultComboBoxModel<String>(hash_timeZones.values().toArray(new String[]{})));
                        // Preselects the Europe/Moscow display name. When that ID is not in the
                        // file, get returns null and nothing is selected, and the loaded setting
                        // may still choose a zone later.
                        cbbTimeZone.setSelectedItem(hash_timeZones.get("Europe/Moscow"));
                } catch (IOException e) {
                     // The only item is the raw ID, which the map also names, so Save finds it.
                     hash_timeZones.put("Europe/Moscow", "Europe/Moscow");
                     cbbTimeZone.setModel(new DefaultComboBoxModel<String>(new String[]{"Europe/Moscow"}));
                }
            lbScriptFolder.setText(readTranslation(langFile, "txt_scriptfolder", "Script Folder")+":");
            // Script-folder choices come from kdg_Builder, with its current patch folder
            // preselected until the saved setting replaces it.
            cbbScriptFolder.setModel(new DefaultComboBoxModel(kdg_Builder.getPatchFolders()));
                cbbScriptFolder.setSelectedItem(kdg_Builder.getPatch_folder());
            lbBuildFolder.setText(readTranslation(langFile, "txt_copyTo", "Copy builded files to")+":");
            // Default relative build folder, kept only when no settings file is loaded.
            tfBuildFolder.setText("build");
            btnBuildFolderBrowse.setText("");
            ImageIcon bfbrowse_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/folder_search.png"));
            btnBuildFolderBrowse.setIcon(bfbrowse_image);
            btnBuildFolderBrowse.setUI(new KButtonUI());
            // Opens a directory-only chooser and writes the chosen absolute path into the text
            // field. Cancelling the chooser leaves the field unchanged.
            btnBuildFolderBrowse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setApproveButtonText(readTranslation(langFile, "txt_choosedir", "Choose directory"));
                // Hides plain files in the listing, in line with DIRECTORIES_ONLY.
                fc.setFileFilter(new FileFilter() {
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                    public String getDescription() {
                        return "Any folders";
                    }
                });
                int returnVal = fc.showOpenDialog(SettingsWindow.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    tfBuildFolder.setText(file.getAbsolutePath());
                }
            }
            });
            lbPrecompiled.setText(readTranslation(langFile, "txt_precomp", "Precompiled")+":");
            // The three repository fields are disabled, so users cannot edit them, but Save still
            // writes their text back.
            tfPrecompiled.setEnabled(false);
            tfPrecompiled.setText(kdg_Builder.getRepos_precomp());
            lbAdditional.setText(readTranslation(langFile, "txt_additional", "Additional")+":");
            tfAdditional.setEnabled(false);
            tfAdditional.setText(kdg_Builder.getRepo_Overlay());
            lbPatches.setText(readTranslation(langFile, "txt_patches", "Patches")+":");
            tfPatches.setEnabled(false);
            tfPatches.setText(kdg_Builder.getRepo_Patches());
            lbTranslationRepos.setText(readTranslation(langFile, "txt_repos", "Translation repositories")+":");
            // Pairs names and flags by index with get(i) on both lists, so the flags list must be
            // at least as long as the names list.
            for(int i = 0; i<kdg_Builder.getRepos_names().size(); i++) {
            mdlTranslationRepos.addElement(new CheckBoxListCellData(kdg_Builder.getRepos_selected().get(i), kdg_Builder.getRepos_names().get(i)));
            }
            spTranslationRepos.setViewportView(lstTranslationRepos);
             // Horizontal layout: the check boxes stack at full width, each label sits beside its
             // field, and the three repository labels are right-aligned in one column beside a
             // shared field column. The repository list is indented by 12 pixels and stretches to
             // the remaining width.
             GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
            contentPanel.setLayout(contentPanelLayout);
            contentPanelLayout.setHorizontalGroup(
                contentPanelLayout.createParallelGroup()
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addGroup(contentPanelLayout.createParallelGroup()
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(contentPanelLayout.createParallelGroup()
                                .addComponent(cbThinFont, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                                .addComponent(cbNoOTA, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                                .addComponent(cbOptimize, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(lbTimeZone)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(cbbTimeZone, 0, 298, Short.MAX_VALUE))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(lbScriptFolder)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(cbbScriptFolder, 0, 298, Short.MAX_VALUE))
                                .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                    .addComponent(lbBuildFolder)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(tfBuildFolder, GroupLayout.DEFAULT_SIZE, 183, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(btnBuildFolderBrowse, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(lbAdditional)
                                        .addComponent(lbPrecompiled)
                                        .addComponent(lbPatches))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(contentPanelLayout.createParallelGroup()
                                        .addComponent(tfAdditional, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)
                                        .addComponent(tfPrecompiled, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)
                                        .addComponent(tfPatches, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)))
                                .addComponent(lbTranslationRepos)))
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addGap(12, 12, 12)
                            .addComponent(spTranslationRepos, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)))
                    .addContainerGap())
            );
            // Vertical layout: one row per setting, with labels and fields aligned on their
            // baselines. The repository list takes the spare height, from a preferred 129 pixels
            // upward.
            contentPanelLayout.setVerticalGroup(
                contentPanelLayout.createParallelGroup()
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(cbNoOTA)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cbThinFont)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cbOptimize)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbTimeZone)
                        .addComponent(cbbTimeZone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbScriptFolder)
                        .addComponent(cbbScriptFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbBuildFolder)
                        .addComponent(tfBuildFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnBuildFolderBrowse))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbPrecompiled)
                        .addComponent(tfPrecompiled, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbAdditional)
                        .addComponent(tfAdditional, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lbPatches)
                        .addComponent(tfPatches, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lbTranslationRepos)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(spTranslationRepos, GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
                    .addContainerGap())
            );
            dialogPane.add(contentPanel, BorderLayout.CENTER);
            // Overwrites the widgets with saved values. A missing config file leaves every
            // kdg_Builder default in place and starts with an empty SettingsInfo.
            try {
               settingsInfo = settingsManager.load(fixSep(workDir + "/aApps/configs/settings.config"));
               cbNoOTA.setSelected(settingsInfo.isNoOta());
               cbThinFont.setSelected(settingsInfo.isThinfont());
               cbOptimize.setSelected(settingsInfo.isOptimize());
               // The stored value is an ID; the combo box holds display names. An ID missing from
               // the map leaves no selection, and Save then keeps the stored ID.
               cbbTimeZone.setSelectedItem(hash_timeZones.get(settingsInfo.getTimeZone()));
               // A stored folder that is not among the combo items would not be selected, so the
               // previous selection stays.
               cbbScriptFolder.setSelectedItem(settingsInfo.getScriptFolder());
               tfBuildFolder.setText(settingsInfo.getBuildFolder());
               tfPrecompiled.setText(settingsInfo.getPreCompiled());
               tfAdditional.setText(settingsInfo.getAdditional());
               tfPatches.setText(settingsInfo.getPatches());
               
               // Clears the kdg_Builder rows so the list shows only the saved repositories.
               mdlTranslationRepos.setData(new ArrayList<CheckBoxListCellData>());
                for(int i = 0; i<settingsInfo.getRepos_names().size(); i++) {
                    try{
                
                    // When the saved flags list is shorter than the names list, the remaining rows
                    // start unticked. For example, 3 names with 2 flags gives a third row set to
                    // false.
                    mdlTranslationRepos.addElement(new CheckBoxListCellData(settingsInfo.getRepos_selected().get(i), settingsInfo.getRepos_names().get(i)));
                    }catch(IndexOutOfBoundsException ex){
                         mdlTranslationRepos.addElement(new CheckBoxListCellData(false, settingsInfo.getRepos_names().get(i))); 
                    }
                }
               
            } catch (FileNotFoundException ignore) {
                // Only FileNotFoundException is caught here. Any other failure from load leaves
                // this constructor.
                settingsInfo = new SettingsInfo();
            }
            buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
            // Column 0 has weight 1.0 and width 0, so it takes all extra width and pushes Save
            // (column 1, 85 px) and Cancel (column 2, 80 px) to the right edge.
            buttonBar.setLayout(new GridBagLayout());
            ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
            ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};
            okButton.setText(readTranslation(langFile, "btnSave","Save"));
            ImageIcon obButton_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/save_as.png"));
            okButton.setIcon(obButton_image);
            okButton.setUI(new KButtonUI());
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Every field is copied into settingsInfo before validation, so a refused Save
                    // still changes the in-memory settings without writing them to disk.
                    settingsInfo.setNoOta(cbNoOTA.isSelected());
                    settingsInfo.setThinfont(cbThinFont.isSelected());
                    settingsInfo.setOptimize(cbOptimize.isSelected());
                    // Maps the shown display name back to its ID. The name always comes from the
                    // map's values, so a matching ID exists unless the list is empty.
                    if (cbbTimeZone.getSelectedItem() != null)
                        settingsInfo.setTimeZone(getKeyByValue(hash_timeZones, cbbTimeZone.getSelectedItem().toString()));
                    settingsInfo.setScriptFolder(cbbScriptFolder.getSelectedItem().toString());
                    settingsInfo.setBuildFolder(tfBuildFolder.getText());
                    settingsInfo.setPreCompiled(tfPrecompiled.getText());
                    settingsInfo.setAdditional(tfAdditional.getText());
                    settingsInfo.setPatches(tfPatches.getText());
                    // Collects one flag per list row in model order. The names themselves are not
                    // written, so the flags line up by index with the names that were loaded.
                    List<Boolean> selected = new ArrayList<Boolean>();
                    for(CheckBoxListCellData item : mdlTranslationRepos.getData()){
                        selected.add(item.isSelected());
                    }
                    settingsInfo.setRepos_selected(selected);
                    // Because the flags were already stored, a refused Save also makes Cancel and
                    // window closing refuse until a Save with at least one ticked repository
                    // succeeds.
                    if(!settingsInfo.getRepos_selected().contains(true)){
                    JOptionPane.showMessageDialog(SettingsWindow.this, readTranslation(langFile, "selectRepos", "Please, select at least one translation repository"));
                    return;
                    }
                    // Saves to the same workDir path the constructor loaded from.
                    settingsManager.save(settingsInfo, fixSep(workDir + "/aApps/configs/settings.config"));
                    // Hides the window instead of disposing it, so it keeps its widgets and
                    // settingsInfo.
                    setVisible(false);
                }
            });
            buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
            cancelButton.setText(readTranslation(langFile, "btnCancel","Cancel"));
            ImageIcon cancelButton_image = new ImageIcon(getClass().getResource("/com/galletec/cloudbuildr/resources/cancel.png"));
            cancelButton.setIcon(cancelButton_image);
            cancelButton.setUI(new KButtonUI());
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Checks the stored flags, not the current check boxes. Unticked boxes that
                    // were never saved do not block Cancel, but a refused Save does.
                    if(!settingsInfo.getRepos_selected().contains(true)){
                    JOptionPane.showMessageDialog(SettingsWindow.this, readTranslation(langFile, "selectRepos", "Please, select at least one translation repository"));
                    return;
                    }
                    // Hides the window without saving. Any edits made to the widgets stay in them.
                    setVisible(false);
                }
            });
            buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
            contentPane.add(dialogPane, BorderLayout.CENTER);
            // Matches the minimum size set earlier, so the window opens at its smallest allowed
            // size, centred on screen.
            setSize(485, 485);
            setLocationRelativeTo(null);
            // The default close action is turned off so that closing is decided only by the
            // listener below, which can refuse.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                  // Applies the same stored-flag check as Cancel, so closing is blocked whenever
                  // settingsInfo holds no ticked repository.
                  if(!settingsInfo.getRepos_selected().contains(true)){
                    JOptionPane.showMessageDialog(SettingsWindow.this, readTranslation(langFile, "selectRepos", "Please, select at least one translation repository"));
                    return;
                    }
                    // Unlike Save and Cancel, which only hide the window, closing disposes it.
                    exit(SettingsWindow.this);
                }
            } );
        }
        /**
         * Disposes the given frame, releasing its native window resources.
         */
        private static void exit(JFrame j) {
            j.dispose();              
        }
    }
