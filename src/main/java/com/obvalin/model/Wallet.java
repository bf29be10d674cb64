package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * The balance of one of the agent's wallets ({@code walletType} 1 wallet, 2 credits, 4 hourly
 * earnings).
 */
public class Wallet {

    @SerializedName("wallet_type")
    private int walletType;
    @SerializedName("wallet_name")
    private String walletName;
    @SerializedName("wallet_balance")
    private double walletBalance;

    public int getWalletType() {
        return walletType;
    }

    public String getWalletName() {
        return walletName;
    }

    public double getWalletBalance() {
        return walletBalance;
    }
}
