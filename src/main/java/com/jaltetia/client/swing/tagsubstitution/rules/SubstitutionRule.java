package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

/**
 * This is the base class for all subsutition rules
 */
public class SubstitutionRule {

  public static void main(String[] args) {
    String rule = "[0x0008][0x0060][ae].[cond].![ncond].def.in";
    System.out.println(SubstitutionRule.getRule(rule,"ffff"));
  }

  /**
   * Writes the completed rule to a Hdr object
   */
  public void flushRule(Hdr h){
    // The key built by getKey is used, so rules with the same key replace each other in the Hdr.
    h.put(getKey(),getValue());
  }

  public String getKey(){
    StringBuffer key = new StringBuffer();
    key.append(tag);
    key.append("[");
    key.append(ae);
    key.append("]");
    // Null or blank conditions are left out of the key entirely.
    if ((null != cond) && !(cond.trim().equals(""))) {
      key.append(".[");
      key.append(cond);
      key.append("]");
    }
    if ((null != ncond) && !(ncond.trim().equals(""))) {
      key.append(".![");
      key.append(ncond);
      key.append("]");
    }
    key.append(".");
    // A rule made with no type still gives a key, using "undefined".
    if (null == ruleType) {
      key.append("undefined");
    } else {
      key.append(ruleType.toString());
    }
    key.append(".");
    key.append(direction);
    return key.toString();
  }

  public String toString(){
    StringBuffer b = new StringBuffer();
    b.append(getKey()).append("=").append(getValue());
    return b.toString();
  }

  private static boolean isOldStyle(String tag){
    int counter = 0;
    char[] chars = tag.toCharArray();
    for (int j = 0; j < chars.length; j++) {
      if (chars[j] == '['){
        counter++ ;
      }
    }
    // Exactly two '[' means a tag with no ae part, which then matches any ae ("*").
    if (counter == 2){
      return true;
    }
    return false;
  }

  public static SubstitutionRule getRule(String def, String ruleValue) {
    try {
      String tag = null;
      String ruleType = null;
      String ae = null;
      String remains = null;
      String cond = null;
      String ncond = null;
      String ds = null;

      int iDot1 = def.indexOf(".");

      String tagAndAe1 = def.substring(0, iDot1);

      //Check to see it is an old style definition
      if (isOldStyle(tagAndAe1)){
        ae = "*";
        tag = tagAndAe1;
      } else {

        int iaeS = tagAndAe1.lastIndexOf("[");
        int iaeE = tagAndAe1.lastIndexOf("]");
        ae = tagAndAe1.substring(iaeS + 1, iaeE);
        ae = ae.toUpperCase();
        // Removes the ae and its two brackets from the end, e.g. "[0x0008][0x0060][CT]" leaves
        // "[0x0008][0x0060]".
        tag = tagAndAe1.substring(0, tagAndAe1.length() - (ae.length() + 2));
      }

      remains = def.substring(iDot1 + 1);

      //are the next section either the cond or ncond
      String[] l2 = StringUtil.splitDelimitedString(remains, ".");

      //Peel off cond and ncond in any order
      for (int x = 0; x < 2; x++) {
        if (l2[x].startsWith("[")) {
          String s = l2[x];
          remains = remains.substring(s.length());
          cond = s.substring(1, s.length() - 1);
        }
        else if (l2[x].startsWith("![")) {
          String s = l2[x];
          // The extra 1 also removes the dot after the ncond part, unlike the cond branch.
          remains = remains.substring(s.length() + 1);

          ncond = s.substring(2, s.length() - 1);
        }
      }

      if (remains.startsWith(".")){
        remains = remains.substring(1);
      }

      int iDot2 = remains.indexOf(".");

      ruleType = remains.substring(0,iDot2);

      ds = remains.substring(iDot2 + 1);

      SubstitutionRuleType srt = SubstitutionRuleType.getRuleType(ruleType);
      SubstitutionRule sr = new SubstitutionRule(tag,srt,ae,ds);

      sr.setCond(cond);
      sr.setNcond(ncond);

      // The rule is copied into the right subclass before setValue, so ALT and SUB split the value
      // into a list.
      sr = getProperRuleType(sr,srt);
      sr.setValue(ruleValue);
      return sr;
    } catch (Exception x){
      x.printStackTrace();
      NCaseUI.trace("SubstitutionRule","getRule() - could not parse bad rule: "+def+"="+ruleValue,3);
    }
    return null;
  }

  public static SubstitutionRule getProperRuleType(SubstitutionRule in, SubstitutionRuleType t){
    SubstitutionRule ret = in;
    // Numeric rule type codes: 0 alt, 1 set, 2 swap, 3 sub, 4 def, 5 ipp, 6 bvi
    switch (t.getRuleType()){
      case 0:
        ret = new AltSubstitutionRule(ret);
        break;
      case 1:
        ret = new SetSubstitutionRule(ret);
        break;
      case 2:
        ret = new SwapSubstitutionRule(ret);
        break;
      case 3:
        ret = new SubSubstitutionRule(ret);
        break;
      case 4:
        ret = new DefSubstitutionRule(ret);
        break;
      case 5:
        ret = new ImagePositionSubstitutionRule(ret);
        break;
      case 6:
        ret = new BVIRule(ret);
        break;
      default:
        // The input rule is returned unchanged but marked UNDEFINED.
        in.setRuleType(SubstitutionRuleType.UNDEFINED);
        break;
    }
    return ret;
  }

  public static SubstitutionRule getBlankRule(){
    return new AltSubstitutionRule(new SubstitutionRule());
  }

  public static final String INWARD = "in";
  public static final String OUTWARD = "out";

  private SubstitutionRuleType ruleType;
  private String tag;
  private String ae;
  private String direction = INWARD;
  private String cond;
  private String ncond;
  private String value;

  private SubstitutionRule(String tag, SubstitutionRuleType ruleType, String ae, String direction) {
    this.tag = tag;
    this.ruleType = ruleType;
    this.ae = ae;
    this.direction = direction;
    // Any direction other than "in" or "out", including null, falls back to "in".
    if ((null == this.direction) || (
        !(this.direction.equals(INWARD)) &&
        !(this.direction.equals(OUTWARD)))
    ){
      this.direction = INWARD;
    }
    cond = "";
    ncond = "";
  }

  /**
   * Creates an empty Substitution Rule
   */
  private SubstitutionRule(){
    this("", null,"","in");
  }

  /**
   * Creates a new object which is a copy of the passed in object
   */
  protected SubstitutionRule(SubstitutionRule aRule) {
    // The type starts as UNDEFINED; each subclass sets its own type after this call.
    this(aRule.getTag(), SubstitutionRuleType.UNDEFINED, aRule.getAe(),aRule.getDirection());
    setCond(aRule.getCond());
    setNcond(aRule.getNcond());
  }


  /**
   * Determines whether this object is 'equal to' the passed in object
   */
  public boolean equals(Object aObject){
    if (null == aObject){ return false; }
    if (this == aObject){ return true; }
    //First check aObject is the correct class
    if ( aObject instanceof SubstitutionRule ){
      SubstitutionRule sr = (SubstitutionRule)aObject;
      // Cond, ncond and value are not compared, so rules that differ only in these count as equal.
      if (this.ae.equals( sr.ae ) &&
          this.tag.equals( sr.tag ) &&
          this.direction.equals( sr.direction ) &&
          this.ruleType == sr.ruleType ){
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the ae.
   */
  public String getAe() {
    return ae;
  }

  /**
   * Sets the ae.
   * @param ae The ae to set.
   */
  public void setAe(String ae) {
    this.ae = ae;
  }

  /**
   * Returns the cond.
   */
  public String getCond() {
    return cond;
  }

  /**
   * Sets the cond.
   * @param cond The cond to set.
   */
  public void setCond(String cond) {
    this.cond = cond;
  }

  /**
   * Returns the direction.
   */
  public String getDirection() {
    return direction;
  }

  /**
   * Sets the direction.
   * @param direction The direction to set.
   */
  public void setDirection(String direction) {
    this.direction = direction;
  }

  /**
   * Returns the ncond.
   */
  public String getNcond() {
    return ncond;
  }

  /**
   * Sets the ncond.
   * @param ncond The ncond to set.
   */
  public void setNcond(String ncond) {
    this.ncond = ncond;
  }

  /**
   * Returns the ruleType.
   */
  public SubstitutionRuleType getRuleType() {
    return ruleType;
  }

  /**
   * Sets the ruleType.
   * @param ruleType The ruleType to set.
   */
  public void setRuleType(SubstitutionRuleType ruleType) {
    this.ruleType = ruleType;
  }

  /**
   * Returns the tag.
   */
  public String getTag() {
    return tag;
  }

  /**
   * Sets the tag.
   * @param tag The tag to set.
   */
  public void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Returns the value.
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets the value.
   * @param value The value to set.
   */
  public void setValue(String value) {
    this.value = value;
  }

}
