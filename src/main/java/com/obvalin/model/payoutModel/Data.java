package com.obvalin.model.payoutModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of payout transactions (getPaytmTransactions) and the total number of them.
 */
public class Data {

    @SerializedName("transaction_history")
    private ArrayList<TransactionHistoryItem> transactionHistory;
    @SerializedName("total_count")
    private int totalCount;

    public ArrayList<TransactionHistoryItem> getTransactionHistory() {
        return transactionHistory;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
