/*
 * Lets the user search for a place by typing, shows the suggestions in a list and returns the
 * picked place to the calling screen. Text changes are debounced through a Handler and runnable,
 * then sent as an autocomplete request whose parameters depend on the fleet's map configuration.
 * Choosing a suggestion with a place ID first fetches its coordinates from a place-details
 * request. Either way, onSearchPicked packs the location and address into the result intent and
 * closes the screen, while back returns a cancelled result.
 */
package com.obvalin.utility.placeapi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.subtask.Location
import com.obvalin.retrofit2.ApiResponseCallback
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.placeapi.model.GeocodeAddress
import com.obvalin.utility.placeapi.model.Predictions
import retrofit2.Call

class PlaceSearchActivity : BaseActivity(), PlaceSearchAdapter.OnItemListener, TextWatcher, View.OnClickListener {

    private lateinit var ivDelete: AppCompatImageButton
    internal lateinit var llSearch: LinearLayout
    internal lateinit var llAddressListParent: LinearLayout
    private lateinit var etSearch: AppCompatEditText
    internal lateinit var rlNoSearchResult: RelativeLayout
    internal lateinit var tvNoSearchResults: TextView
    internal lateinit var rvSearchList: RecyclerView
    private lateinit var vLogoSeparator: View

    private var placeSearchAdapter: PlaceSearchAdapter? = null
    /**
     * Holds the list last handed to onListRefreshed, or null when results are cleared or a request
     * failed.
     */
    private var predictionList: ArrayList<Predictions>? = null

    /**
     * Text of the last search that ran, used to skip a repeat request for the same text in any
     * letter case.
     */
    private var lastSearch = ""
    private var searchRunnable: Runnable? = null
    private var searchHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_search)
        initViews()
    }

    private fun initViews() {
        predictionList = ArrayList()
        rvSearchList = findViewById(R.id.rvSearchList)
        etSearch = findViewById(R.id.etSearch)
        ivDelete = findViewById(R.id.ivDelete)
        llSearch = findViewById(R.id.llSearch)
        rlNoSearchResult = findViewById(R.id.rlNoSearchResult)
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults)
        vLogoSeparator = findViewById(R.id.vLogoSeperator)
        llAddressListParent = findViewById(R.id.llAddressListParent)
        vLogoSeparator.visibility = View.GONE
        rvSearchList.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        llSearch.visibility = View.INVISIBLE
        etSearch.addTextChangedListener(this)
        // Both the clear button and the back row go through onClick, which dispatches on the view
        // id.
        Utils.setOnClickListener(this, ivDelete, findViewById(com.RescueMate.Driver.R.id.llBack))
        placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
        rvSearchList.layoutManager = LinearLayoutManager(this)
        rvSearchList.adapter = placeSearchAdapter
        // Runs the search for the current text once typing pauses
        searchRunnable = Runnable {
            lastSearch = Utils.get(etSearch)
            onSearchUpdate(lastSearch)
        }
        // Created on the main thread, so the debounced search runs there and may touch views
        // directly.
        searchHandler = Handler()
        etSearch.requestFocus()
    }

    override fun onDestroy() {
        // Drops any pending debounced search so it cannot run after the activity is destroyed.
        if (searchRunnable != null) searchHandler?.removeCallbacks(searchRunnable!!)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The caller gets RESULT_CANCELED with no data, unlike onSearchPicked which sends
        // RESULT_OK.
        setResult(RESULT_CANCELED)
        Transition.exit(this)
    }

    override fun onAddressSelected(prediction: Predictions) {
        // A suggestion with a place ID needs a details call to fill in its coordinates; one
        // without is returned as it is.
        if (Utils.hasData(prediction.placeID)) {
            getPlaceDetails(prediction)
        } else onSearchPicked(prediction)
    }

    /**
     * Builds the autocomplete query from the keyword, the current position and the channel;
     * provider fields are added only when a map config exists.
     */
    private fun getSearchRequest(searchKeyword: String): Map<String, String> {
        val fleetInfo = AppManager.getInstance().fleetInfo
        val mapConfig = fleetInfo.mapConfig
        val params = CommonParams.Builder()
                .add("text", searchKeyword)
                .add("currentlatitude", LocationUtils.LATITUDE)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(this))
                .add("currentlongitude", LocationUtils.LONGITUDE)
        if (mapConfig != null) {
            // When mapConfig is present its jungleMap must be non-null, or the !! throws.
            params.add("skip_cache", mapConfig.jungleMap!!.skip_cache)
            params.add("fm_token", mapConfig.jungleMap!!.android_fm_key)
            params.add("options", mapConfig.type)
            // The type picks the provider credentials: 1 sends hereMap's app id and code, 2 sends
            // googleMap credentials and 3 sends the mapBox token.
            if (mapConfig.type == 1) {
                params.add("app_id", mapConfig.hereMap!!.appId)
                params.add("app_code", mapConfig.hereMap!!.appCode)
            } else if (mapConfig.type == 2) {
                // Client id and signature are sent only when both have data; if either is missing
                // the plain apiKey is sent.
                if (Utils.hasData(mapConfig.googleMap!!.clientId) && Utils.hasData(mapConfig.googleMap!!.signature)) {
                    params.add("client_id", mapConfig.googleMap!!.clientId)
                    params.add("signature", mapConfig.googleMap!!.signature)
                } else params.add("api_key", mapConfig.googleMap!!.apiKey)
            } else if (mapConfig.type == 3) {
                params.add("access_token", mapConfig.mapBox!!.accessToken)
            }
        }
        return params.build().map
    }

    private fun onSearchUpdate(searchKeyword: String) {
        // Stops before touching the views when offline or when no map key is set, so the list
        // stays as it was.
        if (isInternetAndMapKeyNotAvailable()) {
            return
        }
        llSearch.visibility = View.VISIBLE
        rvSearchList.visibility = View.VISIBLE
        llAddressListParent.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        vLogoSeparator.visibility = View.GONE
        val placeApiAutoCompleteCall = RestClient.getJungleMapsApi().getAddressFromJunglePlaceApi(getSearchRequest(searchKeyword))
        placeApiAutoCompleteCall.enqueue(object: ApiResponseCallback<Pair<String, ArrayList<Predictions>>?>(this, false, true) {
            override fun onSuccess(responseCode: Int, message: String?, response: Pair<String, ArrayList<Predictions>>?) {
                // A slow reply for older text is not shown. For example, if the reply for "par"
                // arrives after the field reads "paris", the list is left unchanged.
                if (searchKeyword.equals(Utils.get(etSearch), ignoreCase = true)) {
                    onListRefreshed(response!!.second)
                }
                twoDecimal(response!!.first)
            }

            override fun onError(call: Call<Pair<String, ArrayList<Predictions>>?>?, error: Throwable) {
                // A failed request empties the list before the base callback handles the error.
                onListRefreshed(null)
                super.onError(call, error)
            }
        })

    }

    /**
     * Replaces the held list and refreshes the adapter. The separator and the clear button show
     * only when there is at least one prediction.
     */
    internal fun onListRefreshed(predictionList: ArrayList<Predictions>?) {
        this.predictionList = predictionList
        vLogoSeparator.visibility = if (predictionList != null && predictionList.isNotEmpty()) View.VISIBLE else View.GONE
        ivDelete.visibility = if (predictionList == null || predictionList.isEmpty()) View.INVISIBLE else View.VISIBLE
        if (placeSearchAdapter == null) {
            placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
            rvSearchList.adapter = placeSearchAdapter
        } else placeSearchAdapter?.refreshAdapterDataSet(predictionList)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        if (searchRunnable != null) searchHandler!!.removeCallbacks(searchRunnable!!)
        // Searches start only past two characters. One or two characters neither search nor clear
        // the list, and only empty text clears it.
        if (s.toString().length > 2) {
            // Each keystroke cancels the pending run and posts a new one, so only the text left
            // after SEARCH_INTERVAL of no typing is searched. Text equal to lastSearch, ignoring
            // case, is not searched again.
            if (!lastSearch.equals(Utils.get(etSearch), ignoreCase = true)) if (searchHandler != null && searchRunnable != null) searchHandler!!.postDelayed(searchRunnable!!, Constants.SEARCH_INTERVAL.toLong())
        } else if (s.toString().isEmpty()) {
            // Reset so that typing the same text again after clearing triggers a new search.
            lastSearch = ""
            onListRefreshed(null)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivDelete -> onDeleteSearch()
            com.RescueMate.Driver.R.id.llBack -> onBackPressed()
        }
    }

    private fun onDeleteSearch() {
        vLogoSeparator.visibility = View.GONE
        // Setting empty text fires afterTextChanged, which already resets lastSearch and clears
        // the list; the explicit call below does the same.
        etSearch.setText("")
        onListRefreshed(null)
    }

    private fun isInternetAndMapKeyNotAvailable(): Boolean {
        // The network is checked first, so when offline only that snackbar shows, even if the map
        // key is also missing.
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text))
            return true
        }
        // Returning false guarantees that fleetInfo.map is non-null with a key, which
        // getPlaceDetailsRequest relies on when it reads map!!.
        if (AppManager.getInstance().fleetInfo.map != null && !Utils.isEmpty(AppManager.getInstance().fleetInfo.map!!.googleKey)) return false
        Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
        return true
    }

    /**
     * Unlike the search request, this one always carries api_key from fleetInfo.map and sends
     * neither skip_cache nor options.
     */
    private fun getPlaceDetailsRequest(prediction: Predictions): Map<String, String> {
        val fleetInfo = AppManager.getInstance().fleetInfo
        val mapConfig = fleetInfo.mapConfig
        val params = CommonParams.Builder()
                .add("placeId", prediction.placeID)
                .add("api_key", AppManager.getInstance().fleetInfo.map!!.googleKey)
                .add("currentlatitude", LocationUtils.LATITUDE)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(this))
                .add("currentlongitude", LocationUtils.LONGITUDE)
        if (mapConfig != null) {

            params.add("fm_token", mapConfig.jungleMap!!.android_fm_key)
            if (mapConfig.type == 1) {
                params.add("app_id", mapConfig.hereMap!!.appId)
                params.add("app_code", mapConfig.hereMap!!.appCode)
            } else if (mapConfig.type == 2) {
                if (Utils.hasData(mapConfig.googleMap!!.clientId) && Utils.hasData(mapConfig.googleMap!!.signature)) {
                    params.add("client_id", mapConfig.googleMap!!.clientId)
                    params.add("signature", mapConfig.googleMap!!.signature)
                } else params.add("api_key", mapConfig.googleMap!!.apiKey)
            } else if (mapConfig.type == 3) {
                params.add("access_token", mapConfig.mapBox!!.accessToken)
            }
        }
        return params.build().map
    }

    private fun getPlaceDetails(prediction: Predictions) {
        if (isInternetAndMapKeyNotAvailable()) {
            return
        }
        // Hides the keyboard after a 200 ms delay.
        Handler().postDelayed({ Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch) }, 200)
        llSearch.visibility = View.VISIBLE
        val placeDetailCall: Call<GeocodeAddress> = RestClient.getJungleMapsApi().getPlaceDetailsFromPlaceID(getPlaceDetailsRequest(prediction))
        placeDetailCall.enqueue(object: ApiResponseCallback<GeocodeAddress?>(this, true, true) {
            override fun onSuccess(responseCode: Int, message: String?, response: GeocodeAddress?) {
                twoDecimal(response!!.twoDecimal)
                // Coordinates are copied only when the first result exists; otherwise the
                // prediction keeps whatever location it already had. The prediction's location
                // must be non-null, or the !! throws.
                if (response.results != null && response.results!!.isNotEmpty() && response.results!![0] != null) {
                    prediction.location!!.latitude = response.results!![0]!!.geometry!!.location!!.lat
                    prediction.location!!.longitude = response.results!![0]!!.geometry!!.location!!.lng
                }
                onSearchPicked(prediction)
            }

            override fun onError(call: Call<GeocodeAddress?>?, error: Throwable) {
                super.onError(call, error)
                // A failed details call still returns the suggestion, with its original location.
                onSearchPicked(prediction)
            }
        })
    }

    internal fun onSearchPicked(prediction: Predictions) {
        llSearch.visibility = View.INVISIBLE
        val bundle = Bundle()
        var address = prediction.address
        // Prefixes the name when the address lacks it. For example, name "Central Park" and
        // address "New York" give "Central Park, New York", while address "Central Park West"
        // stays unchanged.
        if (Utils.hasData(address) && Utils.hasData(prediction.name) && !address!!.contains(prediction.name!!)) {
            address = "${prediction.name}, $address"
        }
        // The caller reads the location under the Location class name and the text under
        // "address"; the location may be null.
        bundle.putParcelable(Location::class.java.name, prediction.location)
        bundle.putString("address", address)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }
}
