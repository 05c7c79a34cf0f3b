/*
 * Modal picker for an image layout: it shows a maxRows by maxCols grid of cells plus Cancel and
 * Reset panes. Hovering over a cell highlights the block from the top-left corner to that cell and
 * shows its size in the label. Pressing a cell stores its 1-based row and column and disposes the
 * dialog. Cancel zeroes both values and Reset sets a flag. The dialog starts hidden, so the caller
 * shows it; being modal, that call returns once a choice disposes it, and the getters then read
 * the result.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MatrixUI extends JDialog implements MouseListener {
        private Frame window;
        private int maxNoImages;
        private int maxRows;
        private int maxCols;
        private JPanel cancelPane;
        private JPanel resetPane;
        private JPanel dataPane;
        private JLabel label;
        private JPanel[] cells;
        private int row, col;
        private boolean reset = false;

        /**
         * Each entry holds three comma-separated fields: an icon file name, a starred size and a
         * display label.
         */
        public static final String[] fixedFormats = {
        	 "1x1.gif,1*1,1 x 1"
        	,"2x1.gif,2*1,2 x 1"
        	,"1x2.gif,1*2,1 x 2"
        	,"2x2.gif,2*2,2 x 2"
        	,"3x2.gif,3*2,3 x 2"
        	,"3x3.gif,3*3,3 x 3"
        	,"4x2.gif,4*2,4 x 2"
        	,"4x4.gif,4*4,4 x 4"
        	,"5x5.gif,5*5,5 x 5"
        };


        public MatrixUI(Frame window, int maxRows, int maxCols) {
                super(window, "Image Layout", true);
                this.window = window;
                this.maxRows = maxRows;
                this.maxCols = maxCols;
                // One cell per grid slot; cells are indexed row by row, so index i is row i /
                // maxCols and column i % maxCols.
                maxNoImages = this.maxRows * this.maxCols;

                cancelPane = new JPanel();
                cancelPane.setPreferredSize(new Dimension(80,30));
                cancelPane.setBorder(BorderFactory.createLoweredBevelBorder());
                cancelPane.addMouseListener(this);
                label = new JLabel("Cancel");
                cancelPane.add(label);

                resetPane = new JPanel();
                resetPane.setPreferredSize(new Dimension(80,30));
                resetPane.setBorder(BorderFactory.createLoweredBevelBorder());
                resetPane.addMouseListener(this);
                JLabel resetLabel = new JLabel("Reset");
                resetPane.add(resetLabel);

                Box vbox = Box.createVerticalBox();
                vbox.add(cancelPane);
                vbox.add(Box.createVerticalStrut(5));
                vbox.add(resetPane);
                getContentPane().add(vbox, BorderLayout.SOUTH);


                dataPane = new JPanel();
                dataPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
                GridLayout grid = new GridLayout(this.maxRows, this.maxCols);
                dataPane.setLayout(grid);

                cells = new JPanel[maxNoImages];
                for (int i=0; i < maxNoImages; i++) {
                        cells[i] = new JPanel();
                        cells[i].setBorder(BorderFactory.createLineBorder(Color.gray));
                        cells[i].setBackground(SystemColor.window);
                        cells[i].setPreferredSize(new Dimension(40,40));
                        cells[i].addMouseListener(this);
                        dataPane.add(cells[i]);
                }
                getContentPane().add(dataPane, BorderLayout.CENTER);
                // Leaving the content pane also reaches mouseExited, which clears any highlight.
                getContentPane().addMouseListener(this);

                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                pack();
                setVisible(false);

        }


        public void mouseClicked(MouseEvent evt) {
                // Zero means no choice; row and col also stay 0 if the dialog is closed from its
                // window frame.
                if (evt.getSource() == cancelPane) {
                	row = 0;
					col = 0;
					this.setVisible(false);
					this.dispose() ;
					return;
				}

                if (evt.getSource() == resetPane) {
                	// Reset leaves row and col untouched, so callers should check isReset first.
                	reset = true;
					this.setVisible(false);
					this.dispose() ;
					return;
				}

                for (int i=0; i < maxNoImages; i++) {
                        if (evt.getSource() == cells[i]) {
                                // For example, with maxCols 3, cell i = 4 gives row 2 and col 2.
                                row = (i / maxCols) + 1;
                                col = (i % maxCols) + 1;
								setVisible(false);
								dispose() ;
                        }
                }
		}

        public void mouseEntered(MouseEvent evt) {
        	int position ;
        	int rowPosition ;
        	int newposition ;

                for (int i=0; i < maxNoImages; i++) {
                        if (evt.getSource() == cells[i]) {
							// The label puts the column count first, e.g. with maxCols 4, cell 6
							// shows "3 x 2".
							rowPosition = i / maxCols + 1 ;
							position = i % maxCols + 1 ;
							label.setText(position + " x " + rowPosition);
							for ( int j=0; j < maxNoImages; j++) {
								newposition = j % maxCols ;
								position = i % maxCols ;
								// j <= i keeps every earlier row and the hovered row up to i, and
								// the column test trims each row to columns no wider than i's,
								// forming a rectangle; e.g. with maxCols 3 and i = 4, cells 0, 1,
								// 3 and 4 light up.
								if ( (j <= i) && (newposition <= position) ) {
	                                cells[j].setBackground(SystemColor.textHighlight);
	                            }
								else {
		                            cells[j].setBackground(SystemColor.window);
								}
							}
							this.repaint();
						}
                }
		}

		/**
		 * Leaving any cell or pane resets every cell and the label, and entering the next cell
		 * rebuilds the highlight at once.
		 */
		public void mouseExited(MouseEvent evt) {
			if (evt.getSource() != dataPane) {
			  for (int i=0; i<maxNoImages; i++)
				cells[i].setBackground(SystemColor.window);
                label.setText("Cancel");
                this.repaint();
			}
		}

		public void mousePressed(MouseEvent evt) {
				// A press is handled as a click, so the choice is made on the press, not on
				// release.
				this.mouseClicked(evt) ;
		}

		public void mouseReleased(MouseEvent evt) {
		}

        public int getRow() {
                return row;
        }

        public int getCol() {
                return col;
        }

        public boolean isReset() {
                return reset;
        }

}
