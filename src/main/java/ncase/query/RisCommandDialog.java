package ncase.query;

import java.awt.Frame;
import java.util.Vector;

import ncase.swing.CommandPromptDialog;
import ncase.tree.RisListModel;
import ncase.util.TerminalEvent;
import ncase.util.TerminalListener;

public class RisCommandDialog extends CommandPromptDialog implements TerminalListener
{
	private RisListModel ris;
	public RisCommandDialog(Frame parent, String name)
	{
		super(parent,name);
		setTerminalListener(this);
		ris = QueryFactory.getRisConnection();
	}

	public StringBuffer[] terminalReturned(TerminalEvent te)
	{
		String s = te.getCommand();

		StringBuffer out[] = null;
		if ("exit".equalsIgnoreCase(s))
		{
			setVisible(false);
			dispose();
			out = new StringBuffer[1];
			out[0] = new StringBuffer("\u0003");
			return out;
		}
		if (s.trim().length() < 1)
		{
			out = new StringBuffer[1];
			out[0] = new StringBuffer("\n");
			return out;
		}
		
		try
		{
			Vector results = ris.doEncapsulatedQuery(s);
			out = new StringBuffer[results.size()];
			for (int i=0; i<results.size(); i++)
			{
				String ss[] = (String[])results.elementAt(i);
				out[i] = new StringBuffer();
				for (int j=0; j<ss.length; j++)
				{
					if (j>0) out[i].append("|");
					out[i].append(ss[j]);
				}
				out[i].append("\n");
			}
		}
		catch (Exception e)
		{
			out = new StringBuffer[1];
			out[0] = new StringBuffer(e.toString() + "\n");
		}
		return out;
	}

	public StringBuffer[] terminalInterrupted()
	{
		StringBuffer out[] = new StringBuffer[1];
		out[0] = new StringBuffer("^C (Interrupted)");
		return out;
	}
}
