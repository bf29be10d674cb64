package com.obvalin.listener;

import com.obvalin.model.PayoutDetails;

/**
 * A payout-methods view, given the payout details once they change.
 */
public interface PayoutMethodListener {
    void payoutMethod(PayoutDetails payoutDetails);
}
