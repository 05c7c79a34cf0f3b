package reporting.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import ncase.util.NCaseUI;

public class PersistentDropDown extends JComboBox {

	/* fields */
	private String mPropertyName;
	private Vector mItems;
	private int mMaxStored;
	private int mCols;


	/* constructors */
	public PersistentDropDown(String name, int max)
	{
		super();
		mItems = new Vector();

		mMaxStored = max;
		mPropertyName = name;
		int stored;

		// A negative max loads every stored entry and also lifts the limit on new ones.
		if (max < 0) // load all
			stored = NCaseUI.getVectorSize(mPropertyName);
		else stored = Math.min(NCaseUI.getVectorSize(mPropertyName), mMaxStored);

		// setup model with stored items
		String[] items = new String[stored];
		for (int i=0; i<stored; i++)
		{
			// Entries are stored as indexed keys, e.g. name "host" gives "host[0]", "host[1]".
			String key = mPropertyName+"["+i+"]";
			String item = NCaseUI.getString(key);
		
			mItems.add(item);
		}
		// The model shares the mItems vector, so insertItemAt and removeItemAt change mItems too.
		DefaultComboBoxModel model = new DefaultComboBoxModel(mItems);
		this.setModel(model);
		setEditable(true); // so they can edit in new items
	}

	public PersistentDropDown(String name)
	{
		this(name,-1); // default is NO limit
	}

	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		String newItem = (String)getSelectedItem();
		if (!mItems.contains(newItem))
		{
			// at the limit: replace the first entry
			if ((mItems.size() >= mMaxStored) && (mMaxStored >= 0))
			{
				removeItemAt(0);
				NCaseUI.addProperty(mPropertyName+"[0]",newItem);
			}
			else
				NCaseUI.addProperty(mPropertyName+"["+mItems.size()+"]", newItem);
			
			// New items always go to the top of the list.
			insertItemAt(newItem,0);
		}
	}


	/** Sets the preferred width as a number of (widest) characters;
	* 0 or less keeps the default width.
	*/
	public void setColumns(int max)
	{
		mCols = max;
	}

	public int getColumns()
	{
		return mCols;
	}
	public Dimension getPreferredSize()
	{
		// Widest character advance, so 10 columns at 8 pixels give a preferred width of 80.
		int w = getFontMetrics(getFont()).getMaxAdvance();
		Dimension d = super.getPreferredSize();

		if (mCols > 0)
			d.width = mCols*w;

		return d;
	}

}
