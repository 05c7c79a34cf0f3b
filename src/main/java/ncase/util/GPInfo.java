package ncase.util;

/**
 *
 * <p>
 * Describes a single General Practitioner.
 * <br>
 * <br>
 *
 */
public class GPInfo {

    public String code, name, practice, pctCode, pctAddress, status, joinedPracticeDate, address, phones;
    public String type;

    /**
     * @param code general practitioner code
     * @param name general practitioner name
     * @param practice GP practice (name)
     * @param pctCode PCT code
     * @param pctAddress PCT address
     */
    public GPInfo(String code, String name, String practice, String pctCode, String pctAddress) {
        // This form passes nine arguments with a null status, a joined date of "0" and an empty
        // address, while the six-argument form below passes ten.
        this(code, "GP", name, practice, pctCode, pctAddress, null, "0", "");
    }

    /**
     * @param code general practitioner code
     * @param type GP type
     * @param name general practitioner name
     * @param practice GP practice (name)
     * @param pctCode PCT code
     * @param pctAddress PCT address
     */
    public GPInfo(String code, String type, String name, String practice, String pctCode, String pctAddress) {
        // Status is null, the joined date "0", and address and phones are empty.
        this(code, type, name, practice, pctCode, pctAddress, null, "0", "", "");
    }

    /**
     * @param code general practitioner code
     * @param type GP type
     * @param name general practitioner name
     * @param practice GP practice (name)
     * @param pctCode PCT code
     * @param pctAddress PCT address
     * @param status status
     * @param joinedPracticeDate date the practitioner joined the practice
     */
    public GPInfo(String code, String type, String name, String practice, String pctCode, String pctAddress, String status, String joinedPracticeDate) {
        // Address and phones default to empty strings rather than null.
        this(code, type, name, practice, pctCode, pctAddress, status, joinedPracticeDate, "", "");
    }

    /**
     * @param code general practitioner code
     * @param type GP type
     * @param name general practitioner name
     * @param practice GP practice (name)
     * @param pctCode PCT code
     * @param pctAddress PCT address
     * @param status status
     * @param joinedPracticeDate date the practitioner joined the practice
     * @param address address
     */
    public GPInfo(String code, String type, String name, String practice, String pctCode, String pctAddress, String status, String joinedPracticeDate, String address) {
        this(code, type, name, practice, pctCode, pctAddress, status, joinedPracticeDate, address, "");
    }

    /**
     * @param code general practitioner code
     * @param type GP type
     * @param name general practitioner name
     * @param practice GP practice (name)
     * @param pctCode PCT code
     * @param pctAddress PCT address
     * @param status status
     * @param joinedPracticeDate date the practitioner joined the practice
     * @param address address
     * @param phones phone numbers
     */
    public GPInfo(String code, String type, String name, String practice, String pctCode, String pctAddress, String status, String joinedPracticeDate, String address, String phones) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.practice = practice;
        this.pctCode = pctCode;
        this.pctAddress = pctAddress;
        this.status = status;
        this.joinedPracticeDate = joinedPracticeDate;
        this.address = address;
        this.phones = phones;
    }

    /**
     * Two general practitioners are the same when their codes are identical.
     */
    public boolean equals(Object o) {
        // This also returns false for null.
        if (!(o instanceof GPInfo)) {
            return false;
        }
        GPInfo gpi = (GPInfo) o;
        // Only the code is compared; a null code makes this throw. hashCode is derived from the
        // code as well, so equal objects land in the same hash bucket.
        return this.code.equals(gpi.code);
    }

    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    public String toString() {
        return "GPInfo[" + code + "," + type + "," + name + "," + practice + "," + pctCode + "," + pctAddress + "," + status + "," + joinedPracticeDate + "," + address + "," + phones + "]";
    }
}
