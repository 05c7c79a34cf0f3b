/*
 * A SWAP rule built from a parsed rule's tag, ae, direction and conditions, with an empty value.
 */
package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public class SwapSubstitutionRule extends SubstitutionRule{

  public SwapSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.SWAP);
    setValue("");
  }
}
