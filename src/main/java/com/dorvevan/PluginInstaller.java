/*
 * Coordinates the plugin installer. It holds the in-memory plugin list, shows it in the main
 * window, and reacts to the main window and to the insert and update dialogs, which call back into
 * it through PluginInstallerGUIIntf. Adding or updating a plugin gathers the chosen bin files, ext
 * libraries and licence into parallel source and in-jar path arrays. It packs them into one jar
 * under the plugin home directory through PluginITools.packJar, and on a zero result it records
 * the element, refreshes the window and persists the list. Each dialog opens after the main frame
 * is disabled and closes by hiding itself and re-enabling the frame.
 */
package com.dorvevan;

import com.dorvevan.gui.PluginInsertGUI;
import com.dorvevan.gui.PluginInstallerGUI;
import com.dorvevan.gui.PluginInstallerGUIIntf;
import com.dorvevan.gui.PluginUpdateGUI;
import com.dorvevan.util.PluginElement;
import com.dorvevan.util.PluginITools;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

public class PluginInstaller implements PluginInstallerGUIIntf {
    /**
     * The dialogs are created lazily on first use and then reused. This installer registers as
     * their listener only at creation, so it is called back once per event.
     */
    private PluginInsertGUI insertGUI = null;
    private PluginUpdateGUI updateGUI = null;
    private PluginInstallerGUI installerGUI = null;
    
    /**
     * Holds PluginElement entries, loaded in the constructor and shared by every callback. It
     * stays null if the constructor returns early or the load yields null, and addNewPlugin
     * creates it on the first successful pack.
     */
    private Vector list = null;

    /**
     * The plugin directory must be found or chosen, and the system check must pass, before the
     * list is loaded. If either fails, the constructor returns before the list reaches the window
     * and before this object registers as a listener, so window events never arrive here.
     */
    public PluginInstaller() {
        super();
        installerGUI = new PluginInstallerGUI();
        
        if(!PluginITools.allocatePJDirectory()) {
            if(!installerGUI.choosePluginDirectory()) 
                return;
        }
        
        if(!PluginITools.checkSystem())
            return;
        
        list = PluginITools.loadPluginList();
        installerGUI.loadPluginList(list);
        
        installerGUI.addListener(this);
    }

    /**
     * Searches linearly by exact, case-sensitive name and returns null when the list is missing or
     * nothing matches. The update and delete handlers then do nothing.
     */
    private PluginElement getPlugin(String id) {
        if (list == null)
            return null;

        PluginElement element = null;
        for (int i = 0; i < list.size(); i++) {
            element = (PluginElement) list.get(i);
            if (element.getName().equals(id))
                return element;
            element = null;
        }
        return null;
    }

    @Override
    public void insertNewPlugin() {
        if (insertGUI == null) {
            insertGUI = new PluginInsertGUI();
            insertGUI.addListener(this);
        }

        //先禁用PluginInstallerGUI窗体，再打开PluginInsertDialog窗体
        installerGUI.enableFrame(false);
        insertGUI.enableDialog(true);
    }

    @Override
    public void updateExistPlugin(String name) {
        // An unknown name does nothing: no dialog opens and the main frame stays enabled.
        PluginElement element = getPlugin(name);
        if (element != null) {
            if (updateGUI == null) {
                updateGUI = new PluginUpdateGUI();
                updateGUI.addListener(this);
            }
            // One dialog is reused for every update, so the chosen element must be loaded into it
            // before it is shown.
            updateGUI.setValue(element);
            
            //先禁用PluginInstallerGUI窗体，再打开PluginUdateDialog窗体
            installerGUI.enableFrame(false);
            updateGUI.enableDialog(true);
            
            element = null;
        }
    }

    @Override
    public void deleteExistPlugin(String name) {
        PluginElement element = getPlugin(name);
        if (element != null) {
            // Removal runs in this order: first the window row, then PluginITools.removeFromList,
            // then the in-memory list, which is then persisted. If either of the first two steps
            // returns false, the warning below is shown and the list is neither changed nor
            // persisted.
            if (installerGUI.removeValue(element)) {
                if (PluginITools.removeFromList(element)) {
                    list.remove(element);
                    PluginITools.updatePluginList(list);
                    return;
                }
            }
            
            JOptionPane.showMessageDialog(null, 
                                          PluginIDataBag.VAL_ERRO_LISTDL,
                                          PluginIDataBag.TIT_INFO_REMIST,
                                          JOptionPane.WARNING_MESSAGE);
            
            element = null;
        }
    }

    @Override
    public void addNewPlugin(String name,
                             String version,
                             String description,
                             Vector binFile,
                             Vector extLib,
                             String licence,
                             boolean isReboot) {
        
        // The duplicate check ignores case, unlike getPlugin. With an existing "Demo", a new name
        // "demo" is rejected with a warning and the insert dialog stays open.
        if(list!=null) {
            PluginElement element;
            for(int i =0 ; i<list.size(); i++) {
                element = (PluginElement)list.get(i);
                if(element.getName().toLowerCase().equals(name.toLowerCase())) {
                    element = null;
                    
                    JOptionPane.showMessageDialog(null, 
                                                  PluginIDataBag.VAL_ERRO_JAREXT,
                                                  PluginIDataBag.TIT_INFO_ADDIST,
                                                  JOptionPane.WARNING_MESSAGE);
                    
                    return;
                }
                    
                element = null;
            }
        }
        
        File file;

        // sourceSize counts jar entries: one per bin file, one per ext library, and one for a
        // non-empty licence path. For example, 2 bin files, 1 library and a licence give 4.
        // binSize and extSize stay -1 when their list is null or empty, so the copy loops below
        // run zero times.
        int sourceSize = 0;

        int binSize = -1;
        if (binFile != null && binFile.size() > 0) {
            binSize = binFile.size();
            sourceSize = sourceSize + binSize;
        }
        int extSize = -1;
        if (extLib != null && extLib.size() > 0) {
            extSize = extLib.size();
            sourceSize = sourceSize + extSize;
        }

        if (licence != null && licence.length() > 0) {
            sourceSize = sourceSize + 1;
        }

        // With nothing to pack, no element is built and the warning in the else branch is shown
        // instead.
        if (sourceSize > 0) {
            PluginElement element = new PluginElement();
            element.setName(name);
            element.setVersion(version);
            // Line breaks in the description become tabs before the element stores it.
            if (description != null)
                description = description.replaceAll("\n", "\t");
            element.setDescription(description);
            element.setUpdate(String.valueOf(new Date()));
            element.setReboot(isReboot);
            // The location is relative to the plugin home: a folder named after the plugin, then
            // Plugin_<version>.jar. It matches the absolute jar path built below.
            element.setLocation(name + PluginIDataBag.PROP_SPET + "Plugin_"
                                + version + ".jar");

            // source and localtion are parallel arrays that share the cursor i. Entry k is copied
            // from source[k] to the path localtion[k] inside the jar. Bin files are filled in
            // first, then ext libraries, then the licence.
            String[] source = new String[sourceSize];
            String[] localtion = new String[sourceSize];

            int i = 0;
            String tempSource, tempDestination;

            if (binFile != null) {
                for (int j = 0; j < binSize; j++) {
                    file = (File) binFile.get(j);
                    tempDestination = file.getName();
                    tempSource = file.getAbsolutePath();

                    source[i] = tempSource;
                    // Only the file name is kept inside the jar, under a bin folder. For
                    // /home/u/a.jar the entry becomes bin, separator, a.jar, and the element
                    // records just a.jar.
                    localtion[i] = "bin" + PluginIDataBag.PROP_SPET
                                   + tempDestination;
                    element.addBin(tempDestination);
                    i = i + 1;

                    tempDestination = null;
                    tempSource = null;
                    file = null;
                }
            }
            if (extLib != null) {
                for (int j = 0; j < extSize; j++) {
                    file = (File) extLib.get(j);
                    tempDestination = file.getName();
                    tempSource = file.getAbsolutePath();

                    source[i] = tempSource;
                    localtion[i] = "ext" + PluginIDataBag.PROP_SPET
                                   + tempDestination;
                    element.addLibrary(tempDestination);
                    i = i + 1;

                    tempDestination = null;
                    tempSource = null;
                    file = null;
                }
            }
            if (licence != null && licence.length() > 0) {
                tempSource = licence;
                // The licence arrives as a path string from the dialog's text field, so it is
                // wrapped in a File to get its name and absolute path.
                file = new File(tempSource);
                tempDestination = file.getName();
                tempSource = file.getAbsolutePath();

                source[i] = tempSource;
                localtion[i] = "licence" + PluginIDataBag.PROP_SPET
                               + tempDestination;
                element.setLicence(tempDestination);
                i = i + 1;

                tempDestination = null;
                tempSource = null;
                file = null;
            }

            // The plugin's folder under the home directory is created if missing, so packJar can
            // write the jar into it.
            tempDestination = PluginIDataBag.DIR_INFO_PJHOME
                              + PluginIDataBag.PROP_SPET + name;
            file = new File(tempDestination);
            if (!file.exists())
                file.mkdirs();

            tempDestination = PluginIDataBag.DIR_INFO_PJHOME
                              + PluginIDataBag.PROP_SPET + name
                              + PluginIDataBag.PROP_SPET + "Plugin_" + version
                              + ".jar";

            // A packJar result of 0 counts as success, and only then is the element listed, shown,
            // persisted and the insert dialog closed. On any other result nothing is recorded and
            // the dialog stays open with its inputs.
            if (PluginITools.packJar(source, localtion, tempDestination) == 0) {
                if (list == null)
                    list = new Vector();
                list.add(element);
                installerGUI.insertPluginList(element);
                PluginITools.updatePluginList(list);

                //先禁用PluginInsertDialog窗体，再打开PluginInstallerGUI窗体
                insertGUI.enableDialog(false);
                installerGUI.enableFrame(true);
            }
            
            tempDestination = null;
            tempSource = null;
            file = null;
        }
        else {
            JOptionPane.showMessageDialog(null,
                                          PluginIDataBag.VAL_ERRO_JARUNF,
                                          PluginIDataBag.TIT_INFO_ADDIST,
                                          JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Called by the update dialog with the element it was opened for. Every branch ends by closing
     * the update dialog and re-enabling the main frame, including the empty-source warning and a
     * failed pack.
     */
    @Override
    public void updateSelectPlugin(String version,
                                   String description,
                                   Vector binFile,
                                   Vector extLib,
                                   String licence,
                                   boolean isReboot,
                                   boolean isDescriptionChanged,
                                   PluginElement element) {
        
        // A changed description means a metadata-only update: no jar is rebuilt, and the list is
        // written only when the reboot flag or the description differs. The comparison uses the
        // raw text, before newlines become tabs.
        if(isDescriptionChanged) {
            if(isReboot!=element.getReboot()||
               !description.equals(element.getDescription())) {
                int index = list.indexOf(element);
                
                if (description != null)
                    description = description.replaceAll("\n", "\t");
                
                element.setDescription(description);
                element.setReboot(isReboot);
                element.setUpdate(String.valueOf(new Date()));
                
                list.set(index, element);
                installerGUI.updatePluginList(element);
                PluginITools.updatePluginList(list);
            }
        }
        else {
            if (version.equals(element.getVersion()))
                version = element.getVersion() + ".1";
            int index = list.indexOf(element);
            
            int sourceSize = 0;

            int binSize = -1;
            if (binFile != null && binFile.size() > 0) {
                binSize = binFile.size();
                sourceSize = sourceSize + binSize;
            }
            int extSize = -1;
            if (extLib != null && extLib.size() > 0) {
                extSize = extLib.size();
                sourceSize = sourceSize + extSize;
            }

            if (licence != null && licence.length() > 0) {
                sourceSize = sourceSize + 1;
            }
            
            if(sourceSize>0) {
                // The element is changed in place before packing, and its bin and library names
                // are cleared and refilled. If packJar fails, these changes stay on the in-memory
                // element, but the window is not refreshed and the list is not persisted. Without
                // a new licence path, the previous licence name is kept.
                element.setVersion(version);
                if (description != null)
                    description = description.replaceAll("\n", "\t");
                element.setDescription(description);
                element.setUpdate(String.valueOf(new Date()));
                element.setReboot(isReboot);
                element.setLocation(element.getName() + 
                                    PluginIDataBag.PROP_SPET + 
                                    "Plugin_" + version + ".jar");
                
                element.clearBin();
                element.clearLibrary();
                
                File file;
                
                String[] source = new String[sourceSize];
                String[] localtion = new String[sourceSize];

                int i = 0;
                String tempSource, tempDestination;

                if (binFile != null) {
                    for (int j = 0; j < binSize; j++) {
                        file = (File) binFile.get(j);
                        tempDestination = file.getName();
                        tempSource = file.getAbsolutePath();

                        source[i] = tempSource;
                        localtion[i] = "bin" + PluginIDataBag.PROP_SPET
                                       + tempDestination;
                        element.addBin(tempDestination);
                        i = i + 1;

                        tempDestination = null;
                        tempSource = null;
                        file = null;
                    }
                }
                if (extLib != null) {
                    for (int j = 0; j < extSize; j++) {
                        file = (File) extLib.get(j);
                        tempDestination = file.getName();
                        tempSource = file.getAbsolutePath();

                        source[i] = tempSource;
                        localtion[i] = "ext" + PluginIDataBag.PROP_SPET
                                       + tempDestination;
                        element.addLibrary(tempDestination);
                        i = i + 1;

                        tempDestination = null;
                        tempSource = null;
                        file = null;
                    }
                }
                if (licence != null && licence.length() > 0) {
                    tempSource = licence;
                    file = new File(tempSource);
                    tempDestination = file.getName();
                    tempSource = file.getAbsolutePath();

                    source[i] = tempSource;
                    localtion[i] = "licence" + PluginIDataBag.PROP_SPET
                                   + tempDestination;
                    element.setLicence(tempDestination);
                    i = i + 1;

                    tempDestination = null;
                    tempSource = null;
                    file = null;
                }

                tempDestination = PluginIDataBag.DIR_INFO_PJHOME
                                  + PluginIDataBag.PROP_SPET + element.getName();
                file = new File(tempDestination);
                if (!file.exists())
                    file.mkdirs();

                tempDestination = PluginIDataBag.DIR_INFO_PJHOME
                                  + PluginIDataBag.PROP_SPET + element.getName()
                                  + PluginIDataBag.PROP_SPET + "Plugin_" + version
                                  + ".jar";

                if (PluginITools.packJar(source, localtion, tempDestination) == 0) {
                    if (list == null)
                        list = new Vector();
                    list.set(index, element);
                    installerGUI.updatePluginList(element);
                    PluginITools.updatePluginList(list);
                }
                
                tempDestination = null;
                tempSource = null;
                file = null;
            }
            else {
                JOptionPane.showMessageDialog(null,
                                              PluginIDataBag.VAL_ERRO_JARUNF,
                                              PluginIDataBag.TIT_INFO_UPDIST,
                                              JOptionPane.WARNING_MESSAGE);
            }
        }
        
        //先禁用PluginUpdateDialog窗体，再打开PluginInstallerGUI窗体
        updateGUI.enableDialog(false);
        installerGUI.enableFrame(true);
    }

    /**
     * The insert dialog's cancel button has already hidden it before this call. Hiding it again
     * through enableDialog(false) is what clears the form.
     */
    @Override
    public void cancelNewPlugin() {
        //先禁用PluginInsertDialog窗体，再打开PluginInstallerGUI窗体
        insertGUI.enableDialog(false);
        installerGUI.enableFrame(true);
    }
    
    /**
     * Relies on updateGUI already existing, which holds once updateExistPlugin has opened it.
     */
    @Override
    public void cancelUpdatePlugin() {
        //先禁用PluginUpdateDialog窗体，再打开PluginInstallerGUI窗体
        updateGUI.enableDialog(false);
        installerGUI.enableFrame(true);
    }
}
