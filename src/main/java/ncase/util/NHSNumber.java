/*
 * Checks an NHS number and holds it in 3-3-4 form. The constructor rejects null, counts digits,
 * reduces the input to ten plain digits, checks the last digit against a modulus 11 sum of the
 * first nine, and stores the dashed form. The public getters rebuild their output from that stored
 * form.
 */
package ncase.util;

import java.util.StringTokenizer;

/**
 * Validate and format the in-memory representation of an NHS number. The
 * number is normalized to the 10 digit sequence and stored in the standard
 * 3-3-4 format.
 */
public class NHSNumber {
   private String num;

   public NHSNumber(String num) throws NHSNumberException {
      if (num == null)
         throw new NHSNumberException("NHS Number is null");

      // Only a value that passes every check is stored, so num is always the dashed 12-character
      // form.
      this.num = doModulus11ValidityCheck (num);
   }

   private String doModulus11ValidityCheck (String num) throws NHSNumberException {
      int weight = 10, sum = 0;

      // Digits are counted anywhere in the string, so separators do not count toward the ten.
      if (countDigits(num) != 10)
         throw new NHSNumberException("NHS Number Must be 10 digits");

      num = getNormalizedForm(num);

      // Weights run from 10 down to 2. For "1234567881" the sum is 208.
      for (int nCount = 0; nCount < 9; nCount++)
         sum += Integer.parseInt(num.substring(nCount, nCount + 1)) * weight--;

      // For that sum, 208 % 11 = 10 and 11 - 10 = 1, which matches the last digit. A remainder of
      // 0 gives 11, which maps to 0. A remainder of 1 gives 10, which can never be a check digit.
      sum = 11 - (sum % 11);
      if (sum == 11)
         sum = 0;
      else if (sum == 10)
         throw new NHSNumberException("NHS Number Invalid(10)");

      if (Integer.parseInt(num.substring(9)) != sum)
         throw new NHSNumberException("NHS Number Invalid");

      return getStandardForm(num);
   }

   private int countDigits(String num) {
      char c;
      int digits = 0;

      for (int i = 0; i < num.length(); i++) {
         c = num.charAt(i);
         if (c >= '0' && c <= '9')
            digits++;
      }
      return digits;
   }

   public String getStandardForm() {
      try {
         return getStandardForm(this.num);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Ten characters are split as 3-3-4. Twelve characters must tokenize into three groups on '-'
    * or space, and are then rebuilt with dashes.
    */
   private String getStandardForm(String num) throws NHSNumberException {
      if (num.length() == 10) {
         return new StringBuffer().append(num.substring(0, 3)).append("-")
               .append(num.substring(3, 6)).append("-").append(
                     num.substring(6)).toString();
      }
      if (num.length() == 12) {
         StringTokenizer tok = new StringTokenizer(num, "- ");
         if (tok.countTokens() != 3)
            throw new NHSNumberException("NHS Number Format<" + num + ">");
         return new StringBuffer().append(num.substring(0, 3)).append("-")
               .append(num.substring(4, 7)).append("-").append(
                     num.substring(8)).toString();
      }
      throw new NHSNumberException("NHS Number Error<" + num + ">");
   }

   /**
    * Returns null, after printing the stack trace, if the stored form cannot be parsed.
    */
   public String getNormalizedForm() {
      try {
         return getNormalizedForm(this.num);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return null;
   }

   private String getNormalizedForm(String num) throws NHSNumberException {
      if (num.length() == 10)
         return num;
      // Characters at positions 3 and 7 are taken to be the separators and are dropped.
      if (num.length() == 12) {
         StringTokenizer tok = new StringTokenizer(num, "- ");
         if (tok.countTokens() != 3)
            throw new NHSNumberException("NHS Number Format<" + num + ">");
         return new StringBuffer().append(num.substring(0, 3)).append(
               num.substring(4, 7)).append(num.substring(8)).toString();
      }
      throw new NHSNumberException("NHS Number Error<" + num + ">");
   }


   public String toString() {
      return new StringBuffer().append("NHS Number[").append(this.num).append("]").toString();
   }
}
