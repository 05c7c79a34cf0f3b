/*
 * Copies a parsed rule and marks it IPP; getRule then replaces the empty value with the parsed
 * one.
 */
package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

public class ImagePositionSubstitutionRule extends SubstitutionRule{

  protected ImagePositionSubstitutionRule(SubstitutionRule rule) {
    super(rule);
    setRuleType(SubstitutionRuleType.IPP);
    setValue("");
  }
}
