/*
 * Shows the user's saved payout method (UPI, bank account or Paytm) as three checkboxes with one
 * info card per mode, and lets the user pick, change or delete it. onCreateView binds the views,
 * registers the fragment with the host PayoutActivity, and fetches the saved details. Whether that
 * fetch succeeds or fails, setData runs; it wires the checkbox listeners and shows the card for
 * the returned transferMode. Choosing or changing a mode opens PayTmDetailsActivity with a
 * payout_mode of 1, 2 or 3, and the host later pushes new details back through payoutMethod. A
 * delete clears every card and all local state, then notifies the host.
 */
package com.obvalin.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.PayTmDetailsActivity
import com.obvalin.activities.PayoutActivity
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.listener.OnPayoutDelete
import com.obvalin.listener.PayoutMethodListener
import com.obvalin.model.PayoutDetails
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Implements PayoutMethodListener so the host activity can hand this fragment updated details
 * through payoutMethod.
 */
class PayTmMethodsFragment : BaseFragmentX(), PayoutMethodListener {

    /**
     * Assigned only in onCreateView, and only when an activity is attached; deletePaymentMethod's
     * success callback reads it.
     */
    lateinit var onPayoutDelete: OnPayoutDelete

    /**
     * One card container per mode; after setUnderLayVisibility runs for a valid mode, exactly one
     * is visible.
     */
    lateinit var vUpiUnderLay: LinearLayout
    lateinit var vBankDetailsUnderLay: LinearLayout
    lateinit var vPaytmUnderLay: LinearLayout

    lateinit var tvPaytmInfo1: TextView
    lateinit var tvPaytmInfo2: TextView
    lateinit var tvUpiInfo1: TextView
    lateinit var tvUpiInfo2: TextView
    lateinit var tvBankInfo1: TextView
    lateinit var tvBankInfo2: TextView
    lateinit var tvBankInfo3: TextView

    lateinit var btnPaytmChange: Button
    lateinit var btnPaytmDelete: Button
    lateinit var btnUpiChange: Button
    lateinit var btnUpiDelete: Button
    lateinit var btnBankChange: Button
    lateinit var btnBankDelete: Button

    /**
     * Behave as a single-choice group: each click handler and each branch of setUnderLayVisibility
     * unchecks the other two boxes by hand.
     */
    lateinit var cbUpi: CheckBox
    lateinit var cbBankDetails: CheckBox
    lateinit var cbPaytm: CheckBox

    private var mContext: Context? = null
    /**
     * Last known saved method. It is null before the fetch returns, after a fetch with no result,
     * and after a delete. Every change or select action passes it as a Parcelable to the details
     * screen.
     */
    private var payoutDetails: PayoutDetails? = null

    // 1 = UPI, 2 = bank, 3 = Paytm, -1 = none
    private var selectedMode = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_paytm_methods, container, false)
        initView(root)
        // The host must be a PayoutActivity and also implement OnPayoutDelete; otherwise the cast
        // on the delete line throws ClassCastException. Registering here is what lets the activity
        // call payoutMethod back.
        if (activity != null) {
            val activity = this.activity as PayoutActivity?
            activity?.OnPaymentMethodChangeListener(this)
            onPayoutDelete = this.activity as OnPayoutDelete
        }
                // The response callbacks write to the views, so initView must have bound them
                // before this call.
                getPaytmDetails()
        return root
    }

    private fun initView(rootView: View) {
        vUpiUnderLay = rootView.findViewById(R.id.vUpiUnderLay)
        vBankDetailsUnderLay = rootView.findViewById(R.id.vBankDetailsUnderLay)
        vPaytmUnderLay = rootView.findViewById(R.id.vPaytmUnderLay)
        tvPaytmInfo1 = rootView.findViewById(R.id.tvPaytmInfo1)
        tvPaytmInfo2 = rootView.findViewById(R.id.tvPaytmInfo2)
        tvUpiInfo1 = rootView.findViewById(R.id.tvUpiInfo1)
        tvUpiInfo2 = rootView.findViewById(R.id.tvUpiInfo2)
        tvBankInfo1 = rootView.findViewById(R.id.tvBankInfo1)
        tvBankInfo2 = rootView.findViewById(R.id.tvBankInfo2)
        tvBankInfo3 = rootView.findViewById(R.id.tvBankInfo3)
        btnPaytmChange = rootView.findViewById(R.id.btnPaytmChange)
        btnPaytmDelete = rootView.findViewById(R.id.btnPaytmDelete)
        btnUpiChange = rootView.findViewById(R.id.btnUpiChange)
        btnUpiDelete = rootView.findViewById(R.id.btnUpiDelete)
        btnBankChange = rootView.findViewById(R.id.btnBankChange)
        btnBankDelete = rootView.findViewById(R.id.btnBankDelete)
        cbUpi = rootView.findViewById(R.id.rbUpi)
        cbBankDetails = rootView.findViewById(R.id.rbBankDetails)
        cbPaytm = rootView.findViewById(R.id.rbPaytm)

        // All three change buttons open the same screen with the same request code. Only
        // payout_mode tells them apart: 3 for Paytm, 2 for bank, 1 for UPI, matching the
        // transferMode values handled in setUnderLayVisibility.
        btnPaytmChange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putInt("payout_mode", 3)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
            }
        })

        btnBankChange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putInt("payout_mode", 2)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
            }
        })

        btnUpiChange.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putInt("payout_mode", 1)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
            }
        })

        // All three delete buttons send the same request. It carries only the access token and no
        // mode, so it removes whatever account the server holds for that token.
        btnPaytmDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                deletePaymentMethod()
            }
        })
        btnUpiDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                deletePaymentMethod()
            }
        })
        btnBankDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                deletePaymentMethod()
            }
        })
    }

    private fun deletePaymentMethod() {
        // requireActivity throws if the fragment is detached when the button is tapped.
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(requireActivity())).build()
        val apiInterface = RestClient.getApiInterface(activity)
        apiInterface.deletePayoutAccount(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                // Resetting selectedMode to -1 means the next tap on any checkbox matches no
                // current mode, so it opens the details screen instead of re-showing a card.
                vUpiUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                cbPaytm.isChecked = false
                cbBankDetails.isChecked = false
                cbUpi.isChecked = false
                payoutDetails = null
                selectedMode = -1
                // Tells the host activity the account is gone so it can update its own state.
                onPayoutDelete.onPayoutDelete()
            }

            // A failed delete leaves the cards, checkboxes and payoutDetails as they were.
            override fun failure(error: APIError<*>?) {

            }
        })
    }

    private fun getPaytmDetails() {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity)).build()
        val apiInterface = RestClient.getApiInterface(activity)
        apiInterface.getPaytmDetails(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, true, false) {
            override fun success(commonResponse: CommonResponse?) {
                // The parsed model replaces payoutDetails, and setData then renders it.
                payoutDetails = commonResponse?.toResponseModel(PayoutDetails::class.java) as PayoutDetails
                setData()
            }

            override fun failure(error: APIError<*>?) {
                // setData runs even on failure so the checkbox listeners still get attached.
                // payoutDetails keeps its previous value, which is null on first load.
                setData()
            }
        })
    }

    companion object {

        @JvmStatic
        fun newInstance(): PayTmMethodsFragment {
            return PayTmMethodsFragment()
        }
    }

    /**
     * Listeners are re-set on every call, replacing the earlier ones. For example, transferMode 2
     * sets selectedMode to 2 and shows the bank card with the bank box checked.
     */
    private fun setData() {
        setListeners()
        if (payoutDetails != null) {
            selectedMode = payoutDetails!!.transferMode
            setUnderLayVisibility(payoutDetails!!.transferMode)
        }
    }

    /**
     * Each handler, on a check, clears the other boxes. If the mode differs from selectedMode, it
     * hides all cards and opens the details screen; otherwise it re-shows that mode's card. For
     * example, with selectedMode 3, tapping UPI opens the screen with payout_mode 1, while tapping
     * Paytm calls setUnderLayVisibility(3).
     */
    private fun setListeners() {
        cbUpi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if ((view as CompoundButton).isChecked) {
                    cbBankDetails.isChecked = false
                    cbPaytm.isChecked = false

                    if (selectedMode != 1) {
                        vUpiUnderLay.visibility = View.GONE
                        vBankDetailsUnderLay.visibility = View.GONE
                        vPaytmUnderLay.visibility = View.GONE

                        val bundle = Bundle()
                        bundle.putInt("payout_mode", 1)
                        bundle.putParcelable("payment_details_data", payoutDetails)
                        Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
                    } else setUnderLayVisibility(1)
                } else {
                    // The tap has just unchecked this box, so flipping it here re-checks it. A
                    // checked box therefore cannot be cleared by tapping it again.
                    cbUpi.isChecked = !cbUpi.isChecked
                }
            }
        })

        cbBankDetails.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if ((view as CompoundButton).isChecked) {
                    cbUpi.isChecked = false
                    cbPaytm.isChecked = false

                    if (selectedMode != 2) {
                        vUpiUnderLay.visibility = View.GONE
                        vBankDetailsUnderLay.visibility = View.GONE
                        vPaytmUnderLay.visibility = View.GONE

                        val bundle = Bundle()
                        bundle.putInt("payout_mode", 2)
                        bundle.putParcelable("payment_details_data", payoutDetails)
                        Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
                    } else setUnderLayVisibility(2)
                } else {
                    cbBankDetails.isChecked = !cbBankDetails.isChecked
                }
            }
        })

        cbPaytm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if ((view as CompoundButton).isChecked) {
                    cbUpi.isChecked = false
                    cbBankDetails.isChecked = false

                    if (selectedMode != 3) {
                        vUpiUnderLay.visibility = View.GONE
                        vBankDetailsUnderLay.visibility = View.GONE
                        vPaytmUnderLay.visibility = View.GONE

                        val bundle = Bundle()
                        bundle.putInt("payout_mode", 3)
                        bundle.putParcelable("payment_details_data", payoutDetails)
                        Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, Codes.Request.OPEN_PAYTM_DETAILS, bundle)
                    } else setUnderLayVisibility(3)
                } else {
                    cbPaytm.isChecked = !cbPaytm.isChecked
                }
            }
        })
    }

    /**
     * Reads payoutDetails with !!. Callers reach this only after setData's null check, or when the
     * tapped mode equals selectedMode, which is set only from non-null details. A value outside 1
     * to 3, such as -1, matches no branch and changes nothing.
     */
    private fun setUnderLayVisibility(transfer_mode: Int) {
        when (transfer_mode) {
            1 -> {
                cbUpi.isChecked = true
                cbBankDetails.isChecked = false
                cbPaytm.isChecked = false

                vUpiUnderLay.visibility = View.VISIBLE
                vPaytmUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE

                tvUpiInfo1.text = payoutDetails!!.beneficiaryPhoneNo
                tvUpiInfo2.text = payoutDetails!!.beneficiaryVPA
            }

            2 -> {
                cbUpi.isChecked = false
                cbBankDetails.isChecked = true
                cbPaytm.isChecked = false

                vBankDetailsUnderLay.visibility = View.VISIBLE
                vUpiUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE

                tvBankInfo1.text = payoutDetails!!.beneficiaryAccount
                tvBankInfo2.text = payoutDetails!!.beneficiaryPhoneNo
                tvBankInfo3.text = payoutDetails!!.beneficiaryIFSC
            }

            3 -> {
                cbUpi.isChecked = false
                cbBankDetails.isChecked = false
                cbPaytm.isChecked = true

                vPaytmUnderLay.visibility = View.VISIBLE
                vBankDetailsUnderLay.visibility = View.GONE
                vUpiUnderLay.visibility = View.GONE
                // The Paytm card shows the email alone when it is present and hides the second
                // line; otherwise it shows the name and the phone number.
                if (!Utils.isEmpty(payoutDetails!!.beneficiaryEmail)) {
                    tvPaytmInfo1.text = payoutDetails!!.beneficiaryEmail
                    tvPaytmInfo2.visibility = View.GONE
                } else {
                    tvPaytmInfo1.text = payoutDetails!!.beneficiaryName
                    tvPaytmInfo2.text = payoutDetails!!.beneficiaryPhoneNo
                    tvPaytmInfo2.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The host activity calls this with fresh details. If the value is null, setData only
     * re-attaches the listeners, and the cards and selectedMode stay as they were.
     */
    override fun payoutMethod(payoutDetails: PayoutDetails?) {
        this.payoutDetails = payoutDetails
        setData()
    }
}
