/*
 * Modal dialog for editing a diary day's type and comment text. The private Options panel builds
 * and lays out the controls by hand and wires its Apply and Cancel buttons to the dialog, whose
 * actionPerformed records the outcome and disposes the window. Comments are kept in four one-line
 * text fields and pass in and out as one newline-joined string, which getProps and setProps carry
 * under the "Event Comments" key of a Hdr. Callers show the dialog, then read isCancelled and
 * getProps after it closes.
 */
package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Dialog collecting the type of day and comments for a diary day.
 */
public class DiaryDayProperties extends JDialog implements ActionListener {
        /**
         * options for GUI control.
         */
        private static class Options extends JPanel {
                private JLabel typeLabel;
                private JLabel commentLabel;
                private JComboBox typeValue;
                /**
                 * The four fields together act as a multi-line text area, one line per field; the
                 * first field is always part of the joined result, while the other three count
                 * only when they hold non-blank text.
                 */
                private JTextField comment1;
                private JTextField comment2;
                private JTextField comment3;
                private JTextField comment4;


                private JButton apply;
                private JButton cancel;
                ActionListener theListener;

                private final DiaryDayProperties owner;
                /**
                 * construct the class with a particular owner
                 */
                public Options(DiaryDayProperties owner, ActionListener listen) {
                        this.owner = owner;
                        theListener = listen;
                        this.setOpaque(true);
                        this.setBackground(new Color(190,198,255));

                        // With no layout manager, child positions come only from the doLayout
                        // override below, so any added control must also be placed there.
                        this.setLayout(null);
                        //type label
                        typeLabel = new JLabel(NCaseUI.getTranslation("Type of Day"));
                        add(typeLabel);

                        //type value
                        typeValue = new JComboBox(types);
                        add(typeValue);

                        commentLabel = new JLabel(NCaseUI.getTranslation("Comments"));
                        add(commentLabel);

                        //comment - layout in use is to emulate a textArea..
                        comment1 = new JTextField(NCaseUI.getTranslation("Today is.."));
                        // The first field starts with translated sample text, which setComments or
                        // clearComments replaces.
                        add(comment1);
                        comment2 = new JTextField();
                        add(comment2);
                        comment3 = new JTextField();
                        add(comment3);
                        comment4 = new JTextField();
                        add(comment4);

                        //buttons
                        cancel = new JButton(NCaseUI.getTranslation("Cancel"));
                        // These action command strings must match the ones tested in the dialog's
                        // actionPerformed, or the button click has no effect.
                        cancel.setActionCommand("cancel");
                        cancel.addActionListener(listen);
                        add(cancel);

                        apply = new JButton(NCaseUI.getTranslation("Apply"));
                        apply.setActionCommand("apply");
                        apply.addActionListener(listen);
                        add(apply);

                }

                /**
                 * Puts the whole string into the first field, newlines included; the dialog's
                 * setComment uses setComments instead, which splits lines across the fields.
                 */
                public void setComment(String s){
						clearComments();
						comment1.setText(s);
				}

				// next set of code saves the text fields as one string....
				public String getComments() {
					// Builds the result from the last field backwards, prefixing each non-blank
					// line, then always prefixes the first field even if it is empty; for fields
					// "A", "", "C", "" the result is "A\nC". Blank fields are skipped, but
					// non-blank text is returned untrimmed.
					String temp1 = comment1.getText();
					String result=null; //comment4 + comment3+2+1
					String temp4 = comment4.getText();
					if (temp4.trim().length()>0 )
						result = temp4;
		        	String temp3 = comment3.getText();
		        	if (temp3.trim().length()>0 ) {
		        		if (result!=null) result = temp3+"\n"+result;
		        		else result=temp3;
		        		}
					String temp2 = comment2.getText();
		        	if (temp2.trim().length()>0 ) {
		        		if (result!=null) result = temp2+"\n"+result;
		        		else result=temp2;
		        		}
					if (result!=null)
						return temp1+"\n"+result;
					else
						return temp1;
	            }


            public void setComments(String s){
				clearComments();
				// StringTokenizer skips empty tokens, so blank lines collapse; when the string
				// runs out of lines, nextToken throws, the catch swallows it and the remaining
				// fields stay cleared. For "A\nB" the fields become "A", "B", "", "". Lines past
				// the fourth are dropped.
				StringTokenizer st = new StringTokenizer( s,"\n");
				try{
				comment1.setText( st.nextToken());
				comment2.setText( st.nextToken());
				comment3.setText( st.nextToken());
				comment4.setText( st.nextToken());
                }catch (Exception e) {}
			}

            public void clearComments()  {
				comment1.setText("");
				comment2.setText("");
				comment3.setText("");
				comment4.setText("");
			}


                public Dimension getPreferredSize() {
                        // height from the comment field and the buttons
                        Dimension cLabel = comment1.getPreferredSize();
                        // Width is fixed at 300; the height allows six comment-field heights plus
                        // padding, then one button row; with field height 20 and button height 26
                        // this gives 152 + 34 = 186.
                        Dimension d = new Dimension(300,6*cLabel.height+32);
                        cLabel = cancel.getPreferredSize();
                        d.height+=cLabel.height+8;
                        return d;
                }


                /**
                 * layout method
                 */
                public void doLayout() {
                        Dimension s = getSize();
                        Dimension typeLabelDim = typeLabel.getPreferredSize();
                        Dimension commentLabelDim = commentLabel.getPreferredSize();
                        // Both labels are right-aligned to the wider label's width plus an 8-pixel
                        // margin, and every field starts 4 pixels to the right of that column and
                        // ends 4 pixels before the panel edge.
                        int xLabelPos = 8+commentLabelDim.width;
                        if (typeLabelDim.width > commentLabelDim.width)
                                xLabelPos = 8+typeLabelDim.width;
                        
                        int ypos = 4;
                        typeLabel.setBounds(
                                        xLabelPos-typeLabelDim.width, ypos+2,
                                        typeLabelDim.width, typeLabelDim.height
                        );
                        Dimension comboD = typeValue.getPreferredSize();
                        typeValue.setBounds(
                                        xLabelPos+4, ypos,
                                       	comboD.width, comboD.height
                       	);
                        ypos+=4+comboD.height;
                        
                        commentLabel.setBounds(
                                        xLabelPos-commentLabelDim.width, ypos+2,
                                        commentLabelDim.width, commentLabelDim.height
                        );
                        Dimension commentDim = comment1.getPreferredSize();
                        comment1.setBounds(
                                        xLabelPos+4, ypos,
                                        s.width - (xLabelPos+8), commentDim.height
                        );
						ypos+=4+commentDim.height;
                        comment2.setBounds(
                                        xLabelPos+4, ypos,
                                        s.width - (xLabelPos+8), commentDim.height
                        );
	                    ypos+=4+commentDim.height;
                        comment3.setBounds(
                                        xLabelPos+4, ypos,
                                        s.width - (xLabelPos+8), commentDim.height
                        );
                        ypos +=4+commentDim.height;
                        comment4.setBounds(
                                        xLabelPos+4, ypos,
                                        s.width - (xLabelPos+8), commentDim.height
                        );
                        ypos +=4+commentDim.height+4;
                        // buttons
                        Dimension cancelDim = cancel.getPreferredSize();
                        Dimension applyDim = apply.getPreferredSize();
                        // Splits the spare width into three equal gaps: before Cancel, between the
                        // buttons and after Apply. With width 300, Cancel 80 and Apply 70, the gap
                        // is 50, so Cancel sits at 50 and Apply at 180.
                        int xPosCancel = (s.width - (cancelDim.width + applyDim.width))/3;
                        cancel.setBounds(
                                        xPosCancel, ypos,
                                        cancelDim.width, cancelDim.height
                        );
                        apply.setBounds(
                                        2*xPosCancel + cancelDim.width, ypos,
                                        applyDim.width, applyDim.height
                        );
				}
        }
        /// end class Options

        /**
         * used for the type of day comboBox..
         */
        private static String[] types = {"Service Day","Holiday","Reserved","Other"};

        /**
         * Creates the modal day properties dialog.
         */
        public DiaryDayProperties(Frame owner) {
                super(owner,"Properties",true);
                setContentPane(new Options(this, this));
                // pack sizes the dialog from the panel's preferred size, and that size is then
                // used to centre the dialog on the screen.
                pack();
                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                Toolkit t = Toolkit.getDefaultToolkit();
                Dimension ts = t.getScreenSize();
                Dimension s = getSize();
                setBounds(
                                (ts.width-s.width)/2, (ts.height-s.height)/2,
                                s.width,s.height
                );
        }

        /**
         * ActionListener implementation<br>
         * @param e action event from the UIComponents in this modal dialog
         */
        public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                getOptions();
                // Only Apply clears the cancelled flag; Cancel and closing the window both leave
                // it true, and the modal wait in setVisible ends once the dialog is hidden.
                if ("apply".equals(cmd)) {
                        isCancelled = false;
                        setVisible(false);
                        dispose();
                }
                else if ("cancel".equals(cmd)) {
                        setVisible(false);
                        dispose();
                }
        }

        private Options getOptions() {
                return (Options)getContentPane();
        }

        /**
         * Starts true so that any close other than Apply reads as cancelled.
         */
        private boolean isCancelled = true;
               public boolean isCancelled() { return isCancelled; }

        /** Returns the text of the comment fields joined by newlines */
        public String getComment() { return getOptions().getComments(); }

        /**
         * Goes through setComments, so newline-separated text is spread over the four fields.
         */
        public void setComment(String s) { getOptions().setComments(s); }


        public Hdr getProps() {
			Hdr h = new Hdr();
			h.put("Event Comments", getComment() );
			// The event type key always gets this constant value; it does not depend on the combo
			// box selection.
			h.put("Event Type", "TODAY" );
			return h;
		}

        public void setProps( Hdr h ) {
			// A missing key yields an empty string, which leaves all four comment fields empty.
			setComment( h.getString("Event Comments","") );
			repaint();
		}

		public void dispose() { super.dispose(); }

}
