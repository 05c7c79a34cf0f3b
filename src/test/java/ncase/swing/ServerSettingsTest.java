/*
 * Each test builds a server settings panel or dialog on a fresh Hdr, fills its controls and
 * presses its buttons by action command, then reads back the keys written into that Hdr. The three
 * static helpers share one depth-first search, so "the nth control of a type" is counted in tree
 * order among visible components only.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import ncase.swing.ifrules.ForwardingRule;
import ncase.swing.ifrules.RulesDialog;
import ncase.swing.settings.server.UsersPanel;
import ncase.util.Hdr;

import org.junit.Test;

/**
 * The server's settings panes of the explorer's options: HL7 nodes, forwarding conditions and
 * users, each written into the settings the server is sent.
 */
public class ServerSettingsTest {

    /**
     * Walks children in order, descending into every container whatever its visibility, but
     * collects only visible instances of type, so a visible field inside a hidden panel is still
     * found.
     */
    private static void all(Container c, Class type, List found) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (type.isInstance(k) && k.isVisible())
                found.add(k);
            if (k instanceof Container)
                all((Container) k, type, found);
        }
    }

    /**
     * Returns the nth match counting from 0; fewer than n+1 matches makes the list throw
     * IndexOutOfBoundsException.
     */
    private static Component get(Container c, Class type, int n) {
        List found = new ArrayList();
        all(c, type, found);
        return (Component) found.get(n);
    }

    /**
     * The first visible button in tree order with this action command is clicked, so duplicate
     * commands resolve to the earliest; none found fails the test.
     */
    private static void click(Container c, String command) {
        List found = new ArrayList();
        all(c, AbstractButton.class, found);
        for (Object b : found)
            if (command.equals(((AbstractButton) b).getActionCommand())) {
                ((AbstractButton) b).doClick();
                return;
            }
        throw new AssertionError("no button " + command);
    }

    @Test
    public void anHL7NodeAddedIsTheAddressItsMessagesAreSentTo() {
        Hdr props = new Hdr();
        HL7SettingsPanel panel = new HL7SettingsPanel(props);
        click(panel, "add");
        JTable table = (JTable) get(panel, JTable.class, 0);
        int row = table.getRowCount() - 1;
        table.setValueAt("SWFAC", row, 0);
        table.setValueAt("SWAPP", row, 1);
        table.setValueAt("127.0.0.1", row, 2);
        table.setValueAt("42575", row, 3);
        // props is read only after flush, which must carry the table's edits into it.
        panel.flush();

        // The node is looked up by its first two cells joined with "+"; the result holds host,
        // port and an SSL flag, "false" here as none was set.
        String[] to = HL7AdvancedSettingsDialog.getHostAndPortAndSSL(props, "SWFAC+SWAPP");
        assertEquals("127.0.0.1", to[0]);
        assertEquals("42575", to[1]);
        assertEquals("false", to[2]);
    }

    @Test
    public void aDelayedHL7ForwardingRuleKeepsItsDelayWhenEditedAndSaved() {
        Hdr props = new Hdr();
        // A node entry reads facility+application/host/port/ssl-off; the three hl7cache keys at
        // index 0 form one rule, and forwardat is the delay that must come back unchanged.
        props.putString("hl7node", 0, "RFAC+RAPP/10.1.2.3/2575/ssl-off");
        props.putString("hl7cache.forwardfrom", 0, "*/SWFAC+SWAPP");
        props.putString("hl7cache.forwardto", 0, "hl7://10.1.2.3:2575/RFAC/RAPP/SWFAC/SWAPP");
        props.putString("hl7cache.forwardat", 0, "+1:30");
        HL7AdvancedSettingsDialog dialog = new HL7AdvancedSettingsDialog(new JDialog(), props, "SWFAC+SWAPP");
        // Edit, save and apply, pressed in this order, take the rule through its editor and back
        // into props.
        click(dialog.getContentPane(), "edit");
        click(dialog.getContentPane(), "save");
        click(dialog.getContentPane(), "apply");

        assertEquals("+1:30", props.getString("hl7cache.forwardat", 0));
    }

    @Test
    public void aConditionAddedInTheRulesDialogReachesTheForwardingRule() {
        Hdr props = new Hdr();
        props.putString("dicomcache.forwardfrom", 0, "PJ_SCU/*");
        props.putString("dicomcache.forwardto", 0, "dicom://127.0.0.1:41112/PACS2/PJ_SCU");
        final ForwardingRule rule = ForwardingRule.initRule(props, 0);
        JDialog parent = new JDialog();
        // A one-element array lets the listener, built in the same statement as the dialog, reach
        // it once it is assigned.
        final RulesDialog[] dialog = new RulesDialog[1];
        dialog[0] = new RulesDialog(parent, rule, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the apply command copies the dialog's conditions into the rule.
                if ("apply".equals(e.getActionCommand())) rule.setSendIf(dialog[0].getIfRuleSet());
            }
        });
        Container ifPage = (Container) get(dialog[0].getContentPane(), ncase.swing.ifrules.RulesMaker.class, 0);
        ((JTextField) ((JComboBox) get(ifPage, JComboBox.class, 0)).getEditor().getEditorComponent()).setText("Modality");
        List fields = new ArrayList();
        all(ifPage, JTextField.class, fields);
        ((JTextField) fields.get(fields.size() - 1)).setText("CT");
        // add puts the condition into the page before apply reads it; the rule keeps it as tag and
        // value, so Modality becomes [0x0008][0x0060] followed by CT.
        click(ifPage, "add");
        click(dialog[0].getContentPane(), "apply");

        assertEquals("[0x0008][0x0060],CT", rule.getSendIf());
    }

    @Test
    public void aUserStoredIsWrittenWithItsPassword() {
        Hdr props = new Hdr();
        UsersPanel panel = new UsersPanel(props);
        panel.setSize(460, 300);
        click(panel, "add");
        List fields = new ArrayList();
        all(panel, JTextField.class, fields);
        // JPasswordField extends JTextField, so dropping it leaves the plain fields, whose first
        // two take the name and the login.
        fields.removeIf(f -> f instanceof JPasswordField);
        ((JTextField) fields.get(0)).setText("Swing Tester");
        ((JTextField) fields.get(1)).setText("swtester");
        ((JPasswordField) get(panel, JPasswordField.class, 0)).setText("secret9");
        click(panel, "store user");

        // The login keys the entries, so swtester's name and pw are under dicomuser[swtester];
        // only a non-empty pw is checked, not its form.
        assertEquals("Swing Tester", props.getString("dicomuser[swtester].name"));
        assertTrue(props.getString("dicomuser[swtester].pw").length() > 0);
    }

    @Test
    public void aGroupSettingUntickedIsRemovedAndTickedAgainIsStored() {
        Hdr props = new Hdr();
        props.put("dicomgroup[Staff].longname", "Staff");
        UsersPanel panel = new UsersPanel(props);
        panel.setSize(460, 300);
        click(panel, "define group");
        ((JComboBox) get(panel, JComboBox.class, 0)).setSelectedItem("Staff");
        // Each click flips the first visible check box: ticked stores "true", unticked removes the
        // key, so getString gives null rather than "false".
        AbstractButton box = (AbstractButton) get(panel, JCheckBox.class, 0);
        box.doClick();
        assertEquals("true", props.getString("dicomgroup[Staff].settingsChange.enabled"));
        box.doClick();
        assertEquals(null, props.getString("dicomgroup[Staff].settingsChange.enabled"));
        box.doClick();
        assertEquals("true", props.getString("dicomgroup[Staff].settingsChange.enabled"));
    }
}
