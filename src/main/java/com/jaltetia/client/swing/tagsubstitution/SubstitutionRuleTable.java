/*
 * Shows the rule list as a JTable bound to its own SubstitutionRuleTableModel. Adding, inserting,
 * replacing, deleting and looking up rules are all passed to that model, which owns the list and
 * keeps it free of duplicates.
 */
package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class SubstitutionRuleTable extends JTable{
    private SubstitutionRuleTableModel model;
    public SubstitutionRuleTable(){
        super();
        model=new SubstitutionRuleTableModel();
        setModel(model);
        // Column 2 shows "type/direction". Its maximum width is capped at the preferred width of a
        // label holding a sample of that shape.
        TableColumn col_rule=getColumnModel().getColumn(2);
        JLabel ruletxt=new JLabel("###/###");
        col_rule.setMaxWidth(ruletxt.getPreferredSize().width);
    }
    public void addRule(SubstitutionRule r){
        model.addRule(r);
    }
    public void insertRule(int row_number, SubstitutionRule rule) {
        model.insertRule(row_number, rule);
    }
    public void setRule(int row_number, SubstitutionRule rule) {
        model.setRule(row_number, rule);
    }
    /**
     * Null entries are skipped, and the model drops any rule already present.
     */
    public void addRules(SubstitutionRule r[]){
        for(int i=0;i<r.length;i++)
            if(null!=r[i])
                addRule(r[i]);
    }
    public boolean deleteRule(SubstitutionRule r){
        return model.deleteRule(r);
    }
    public SubstitutionRule getRule(int row_number) {
        return model.getRule(row_number);
    }
}
