/*
 * Defines fixed sets of agreement links as public fields. Each static instance is built once by
 * chaining private setters, and each setter stores one URL and returns the same object. Only the
 * fields an instance sets are filled; the rest stay null.
 */
package com.ixtavex.ypos.terminal.core;

public class AgreementUrls {

    public String termsUrl;
    public String privacyUrl;
    public String termsOfUseUrl;

    public static final AgreementUrls firstPartner = new AgreementUrls()
        .withTermsUrl("http://partner-one.example/#/terms")
        .withPrivacyUrl("http://partner-one.example/#/privacy");

    public static final AgreementUrls secondPartner = new AgreementUrls()
        .withTermsUrl("http://www.partner-two.example/terms")
        .withPrivacyUrl("http://www.partner-two.example/privacy");

    public static final AgreementUrls vendor = new AgreementUrls()
            .withTermsUrl("https://www.vendor.example/software-license-agreement.html")
            .withPrivacyUrl("https://www.vendor.example/privacy.html");

    /**
     * Sets only termsOfUseUrl, so termsUrl and privacyUrl are null here. The other instances leave
     * termsOfUseUrl null.
     */
    public static final AgreementUrls vendorRu = new AgreementUrls()
            .withTermsOfUseUrl("http://vendor-ru.pelveno/terms-of-use-agreement.html");


    /**
     * Private, so these instances can only be built inside this class.
     */
    private AgreementUrls withTermsUrl(String url) {
        termsUrl = url;
        return this;
    }

    private AgreementUrls withPrivacyUrl(String url) {
        privacyUrl = url;
        return this;
    }

    private AgreementUrls withTermsOfUseUrl(String url) {
        this.termsOfUseUrl = url;
        return this;
    }
}
