/*
 * Keeps rows of pipe-joined text in a two-level map and shows them one group at a time. The select
 * box lists each outer key, and choosing one loads that key's inner map into the scroll list,
 * optionally filtered by search text. Callers fill the map with addExamElement or
 * addProcdureElement, then call finishAdding, or setVisible with true as second argument, so the
 * current selection's list gets loaded. Clicking the Add button, or the scroll list reporting an
 * item through itemSelected, passes the chosen item to every registered ExamListListener with this
 * panel as source.
 */
package com.dalriria;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ncase.util.NCaseUI;

/**
 * Handles events from its own widgets: select box actions, key releases in the search field,
 * clicks on the search and Add buttons, and scroll list selections.
 */
public class ExamListPanel 
 extends ListPanelEx
 implements ActionListener, KeyListener, MouseListener, ProcScrollListener {
	/**
	 * Maps an outer key (a select box entry) to a map from group key to a Vector of pipe-joined
	 * rows; it is created by the first add call.
	 */
	private HashMap examMap = null;
	private TitledPanelEx.LabelButton addButton = null;
	
	/**
	 * Stays null until addListener first runs.
	 */
	private Vector listeners = null;

	public ExamListPanel(String _title) {
		super(_title);
		
		addButton = new TitledPanelEx.LabelButton(
		 this,
		 NCaseUI.getTranslation("Add"),
		 new Dimension(50, 24)
		);		
		addButton.addMouseListener(this);
		add(addButton);		
		
		this.selectBox.addActionListener(this);
		this.pspe.addListener(this);
		
		this.searchArea.field.addKeyListener(this);
		this.searchArea.search.addMouseListener(this);		
	}
	
	/**
	 * Reads examMap without a null check, so it expects the add methods to have run already.
	 */
	private void freshList(String _key) {
		HashMap map = (HashMap)examMap.get(_key);
		pspe.loadList(map);
		map = null;
	}
	
	/**
	 * Passes the search text along with the inner map instead of loading the group unfiltered.
	 */
	private void freshList(String _key, String _subkey) {
		HashMap map = (HashMap)examMap.get(_key);
		pspe.loadList(map, _subkey);
		map = null;
	}
	
	/**
	 * Calls listeners in registration order; one added twice is called twice, because addListener
	 * keeps duplicates.
	 */
	private void fireExamAddedEvent(Object _obj) {
		if (listeners != null) {
			for (int i = 0 ; i < listeners.size() ; i++) {
				ExamListListener listener = (ExamListListener)listeners.get(i);
				listener.addExam(this, _obj);
			}
		}
	}
	
	public void addExamElement(String _exmCode, String _exmName, String _extId, String _extName) {
		if (examMap == null) {
			examMap = new HashMap();
		}
		
		// Newness is judged by the select box model, not by examMap. E.g. ("E1","CT","X1","Head")
		// then ("E2","CT","X2","Head") gives {"CT"={"Head"=["E1|CT|X1|Head","E2|CT|X2|Head"]}}.
		if (dcm.getIndexOf(_exmName) < 0) {
			dcm.addElement(_exmName);
			Vector vector = new Vector();
			vector.add(_exmCode + "|" + _exmName + "|" + _extId + "|" + _extName);
			HashMap map = new HashMap();
			map.put(_extName, vector);
			examMap.put(_exmName, map);
			vector = null;
			map = null;
		} else {
			HashMap map = (HashMap)examMap.get(_exmName);
			if (map.containsKey(_extName)) {
				Vector vector = (Vector)map.get(_extName);
				vector.add(_exmCode + "|" + _exmName + "|" + _extId + "|" + _extName);
				map.put(_extName, vector);
				vector = null;
			} else {
				Vector vector = new Vector();
				vector.add(_exmCode + "|" + _exmName + "|" + _extId + "|" + _extName);
				map.put(_extName, vector);
				vector = null;
			}
			examMap.put(_exmName, map);
		}
	}

	/**
	 * Same layout as addExamElement, but keyed by the procedure code in the select box model and
	 * the outer map, and by category code in the inner map.
	 */
	public void addProcdureElement(String _proName, String _proCode, String _catName, String _catCode, String _specName, String _specCode, String _hosName) {
		if (examMap == null) {
			examMap = new HashMap();
		}

		if (dcm.getIndexOf(_proCode) < 0) {
			dcm.addElement(_proCode);
			Vector vector = new Vector();
			String value = _proName + "|" + _proCode + "|" + _catName + "|" + _catCode;
			
			// Rows get seven fields when a specialty name is given and four otherwise, e.g.
			// "Scan|P1|Imaging|C1".
			if (_specName != null) {
				value += "|" + _specName + "|" + _specCode + "|" + _hosName;
			}
			vector.add(value);
			value = null;
			HashMap map = new HashMap();
			map.put(_catCode, vector);
			vector = null;
			examMap.put(_proCode, map);
			map = null;
		} else {
			HashMap map = (HashMap)examMap.get(_proCode);
			if (map.containsKey(_catCode)) {
				Vector vector = (Vector)map.get(_catCode);
				String value = _proName + "|" + _proCode + "|" + _catName + "|" + _catCode;
				
				if (_specName != null) {
					value += "|" + _specName + "|" + _specCode + "|" + _hosName;
				}
				vector.add(value);
				value = null;
				map.put(_catCode, vector);
				vector = null;
			} else {
				Vector vector = new Vector();
				String value = _proName + "|" + _proCode + "|" + _catName + "|" + _catCode;
				
				if (_specName != null) {
					value += "|" + _specName + "|" + _specCode + "|" + _hosName;
				}
				vector.add(value);
				value = null;
				map.put(_catCode, vector);
				vector = null;
			}
			examMap.put(_proCode, map);
			map = null;
		}		
	}
	
	public String[] getProcdureElement(String _proCode) {
		if (_proCode == null) {
			return null;
		}
		if (examMap == null || examMap.isEmpty()) {
			return null;
		}
		
		String[] value = null;
		
		// Searches every stored row, including rows from addExamElement, whose second field is the
		// exam name.
		Iterator itr = examMap.keySet().iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
			HashMap map = (HashMap)examMap.get(key);
			
			Iterator vitr = map.keySet().iterator();
			while (vitr.hasNext()) {
				Vector vector = (Vector)map.get(vitr.next());
				// Inner values are Vectors of joined rows, so each row is split and its second
				// field (the procedure code) is compared.
				for (int i = 0 ; i < vector.size() ; i++) {
					String[] fields = vector.get(i).toString().split("\\|", -1);
					if (fields.length >= 4 && _proCode.equals(fields[1])) {
						// A later match overwrites an earlier one, so with several matches the
						// last one reached in HashMap iteration order wins; the specialty fields
						// are dropped.
						value = new String[] {fields[0], fields[1], fields[2], fields[3]};
					}
				}
				key = null;
				vector = null;
			}
			
			map = null;
		}
		
		itr = null;
		return value;
	}
	
	/**
	 * Adding entries does not reload the visible list, so this is needed after the add calls.
	 */
	public void finishAdding() {
		if (selectBox.getSelectedIndex() > -1)
			freshList(selectBox.getSelectedItem().toString());
	}
	
	/**
	 * Null is refused; duplicates are kept.
	 */
	public boolean addListener(ExamListListener _listener) {
		if (_listener == null)
			return false;
		if (listeners == null)
			listeners = new Vector();
		
		return listeners.add(_listener);
	}

	/**
	 * Removes only the first occurrence, and returns false if no listener was ever added.
	 */
	public boolean removeListener(ExamListListener _listener) {
		if (_listener == null)
			return false;
		if (listeners == null)
			return false;

		return listeners.remove(_listener);
	}
	
	public void setVisible(boolean _visible, boolean _finishAdding) {
		this.setVisible(_visible);
		if (_finishAdding) {
			this.finishAdding();
		}
	}
	
	public void doLayout() {
		super.doLayout();

		Dimension size = getSize();
		// Pins the 50x24 button 5 pixels from the right edge and 3 from the bottom; on a 300x200
		// panel it sits at (245, 173).
		addButton.setBounds(size.width - 55, size.height - 27, 50, 24);

		size = null;		
	}
	
	public void actionPerformed(ActionEvent _ae) {
		Object source = _ae.getSource();
		if (source.equals(selectBox)) {
			freshList(selectBox.getSelectedItem().toString());
			// Clears the search text so it does not seem to filter the newly loaded group.
			searchArea.field.setText("");
		}
		source = null;
	}

	public void keyReleased(KeyEvent _ke) {
		String value = searchArea.field.getText();
		if (value != null) {
			if (value.length() == 0) {
				// Once the field is empty, any key release, e.g. Backspace, restores the
				// unfiltered list.
				if (selectBox.getSelectedIndex() > -1)
					freshList(selectBox.getSelectedItem().toString());
			} else {
				// Key code 10 is Enter, so a filter is applied only on Enter. The text is then
				// selected so the next typing replaces it.
				if (_ke.getKeyCode() == 10) {
					if (selectBox.getSelectedIndex() > -1) {
						freshList(selectBox.getSelectedItem().toString(), value);
						searchArea.field.selectAll();
					}
				}
			}
		}
		value = null;
	}
	
	public void keyPressed(KeyEvent _ke) {		
	}
	
	public void keyTyped(KeyEvent _ke) {
	}

	public void mouseClicked(MouseEvent _me) {
		Object obj = _me.getSource();
		// A search button click does the same as pressing Enter in the field.
		if (obj.equals(searchArea.search)) {
			String value = searchArea.field.getText();
			if (value != null && value.length() != 0) {
				if (selectBox.getSelectedIndex() > -1) {
					freshList(selectBox.getSelectedItem().toString(), value);
					searchArea.field.selectAll();
				}
			}
			
			value = null;
		} else if (obj.equals(addButton)) {
			// Nothing fires when the scroll list has no selection.
			Object value = pspe.getSelectedItem();
			if (value != null) {
				fireExamAddedEvent(value);
			}
			
			value = null;
		}
		obj = null;
	}
	
	/**
	 * The scroll list calls this; a non-null item goes to the listeners just as with the Add
	 * button.
	 */
	public void itemSelected(Object _obj) {
		if (_obj != null)
			fireExamAddedEvent(_obj);
	}

	public void mouseEntered(MouseEvent _me) {
	}

	public void mouseExited(MouseEvent _me) {
	}

	public void mousePressed(MouseEvent _me) {
	}

	public void mouseReleased(MouseEvent _me) {
	}
}
