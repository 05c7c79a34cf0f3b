/*
 * Backs the rule table with a Vector of rules, one row per rule. The four string columns are AE
 * title, tag, "type/direction" and value. Nulls are refused and rules are unique by equals, so a
 * rule already present is ignored by add, insert and set. Each change that takes effect fires a
 * full data-changed event.
 */
package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class SubstitutionRuleTableModel extends AbstractTableModel {
    private Vector rules=new Vector();
     
    public boolean contains(SubstitutionRule r) {
        return rules.contains(r);
    }
    public Object[] toArray(Object[] r) { 
        return rules.toArray(r);
    }
    public void addRule(SubstitutionRule rule) {
        if(null!=rule && !rules.contains(rule)) {
            rules.add(rule);
            fireTableDataChanged();
        }
    }
    /**
     * A row that is negative or at least the size appends the rule instead of inserting it.
     */
    public void insertRule(int row_number, SubstitutionRule rule) {
        if(null!=rule && !rules.contains(rule)) {
            if(0<=row_number && rules.size()>row_number)
                rules.add(row_number, rule);
            else
                rules.add(rule);
            fireTableDataChanged();
        }
    }
    /**
     * Replaces the rule at that row, or appends when out of range. A rule equal to any entry,
     * including the one being replaced, changes nothing.
     */
    public void setRule(int row_number, SubstitutionRule rule) {
        if (null != rule && !rules.contains(rule)) {
            if (0 <= row_number && rules.size() > row_number)
                rules.set(row_number, rule);
           else
                rules.add(rule);
            fireTableDataChanged();
        }
    }
    
    public boolean deleteRule(SubstitutionRule r){
        boolean ans=rules.remove(r);
        if(ans)
            fireTableDataChanged();
        return ans;
    }
    /**
     * Returns null for an out-of-range row instead of throwing.
     */
    public SubstitutionRule getRule(int row_number) {
        if(0<=row_number && rules.size()>row_number)
            return (SubstitutionRule)rules.get(row_number);
        else
            return null;
    }
    static Class stringClass;
    /**
     * Every column reports String. The class is looked up once and cached in stringClass.
     */
    public Class getColumnClass(int column) {
                return (stringClass == null
		    ? (stringClass = class$("java.lang.String"))
		    : stringClass);
    }
    public String getColumnName(int col){
        switch(col){
        case 0: return "AE Title";
        case 1: return "Tag Name";
        case 2: return "Rule";
        case 3: return "Args";
        }
        return null;
    }
    public int getRowCount(){
        return rules.size();
    }
    public int getColumnCount(){
        return 4;
    }
    /**
     * Column 2 joins the type and direction, so a type T with direction "out" shows "T/out".
     */
    public Object getValueAt(int row, int col){
        SubstitutionRule r=(SubstitutionRule)rules.get(row);
        if(null!=r){
            switch(col){
            case 0: return r.getAe();
            case 1: return r.getTag();
            case 2: return r.getRuleType().toString()+"/"+r.getDirection();
            case 3: return r.getValue();
            default: return null;
            }
        }
        return null;
    }
    /**
     * Resolves a class by name and rethrows a ClassNotFoundException as NoClassDefFoundError.
     */
    static Class class$(String className) {
		try {
		    return Class.forName(className);
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
