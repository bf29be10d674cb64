/*
 * Models the payout account as Gson reads it from the response and writes it back. Each field maps
 * to its JSON key through SerializedName or through its own name. The outer class is read-only and
 * holds the account id, the list of still-needed field ids and two nested blocks. The nested
 * LegalEntity, Dob, Address and BankDetails have setters, so a form can fill them in before the
 * object is sent. LegalEntity holds a business address and a personal address of the same Address
 * type, plus a date of birth and a verification block.
 */
package com.obvalin.model.kycdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The agent's payout account (getStripeDetailsFleet): the legal entity, the bank account and the
 * fields the provider still needs ({@code fields_needed}, dotted ids such as
 * {@code legal_entity.address.city}). It is sent back as JSON under the same keys.
 */
public class KycDetails {

    @SerializedName("account_id")
    private String accountId;
    @SerializedName("legal_entity")
    private LegalEntity legalEntity;
    @SerializedName("bank_details")
    private BankDetails bankDetails;
    /**
     * Each id is a dotted path of JSON keys; for example, legal_entity.address.city names the city
     * of the Address under legalEntity. Nothing in this class matches the ids against fields.
     */
    @SerializedName("fields_needed")
    private ArrayList<String> fieldsNeeded;

    public String getAccountId() {
        return accountId;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public BankDetails getBankDetails() {
        return bankDetails;
    }

    public ArrayList<String> getFieldsNeeded() {
        return fieldsNeeded;
    }

    /**
     * The person or company owning the account; {@code type} is "individual" or "company".
     */
    public static class LegalEntity {

        /**
         * Kept as the raw string. One class serves both kinds of owner, so a company's business
         * name and tax id sit beside a person's names and ssn_last_4.
         */
        private String type;
        @SerializedName("first_name")
        private String firstName;
        @SerializedName("last_name")
        private String lastName;
        private String email;
        private String phone;
        private String company_phone;
        @SerializedName("business_name")
        private String businessName;
        /**
         * Declared as Object because the key can hold a number when parsed, or the text the agent
         * typed when set. Gson parses a JSON number into an Object field as a Double.
         */
        @SerializedName("business_tax_id")
        private Object taxId;
        @SerializedName("ssn_last_4")
        private String ssnLast4;
        @SerializedName("personal_id_number")
        private String personalIdNumber;
        /**
         * Dob and both addresses have no setters here. They are changed through the objects that
         * getDob, getAddress and getPersonalAddress return, and those stay null if the response
         * left them out.
         */
        private Dob dob;
        private Address address;
        @SerializedName("personal_address")
        private Address personalAddress;
        private Verification verification;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getCompany_phone() {
            return company_phone;
        }

        public void setCompany_phone(String company_phone) {
            this.company_phone = company_phone;
        }

        public String getBusinessName() {
            return businessName;
        }

        public void setBusinessName(String businessName) {
            this.businessName = businessName;
        }

        /**
         * @return the tax id on file as a whole number (0 when there is none), or the text entered
         */
        public Object getTaxId() {
            // A numeric id arrives as a Double, so 123456789 would print as 1.23456789E8;
            // converting any Number to a long gives back 123456789. A fraction is cut off, so 12.7
            // becomes 12. Strings and null are returned unchanged.
            return taxId instanceof Number ? (Object) ((Number) taxId).longValue() : taxId;
        }

        public void setTaxId(Object taxId) {
            this.taxId = taxId;
        }

        public String getSsnLast4() {
            return ssnLast4;
        }

        public void setSsnLast4(String ssnLast4) {
            this.ssnLast4 = ssnLast4;
        }

        public String getPersonalIdNumber() {
            return personalIdNumber;
        }

        public void setPersonalIdNumber(String personalIdNumber) {
            this.personalIdNumber = personalIdNumber;
        }

        public Dob getDob() {
            return dob;
        }

        public Address getAddress() {
            return address;
        }

        public Address getPersonalAddress() {
            return personalAddress;
        }

        public Verification getVerification() {
            return verification;
        }

        public void setVerification(Verification verification) {
            this.verification = verification;
        }
    }

    /**
     * A date of birth; {@code month} is 1-based.
     */
    public static class Dob {

        /**
         * These are plain ints, so a part missing from the JSON reads as 0. Values are stored as
         * given, with no range checks.
         */
        private int day;
        private int month;
        private int year;

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }
    }

    /**
     * Used for both the business and the personal address. postal_code is the only renamed key;
     * the other fields use their own names as JSON keys.
     */
    public static class Address {

        private String city;
        private String line1;
        private String line2;
        @SerializedName("postal_code")
        private String postalCode;
        private String state;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getLine1() {
            return line1;
        }

        public void setLine1(String line1) {
            this.line1 = line1;
        }

        public String getLine2() {
            return line2;
        }

        public void setLine2(String line2) {
            this.line2 = line2;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    public static class BankDetails {

        /**
         * The account and routing numbers are strings, so leading zeros survive the round trip.
         * Country and currency use their field names as JSON keys.
         */
        @SerializedName("account_number")
        private String accountNumber;
        private String country;
        private String currency;
        @SerializedName("routing_number")
        private String routingNumber;

        public String getAccountNumber() {
            return accountNumber;
        }

        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getRoutingNumber() {
            return routingNumber;
        }

        public void setRoutingNumber(String routingNumber) {
            this.routingNumber = routingNumber;
        }
    }
}
