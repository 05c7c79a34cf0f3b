/*
 * Exercises ButtonBar and CDToolControls without a screen, recording every command the shared
 * listener hears. The tests cover four behaviours: buttons firing their commands, and lookup by
 * full command or by the name before "=". They also check exclusive groups with a default button,
 * a pull-down whose chosen item becomes the button's command, and auto-hide. Auto-hide shrinks the
 * preferred height after the mouse leaves, tells a PropertyChangeListener, and restores the height
 * when the mouse enters.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import ncase.query.CDToolControls;

import org.junit.Test;

/**
 * The toolbars: their buttons send their commands, found again by command; exclusive groups,
 * pull-down menus and auto-hide.
 */
public class ButtonBarTest {

    /**
     * Each test builds its own bar, so the list starts empty for each test.
     */
    private final List<String> heard = new ArrayList<String>();
    private final ActionListener ears = new ActionListener() {
        public void actionPerformed(ActionEvent e) { heard.add(e.getActionCommand()); }
    };

    @Test
    public void aToolbarSendsTheCommandsOfItsButtons() {
        CDToolControls bar = new CDToolControls(ears);
        bar.getButton("refresh").doClick();
        bar.getButton("forward-se").doClick();
        assertEquals("[refresh, forward-se]", heard.toString());
    }

    @Test
    public void aButtonIsFoundByItsCommandOrItsNameBeforeTheEquals() {
        ButtonBar bar = new ButtonBar(ears);
        bar.addButton(new ButtonBar.BarButton(bar, "Measure", "measure", "measure=point", ears, true), "Cursor");
        bar.addButton(new ButtonBar.BarButton(bar, "Cancels", "cancels", "dshow=cancel", ears, true), "Filter");
        bar.addButton(new ButtonBar.BarButton(bar, "Waiting", "waiting", "dshow=waiting", ears, true), "Filter");
        // Replaces the command of the button whose command starts with "measure=", so the button
        // is now found as measure=Line.
        bar.setButtonAction("measure=", "measure=Line");

        assertEquals("measure=Line", bar.getButton("measure").getActionCommand());
        assertTrue(bar.hasButton("measure=point"));
        bar.setButtonPressed("dshow=waiting", true);
        assertFalse(bar.getButtonPressed("dshow=cancel"));
        assertTrue(bar.getButtonPressed("dshow=waiting"));
        // "measured" matches neither a full command nor a name before "=", so no button is found.
        assertNull(bar.getButton("measured"));
    }

    @Test
    public void inAnExclusiveGroupTheButtonClickedOrChosenFromItsMenuIsTheOnlyOnePressed() {
        ButtonBar bar = new ButtonBar(ears);
        JMenu zoomMenu = new JMenu("Zoom");
        JMenuItem x2 = new JMenuItem("x2");
        x2.setActionCommand("zoom=x2");
        x2.addActionListener(ears);
        zoomMenu.add(x2);
        JMenuItem none = new JMenuItem("none");
        // An item marked non-modal leaves the group's pressed button as it is, as checked after
        // none is clicked.
        none.putClientProperty("non-modal", Boolean.TRUE);
        zoomMenu.add(none);
        bar.addButton(new ButtonBar.BarButton(bar, "Zoom", "zoom", "zoom", ears, true), "Cursor", zoomMenu);
        bar.addButton(new ButtonBar.BarButton(bar, "Pan", "pan", "pan", ears, true), "Cursor");
        bar.addButton(new ButtonBar.BarButton(bar, "Split", "split", "split", ears, true), "Other");
        // pan is the group's default and starts pressed.
        bar.setExclusiveGroup("Cursor", "pan");

        // split sits in another group, so pan stays pressed.
        bar.getButton("split").doClick();
        assertTrue(bar.getButtonPressed("pan"));
        // Choosing x2 from zoom's menu presses zoom and releases pan.
        x2.doClick();
        assertTrue(bar.getButtonPressed("zoom"));
        assertFalse(bar.getButtonPressed("pan"));
        bar.getButton("pan").doClick();
        none.doClick();
        assertTrue(bar.getButtonPressed("pan"));
        // The non-modal item adds nothing, since the test gave it no command or listener.
        assertEquals("[split, zoom=x2, pan]", heard.toString());
    }

    @Test
    public void aFollowerTakesTheCommandOfTheItemChosenAndItsMenuIsRebuiltBeforeShowing() {
        final ButtonBar bar = new ButtonBar(ears);
        final JMenuItem dicom = new JMenuItem("DICOM Print");
        dicom.setActionCommand("dprint");
        final JMenu menu = new JMenu("Print");
        menu.add(dicom);
        bar.addButton(new ButtonBar.BarButton(bar, "Print", "print", "print", ears, true), "Util");
        bar.setButtonMenu("print", menu, true);
        bar.setButtonMenuListener("print", new ActionListener() {
            public void actionPerformed(ActionEvent e) { heard.add(e.getActionCommand()); }
        });

        // The item has no listener of its own: choosing it only gives its command to the print
        // button.
        dicom.doClick();
        assertEquals("dprint", bar.getButton("print").getActionCommand());
        assertEquals(bar.getButton("print"), bar.getMenuOwner(dicom).getParentButton());
        try {
            // Clicking the pull-down first asks the menu listener to rebuild the menu, sending
            // makemenu.
            bar.getButton("print").getPullDownButton().doClick();
        } catch (java.awt.IllegalComponentStateException notOnScreen) {
            // a bar on no screen cannot show the menu; it was rebuilt first
        }
        assertEquals("[makemenu]", heard.toString());
    }

    @Test
    public void anAutoHidingBarShrinksWhenTheMouseLeavesAndTellsItsListener() throws Exception {
        ButtonBar bar = new ButtonBar(ears);
        bar.addButton(new ButtonBar.BarButton(bar, "Day", "day", "diary=day", ears, true), "Layout");
        final List<String> told = new ArrayList<String>();
        bar.addAutoHideListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) { told.add(e.getPropertyName()); }
        });
        // The full height, taken before auto-hide is switched on.
        int height = bar.getPreferredSize().height;
        bar.setAutoHide(true);
        // A point outside the bar, as when the mouse leaves it.
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_EXITED, 0, 0, -5, -5, 0, false));
        // Waits past the hide delay, then lets queued Swing work finish.
        Thread.sleep(700);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

        assertTrue(bar.getPreferredSize().height < height);
        assertEquals("[PreferredSize]", told.toString());
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        // Entering restores the full height at once, with no wait.
        assertEquals(height, bar.getPreferredSize().height);
    }
}
