package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The wallet screen's data (getAgentWalletData): the transactions of the day and the balances.
 */
public class WalletData {

    @SerializedName("transaction_history")
    private ArrayList<Transaction> transactionHistory;
    @SerializedName("wallet_balance")
    private ArrayList<Wallet> walletBalance;

    public ArrayList<Transaction> getTransactionHistory() {
        return transactionHistory;
    }

    public ArrayList<Wallet> getWalletBalance() {
        return walletBalance;
    }
}
