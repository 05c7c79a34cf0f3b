package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import javax.swing.JPanel;

/**
 * extended by all of the rule makers
 */
public abstract class AbstractRuleMaker extends JPanel {
	public AbstractRuleMaker() {
		super();
	}
	
	/**
	 * This constructor ignores its argument and does not call super explicitly.
	 */
	public AbstractRuleMaker(String value) {
	}
	
	public abstract String getValues();
}
