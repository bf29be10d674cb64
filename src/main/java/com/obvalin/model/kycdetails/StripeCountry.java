package com.obvalin.model.kycdetails;

/**
 * A country a payout account can be opened in, with its currencies (comma-separated).
 */
public class StripeCountry {

    private String code;
    private String name;
    private String currencies;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCurrencies() {
        return currencies;
    }
}
