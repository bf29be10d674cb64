/*
 * The payouts screen (HomeActivity's side menu, request 559): a tab with the payout history
 * (PayTmHistoryFragment) and one with the payout methods (PayTmMethodsFragment). It keeps the
 * agent's transfer mode, given as the "transferMode" extra, follows what the methods tab changes
 * (PayTmDetailsActivity's result, request 560) or deletes, and hands the mode back to HomeActivity
 * as "payout_mode".
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.PayTmPayoutAdapter
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnPayoutDelete
import com.obvalin.listener.PayoutMethodListener
import com.obvalin.model.PayoutDetails
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayoutActivity : BaseActivity(), OnPayoutDelete, View.OnClickListener {

    private var payoutMethodListener: PayoutMethodListener? = null
    private var transferMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout)
        transferMode = intent.getIntExtra("transferMode", 0)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // PayTmPayoutAdapter holds the history first, then the methods
        val tabTitles = arrayOf(Restring.getString(this, R.string.history), Restring.getString(this, R.string.paytm))
        viewPager.adapter = PayTmPayoutAdapter(tabTitles, supportFragmentManager)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        Utils.setOnClickListener(this, findViewById(R.id.llBack))
    }

    /** The methods tab, told of the details the details screen returns. */
    fun OnPaymentMethodChangeListener(listener: PayoutMethodListener) {
        payoutMethodListener = listener
    }

    override fun onPayoutDelete() {
        transferMode = -1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Codes.Request.OPEN_PAYTM_DETAILS && resultCode == Activity.RESULT_OK && data != null) {
            val payoutDetails = data.getParcelableExtra<PayoutDetails>("payout_mode")
            // only a saved method becomes the agent's transfer mode
            if (payoutDetails != null && data.getBooleanExtra("is_data_updated", false)) {
                transferMode = payoutDetails.transferMode
            }
            payoutMethodListener?.payoutMethod(payoutDetails)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.llBack) performBackAction()
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        setResult(Activity.RESULT_OK, Intent().putExtra("payout_mode", transferMode))
        Transition.exit(this)
    }
}
