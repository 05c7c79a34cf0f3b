/*
 * Retypes a copied rule as DEF, since the copy constructor leaves every copy UNDEFINED.
 */
package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public  class DefSubstitutionRule extends SubstitutionRule{

  protected DefSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.DEF);
    setValue("");
  }
}
