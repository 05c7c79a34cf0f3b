/*
 * Button bar of Post, Attach, Settings and Print buttons sending their action commands to the
 * given listener; the two setters enable or disable buttons by those commands.
 */
package ncase.query;

import java.awt.event.ActionListener;

import ncase.swing.ButtonBar;

public class MailControls extends ButtonBar {

    public MailControls(ActionListener al) {
        super(al);
        add(new BarButton(this, "Post", "mailbox", "sendmail", al, false));
        add(new BarButton(this, "Attach", "rearrange", "attach", al, true));
        add(new BarButton(this, "Settings", "preferences", "preferences", al, true));
        add(new BarButton(this, "Print", "print", "print", al, true));
    }

    public void setPostEnabled(boolean on) {
        setButtonEnabled("sendmail", on);
    }

    public void setPrintEnabled(boolean on) {
        setButtonEnabled("print", on);
    }

}
