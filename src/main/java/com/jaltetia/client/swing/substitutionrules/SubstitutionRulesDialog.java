/*
 * An empty public class with no fields, methods or constructors.
 */
package com.jaltetia.client.swing.substitutionrules;

public class SubstitutionRulesDialog {}
