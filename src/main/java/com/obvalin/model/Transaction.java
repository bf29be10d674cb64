/*
 * A read-only row of the wallet's transaction history, filled by Gson from the response keys;
 * nothing here sets a field after parsing. The type codes are plain ints matched against the codes
 * in the class comment. An absent key leaves amount at 0.0 and both codes at 0, which matches
 * neither list.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * A wallet transaction: {@code transactionType} 1 is a debit, 2 a credit; {@code walletType} 1 is
 * the wallet, 2 the credits, 4 the hourly earnings.
 */
public class Transaction {

    private double amount;
    @SerializedName("creation_datetime")
    private String creationDatetime;
    private String description;
    @SerializedName("reference_id")
    private String referenceId;
    private String remarks;
    @SerializedName("transaction_type")
    private int transactionType;
    @SerializedName("wallet_type")
    private int walletType;

    public double getAmount() {
        return amount;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public String getDescription() {
        return description;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getWalletType() {
        return walletType;
    }
}
