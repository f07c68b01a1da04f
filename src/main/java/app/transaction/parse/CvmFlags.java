/*
 * Holds the signature and online flags derived from a CVM result code. They start with signature
 * off and online on, and applyCvmCode updates them from the code's leading byte.
 */
package app.transaction.parse;

public class CvmFlags {

    private boolean signatureFlag = false;
    private boolean onlineFlag = false;
    private boolean pinFlag = false;

    /**
     * These starting values are kept whenever the code is null, shorter than two characters, or
     * not in any of the listed groups.
     */
    public CvmFlags() {
        this.signatureFlag = false;
        this.onlineFlag = true;
        this.pinFlag = false;
    }

    // Sets the flags from the first byte (two hex digits) of the CVM result.
    public void applyCvmCode(String code) {
        if (code != null
                && !code.isEmpty()
                && code.length() > 1) {
            String cvm = code.substring(0, 2);
            // The pair is parsed as base 16. For example, "1E" gives 30 and sets signature off and
            // online on, while "42" gives 66 and sets signature on and online off. A non-hex pair
            // throws NumberFormatException.
            int cvmCode = Integer.parseInt(cvm, 16);
            if ((cvmCode & 0) == 1) {
                pinFlag = true;
            } else if (cvmCode == 0x01
                    || cvmCode == 0x41
                    || cvmCode == 0x02
                    || cvmCode == 0x42) {
                signatureFlag = true;
                onlineFlag = false;
            } else if (cvmCode == 0x04 || cvmCode == 0x44) {
                signatureFlag = true;
                onlineFlag = false;
            } else if (cvmCode == 0x03
                    || cvmCode == 0x05
                    || cvmCode == 0x43
                    || cvmCode == 0x45) {
                signatureFlag = true;
                onlineFlag = true;
            } else if (cvmCode == 0x1E || cvmCode == 0x5E) {
                signatureFlag = false;
                onlineFlag = true;
            } else if (cvmCode == 0x1F || cvmCode == 0x5F) {
                signatureFlag = false;
                onlineFlag = false;
            }
        }
    }

    public boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public boolean getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(boolean onlineFlag) {
        this.onlineFlag = onlineFlag;
    }
}
