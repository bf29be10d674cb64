package com.obvalin.model.kycdetails;

import com.google.gson.annotations.SerializedName;

/**
 * The identity verification of a payout account: its status ({@code Constants.StripeAccountStatus}
 * id) and the documents (file paths once picked) sent for it.
 */
public class Verification {

    private int status;
    private String document;
    @SerializedName("document_back")
    private String documentBack;
    @SerializedName("additional_document")
    private String additionalDocument;

    public int getStatus() {
        return status;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getDocumentBack() {
        return documentBack;
    }

    public void setDocumentBack(String documentBack) {
        this.documentBack = documentBack;
    }

    public String getAdditionalDocument() {
        return additionalDocument;
    }

    public void setAdditionalDocument(String additionalDocument) {
        this.additionalDocument = additionalDocument;
    }
}
