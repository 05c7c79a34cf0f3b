/*
 * Builds the form for entering a new plugin as a fixed-layout panel inside its own dialog. The
 * form takes a name, version, description, bin files, ext libraries, a licence file and a reboot
 * flag. The add and remove buttons edit two combo-box models that hold the chosen File objects,
 * and the file chooser fills the licence field with an absolute path. The add button checks that
 * name and version are non-empty and passes the collected values to every registered
 * PluginInstallerGUIIntf. The dialog stays open until a listener hides it through
 * enableDialog(false), which also clears the form.
 */
package com.dorvevan.gui;

import com.dorvevan.PluginIDataBag;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PluginInsertGUI extends JPanel implements ActionListener {
    private static final long serialVersionUID = -5529638489626416866L;
    /**
     * The models hold the picked File objects themselves, not strings. The add handler copies them
     * into the Vectors handed to listeners, and PluginInstaller casts each item back to File.
     */
    private DefaultComboBoxModel binModel = null;
    private DefaultComboBoxModel libModel = null;

    private JButton newButton = null;
    private JButton calButton = null;

    private JButton addBinButton = null;
    private JButton delBinButton = null;
    private JButton addLibButton = null;
    private JButton delLibButton = null;
    private JButton selLicButton = null;

    private JCheckBox rebootButton = null;

    private JComboBox binComboBox = null;
    private JComboBox libComboBox = null;

    /**
     * Holds this panel as its only content. It is created once in the constructor and shown or
     * hidden through enableDialog.
     */
    private JDialog dialog = null;
    private JFileChooser fileChooser = null;

    private JLabel nameLabel = null;
    private JLabel versionLabel = null;
    private JLabel descriptionLabel = null;
    private JLabel binLabel = null;
    private JLabel libLabel = null;
    private JLabel licenceLabel = null;
    private JLabel rebootLabel = null;

    private JScrollPane descriptionPane = null;

    private JTextField nameField = null;
    private JTextField versionField = null;
    private JTextField licenceField = null;

    private JTextArea descriptionArea = null;

    /**
     * Holds the registered callbacks, created on the first addListener call and notified in
     * registration order.
     */
    private Vector listener = null;

    public PluginInsertGUI() {
        super();
        //定义窗体参数
        Dimension size = new Dimension(480, 320);
        // Absolute positioning on a fixed 480 by 320 panel. Rows are 25 pixels high on a 30-pixel
        // pitch, labels sit at x 5 and are 60 wide, and inputs start at x 70.
        setSize(size);
        setPreferredSize(size);
        setMaximumSize(size);
        setMinimumSize(size);
        setLayout(null);

        //标签
        nameLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDNME);
        nameLabel.setSize(60, 25);
        nameLabel.setLocation(5, 5);
        // The explicit indexes 0 through 20 follow the order of the add calls, so each component
        // lands where an append would put it.
        add(nameLabel, 0);

        versionLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDVER);
        versionLabel.setSize(60, 25);
        versionLabel.setLocation(5, 35);
        add(versionLabel, 1);

        descriptionLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDDES);
        descriptionLabel.setSize(60, 25);
        descriptionLabel.setLocation(5, 65);
        add(descriptionLabel, 2);

        binLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDBIN);
        binLabel.setSize(60, 25);
        binLabel.setLocation(5, 170);
        add(binLabel, 3);

        libLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDLIB);
        libLabel.setSize(60, 25);
        libLabel.setLocation(5, 200);
        add(libLabel, 4);

        licenceLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDLIC);
        licenceLabel.setSize(60, 25);
        licenceLabel.setLocation(5, 230);
        add(licenceLabel, 5);

        rebootLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDRBT);
        rebootLabel.setSize(60, 25);
        rebootLabel.setLocation(5, 260);
        add(rebootLabel, 6);

        //工具框
        //文本框
        nameField = new JTextField();
        // Width 480 - 75 = 405 starting at x 70 ends at 475, leaving the same 5-pixel margin as
        // the labels on the left.
        nameField.setSize(size.width - 75, 25);
        nameField.setLocation(70, 5);
        add(nameField, 7);

        versionField = new JTextField();
        versionField.setSize(size.width - 75, 25);
        versionField.setLocation(70, 35);
        add(versionField, 8);

        descriptionArea = new JTextArea();
        descriptionArea.setSize(size.width - 75, 100);
        // Lines wrap and the pane never scrolls sideways, which keeps long text inside the fixed
        // width. The text can still contain newlines, which PluginInstaller turns into tabs.
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);

        descriptionPane = new JScrollPane(descriptionArea,
                                          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionPane.setSize(size.width - 75, 100);
        descriptionPane.setLocation(70, 65);
        add(descriptionPane, 9);

        //文本列表
        binModel = new DefaultComboBoxModel();
        binComboBox = new JComboBox(binModel);
        // A combo row is 480 - 215 = 265 wide and ends at 335. The add button starts at 340 and
        // the remove button at 410, both 65 wide, so the row also ends at 475.
        binComboBox.setSize(size.width - 215, 25);
        binComboBox.setLocation(70, 170);
        add(binComboBox, 10);

        //按钮
        //新增文件
        addBinButton = new JButton(PluginIDataBag.LAB_BUTN_ADDADD);
        addBinButton.setSize(65, 25);
        addBinButton.setLocation(size.width - 140, 170);
        addBinButton.addActionListener(this);
        add(addBinButton, 11);

        delBinButton = new JButton(PluginIDataBag.LAB_BUTN_ADDDEL);
        delBinButton.setSize(65, 25);
        delBinButton.setLocation(size.width - 70, 170);
        delBinButton.addActionListener(this);
        add(delBinButton, 12);

        libModel = new DefaultComboBoxModel();
        libComboBox = new JComboBox(libModel);
        libComboBox.setSize(size.width - 215, 25);
        libComboBox.setLocation(70, 200);
        add(libComboBox, 13);

        addLibButton = new JButton(PluginIDataBag.LAB_BUTN_ADDADD);
        addLibButton.setSize(65, 25);
        addLibButton.setLocation(size.width - 140, 200);
        addLibButton.addActionListener(this);
        add(addLibButton, 14);

        delLibButton = new JButton(PluginIDataBag.LAB_BUTN_ADDDEL);
        delLibButton.setSize(65, 25);
        delLibButton.setLocation(size.width - 70, 200);
        delLibButton.addActionListener(this);
        add(delLibButton, 15);

        licenceField = new JTextField();
        // The licence field is 335 wide and stops at 405, leaving room for the select button at
        // 410. It stays editable, so a typed path is passed on as is.
        licenceField.setSize(size.width - 145, 25);
        licenceField.setLocation(70, 230);
        add(licenceField, 16);

        selLicButton = new JButton(PluginIDataBag.LAB_BUTN_ADDSEL);
        selLicButton.setSize(65, 25);
        selLicButton.setLocation(size.width - 70, 230);
        selLicButton.addActionListener(this);
        add(selLicButton, 17);

        //新增启动按钮
        rebootButton = new JCheckBox();
        rebootButton.setSize(25, 25);
        rebootButton.setLocation(70, 260);
        add(rebootButton, 18);

        //新增新增按钮
        newButton = new JButton(PluginIDataBag.LAB_BUTN_ADDADD);
        newButton.setSize(65, 25);
        // The bottom buttons sit at 240 - 115 = 125 and 240 + 50 = 290, around the centre of the
        // 480-pixel panel.
        newButton.setLocation((size.width / 2) - 115, 290);
        newButton.addActionListener(this);
        add(newButton, 19);

        //新增取消按钮
        calButton = new JButton(PluginIDataBag.LAB_BUTN_ADDCAL);
        calButton.setSize(65, 25);
        calButton.setLocation((size.width / 2) + 50, 290);
        calButton.addActionListener(this);
        add(calButton, 20);

        //配置文件选择器参数
        fileChooser = new JFileChooser();

        //定义新增窗体参数
        dialog = new JDialog();
        dialog.setTitle(PluginIDataBag.TIT_INFO_ADDIST);
        // The window's close button does nothing. The dialog can only be left through cancel or an
        // add the listener accepts, and both lead back to re-enabling the main frame.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(false);
        dialog.getContentPane().add(this);
        // pack sizes the dialog to the panel's preferred 480 by 320 plus the window decorations.
        dialog.pack();
        size = null;
    }

    /**
     * Forwards the raw form values. Listeners receive null, not an empty Vector, when no bin files
     * or libraries were picked.
     */
    private void fireAddEvent(String name,
                              String version,
                              String description,
                              Vector binFile,
                              Vector extLib,
                              String licence,
                              boolean isReboot) {
        if (listener != null) {
            for (int i = 0; i < listener.size(); i++) {
                ((PluginInstallerGUIIntf) listener.get(i)).addNewPlugin(name,
                                                                        version,
                                                                        description,
                                                                        binFile,
                                                                        extLib,
                                                                        licence,
                                                                        isReboot);
            }
        }
    }

    private void fireCancelEvent() {
        if (listener != null) {
            for (int i = 0; i < listener.size(); i++) {
                ((PluginInstallerGUIIntf) listener.get(i)).cancelNewPlugin();
            }
        }
    }

    /**
     * Showing resets nothing. Hiding clears every field, the reboot box and both file lists, so
     * the dialog opens empty the next time.
     */
    public void enableDialog(boolean bool) {
        dialog.setVisible(bool);
        if (!bool) {
            rebootButton.setSelected(false);
            nameField.setText(null);
            descriptionArea.setText(null);
            versionField.setText(null);
            licenceField.setText(null);
            // Repeats removeAllElements while the model still reports entries, stopping once it is
            // empty.
            do {
                binModel.removeAllElements();
            } while (binModel.getSize() > 0);
            do {
                libModel.removeAllElements();
            } while (libModel.getSize() > 0);
        }
    }

    /**
     * Always appends and returns Vector.add's true result. Registering the same object twice makes
     * every event reach it twice.
     */
    public boolean addListener(PluginInstallerGUIIntf install) {
        if (listener == null)
            listener = new Vector();
        return listener.add(install);
    }

    /**
     * Returns false when nothing was ever registered or the object is not in the list.
     */
    public boolean removeListener(PluginInstallerGUIIntf install) {
        if (listener == null)
            return false;
        return listener.remove(install);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Every button in the form shares this handler, and the event's source component decides
        // the action.
        Object action = event.getSource();

        if (action.equals(newButton)) {
            String name, version, description, licence;
            boolean isReboot;
            Vector binFile, extLib;

            name = nameField.getText();
            version = versionField.getText();
            description = descriptionArea.getText();

            // Each Vector stays null when its model is empty. Otherwise it is filled in the order
            // the files appear in the combo box.
            binFile = null;
            for (int i = 0; i < binModel.getSize(); i++) {
                if (binFile == null)
                    binFile = new Vector();
                binFile.add(binModel.getElementAt(i));
            }

            extLib = null;
            for (int i = 0; i < libModel.getSize(); i++) {
                if (extLib == null)
                    extLib = new Vector();
                extLib.add(libModel.getElementAt(i));
            }

            licence = licenceField.getText();
            isReboot = rebootButton.isSelected();

            boolean success;
            success = true;

            // name and version must both be filled in
            if (success)
                success = name != null && name.length() > 0;
            if (success)
                success = version != null && version.length() > 0;

            // A failed check is silent: no message appears and the dialog stays open. On success
            // the dialog is not hidden here. PluginInstaller, for example, keeps it open when the
            // name already exists or the jar cannot be packed.
            if (success)
                fireAddEvent(name,
                             version,
                             description,
                             binFile,
                             extLib,
                             licence,
                             isReboot);

            name = null;
            version = null;
            description = null;

            binFile = null;
            extLib = null;
        } else if (action.equals(calButton)) {
            // The dialog is hidden before listeners are told. PluginInstaller then hides it again
            // through enableDialog(false), and that call is what clears the form.
            dialog.setVisible(false);
            fireCancelEvent();
        } else if (action.equals(addBinButton)) {
            int result;
            fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_BINDIA);
            // The chooser is shared by three buttons, so its title, selection count and mode are
            // set again on every use. Here several files can be picked at once, and each is
            // appended even if it is already listed.
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File[] binFile = fileChooser.getSelectedFiles();
                if (binFile != null) {
                    for (int i = 0; i < binFile.length; i++) {
                        binModel.addElement(binFile[i]);
                    }
                }
                binFile = null;
            }
        } else if (action.equals(delBinButton)) {
            int index = binComboBox.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected, as with an empty list, so
            // removal is skipped.
            if (index > -1)
                binModel.removeElementAt(index);
        } else if (action.equals(addLibButton)) {
            int result;
            fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_LIBDIA);
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File[] libFile = fileChooser.getSelectedFiles();
                if (libFile != null) {
                    for (int i = 0; i < libFile.length; i++) {
                        libModel.addElement(libFile[i]);
                    }
                }
                libFile = null;
            }
        } else if (action.equals(delLibButton)) {
            int index = libComboBox.getSelectedIndex();
            if (index > -1)
                libModel.removeElementAt(index);
        } else if (action.equals(selLicButton)) {
            int result;
            fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_LICDIA);
            // Only one licence file can be picked, and its absolute path replaces the field's
            // text.
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File licenceFile = fileChooser.getSelectedFile();
                licenceField.setText(licenceFile.getAbsolutePath());
                licenceFile = null;
            }
        }
        
        action = null;
    }
}
