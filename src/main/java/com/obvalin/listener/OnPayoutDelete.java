package com.obvalin.listener;

/**
 * The payout screen, told when a payout account has been deleted.
 */
public interface OnPayoutDelete {
    void onPayoutDelete();
}
