/*
 * Mutable holder of the card details one transaction carries, exposed through plain getters and
 * setters that store values without checks. Boxed types let expiry date and the card-present flag
 * stay null when not supplied. The nested Type enum pairs each entry method with a one-character
 * code string.
 */
package com.welrador.dejapay.models;

public class DejavooTransactionCardData {
    private Type entType;
    private String pan;
    private String track1;
    private String track2;
    private Integer expiryDate;
    private String avs;
    private String zip;
    private String cvv;
    private Boolean cardPresent;

    public static enum Type {
        /**
         * getValue returns the code, e.g. Swipe gives "2", while name and toString still give the
         * constant name.
         */
        Manual("1"), Swipe("2"), Contactless("3");

        private String value;

        private Type(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    public Type getEntType() {
        return entType;
    }

    public void setEntType(Type entType) {
        this.entType = entType;
    }

    public String getPAN() {
        return pan;
    }

    public void setPAN(String pan) {
        this.pan = pan;
    }

    public String getTrack1() { return track1; }
    public void setTrack1(String track1) { this.track1 = track1; }

    public String getTrack2() { return track2; }
    public void setTrack2(String track2) { this.track2 = track2; }

    public Integer getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Integer expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getAVS() {
        return avs;
    }

    public void setAVS(String avs) {
        this.avs = avs;
    }

    public String getZIP() {
        return zip;
    }

    public void setZIP(String zip) {
        this.zip = zip;
    }

    public String getCVV() { return cvv; }

    public void setCVV(String cvv) { this.cvv = cvv; }

    public Boolean getCardPresent() { return cardPresent; }

    public void setCardPresent(Boolean cardPresent) { this.cardPresent = cardPresent; }
}
