/*
 * Provides map helpers: straight-line distances in meters, kilometers and miles, a decoder from an
 * encoded polyline to coordinates, an HMAC-SHA1 URL signer, and a reverse lookup from a coordinate
 * to an address. The distance helpers chain, so miles come from kilometers, which come from
 * meters. On failure they return 0.0 instead of throwing. Reverse lookup builds its query from the
 * fleet's map configuration in getSearchRequest and sends it asynchronously through the REST
 * client. It reports the outcome only through the supplied callback and shows a snackbar for most
 * failures.
 */
package com.obvalin.metering.utils

import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Base64
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.BaseModel
import com.obvalin.utility.placeapi.model.Predictions
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object MapUtils {

    private val TAG = MapUtils::class.java.name


    /**
     * Location.distanceTo returns meters as a float, which is widened to Double. Any exception
     * leaves the result at 0.0.
     */
    @JvmStatic
    fun distanceInMeters(start: LatLng, end: LatLng): Double {
        var meters = 0.0
        try {
            val locationA = Location("locationA")
            locationA.latitude = start.latitude
            locationA.longitude = start.longitude

            val locationB = Location("locationA")
            locationB.latitude = end.latitude
            locationB.longitude = end.longitude

            meters = locationA.distanceTo(locationB).toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return meters
    }

    /**
     * Divides the meter distance by 1000, e.g. 1500 m gives 1.5 km. A failed meter lookup already
     * yields 0.0, so this then returns 0.0 too.
     */
    @JvmStatic
    fun distanceInKM(start: LatLng, end: LatLng): Double {
        var km = 0.0
        try {
            km = distanceInMeters(start, end) / 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return km
    }

    /**
     * Converts kilometers with the factor 0.621371, e.g. 10 km gives 6.21371 miles.
     */
    @JvmStatic
    fun distanceInMiles(start: LatLng, end: LatLng): Double {
        var miles = 0.0
        try {
            miles = distanceInKM(start, end) * 0.621371
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return miles
    }

    /**
     * If either Location is null the distance is 0.0, which callers cannot tell apart from two
     * identical points.
     */
    @JvmStatic
    fun distanceInMeters(start: Location?, end: Location?): Double {
        var meters = 0.0
        if (start != null && end != null) {
            try {
                meters = start.distanceTo(end).toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return meters
    }


    /**
     * generate signature for Google maps
     *
     * @param urlToSign
     *
     * An URL path and query. For example, `"/maps/api/geocode/json?address=New+York&client=clientID"`.
     * @param signatureKey
     *
     * Your valid signing key.
     * @return The generated signature.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    @JvmStatic
    private fun generateGoogleSignature(urlToSign: String, signatureKey: String): String {
        // The key uses the URL-safe Base64 alphabet, so '-' and '_' are mapped back to '+' and '/'
        // before decoding. A key that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        val binaryKey = Base64.decode(signatureKey.replace('-', '+').replace('_', '/'), Base64.DEFAULT)

        val algorithm = "HmacSHA1"
        val sk = SecretKeySpec(binaryKey, algorithm)

        val mac = Mac.getInstance(algorithm)
        mac.init(sk)

        // The HMAC-SHA1 is computed over the URL bytes in the platform default charset and encoded
        // as standard Base64. The two replaces below turn it into the URL-safe alphabet the key
        // arrived in.
        var result = Base64.encodeToString(mac.doFinal(urlToSign.toByteArray()), Base64.DEFAULT)
        result = result.replace('+', '-')
        result = result.replace('/', '_')
        return result
    }


    // Decodes an encoded polyline string into a list of coordinates
    @JvmStatic
    fun decodeDirectionsPolyline(encoded: String): List<LatLng> {

        // Each point is stored as a pair of deltas from the previous one, so lat and lng
        // accumulate across the loop in units of 1e-5 degrees. An empty string returns an empty
        // list.
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character minus 63 gives a 6-bit chunk: the low 5 bits are data, added
                // least significant chunk first, and bit 0x20 means more chunks follow. A string
                // that ends inside a value pushes index past the end, and the call throws.
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit carries the sign, and an odd result is negative. For example 'A' gives
            // 2, so +1, and '@' gives 1, so inv(0) = -1. The input "A@" therefore yields the point
            // (0.00001, -0.00001).
            val dlat = if (result and 1 == 0) result shr 1 else (result shr 1).inv()
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 == 0) result shr 1 else (result shr 1).inv()
            lng += dlng

            // The running integer totals are scaled to degrees only here, so rounding error does
            // not build up from point to point.
            val p = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(p)
        }
        return poly
    }


    /**
     * Builds the reverse-search query from the coordinates, a fixed zoom of 18, offering 1, the
     * app channel, and then credentials chosen by mapConfig.type. Without a mapConfig only these
     * base fields are sent. With one, jungleMap must be non-null or the !! throws, and
     * getGAPIAddress catches that.
     */
    @JvmStatic
    private fun getSearchRequest(context: Context, latLng: LatLng): Map<String, String> {
        val fleetData = AppManager.getInstance().fleetInfo
        val mapConfig = fleetData.mapConfig
        val builder = CommonParams
                .Builder()
                .add("lat", latLng.latitude.toString())
                .add("lng", latLng.longitude.toString())
                .add("zoom", 18)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(context))
        if (mapConfig != null) {
            val jungleMap = mapConfig.jungleMap
            builder.add("fm_token", jungleMap!!.android_fm_key)
            builder.add("options", mapConfig.type)
            // Type 1 sends the hereMap app_id and app_code. Type 2 sends client_id and signature
            // only when both are present, and api_key otherwise. Type 3 sends the mapBox
            // access_token, and any other type sends only options.
            if (mapConfig.type == 1) {
                builder.add("app_id", mapConfig.hereMap!!.appId)
                builder.add("app_code", mapConfig.hereMap!!.appCode)
            } else if (mapConfig.type == 2) {
                if (!Utils.hasData(mapConfig.googleMap!!.clientId) || !Utils.hasData(mapConfig.googleMap!!.signature)) {
                    builder.add("api_key", mapConfig.googleMap!!.apiKey)
                } else {
                    builder.add("client_id", mapConfig.googleMap!!.clientId)
                    builder.add("signature", mapConfig.googleMap!!.signature)
                }
            } else if (mapConfig.type == 3) {
                builder.add("access_token", mapConfig.mapBox!!.accessToken)
            }
        }

        return builder.build().map
    }

    /**
     * The address goes to callback.onDataObtained and every failure goes to callback.onFailure.
     * context must be an Activity, because snackbars are shown on it. When offline, only a
     * snackbar appears and the callback is never called. A null callback just skips the callback
     * steps.
     */
    @JvmStatic
    fun getGAPIAddress(context: Context, latLng: LatLng, callback: ApiCallBack<String>?) {
        if (!NetworkUtils.isDeviceOnline(context)) {
            com.obvalin.utility.Utils.snackBar(context as Activity, context.getString(R.string.not_connected_to_internet_text))
            return
        }
        try {
            // The call is enqueued, so this method returns at once and the outcome arrives later
            // through the anonymous Callback.
            RestClient.getJungleMapsApi().getJungleMapsSearchReverse(getSearchRequest(context, latLng))
                    .enqueue(object : Callback<BaseModel> {
                        override fun onResponse(call: Call<BaseModel>, response: Response<BaseModel>) {
                            if (response.body() != null) {
                                try {
                                    val model = response.body()!!.toResponseModel(Predictions::class.java)
                                    if (callback != null) {
                                        // A body whose address is empty is reported as
                                        // no_data_found through the callback only, without a
                                        // snackbar.
                                        if (!com.obvalin.utility.Utils.isEmpty(model.address)) {
                                            callback.onDataObtained(model.address!!)
                                        } else {
                                            callback.onFailure(context.getString(R.string.no_data_found))
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A body that cannot be converted to Predictions is reported
                                    // with the server's own message, both to the callback and in a
                                    // snackbar.
                                    e.printStackTrace()
                                    if (callback != null) {
                                        callback.onFailure(response.body()!!.message)
                                    }
                                    com.obvalin.utility.Utils.snackBar(context as Activity,
                                            response.body()!!.message)
                                }

                            } else {
                                // A null body, which Retrofit gives for unsuccessful HTTP codes,
                                // is treated as no data.
                                if (callback != null) {
                                    callback.onFailure(context.getString(R.string.no_data_found))
                                }
                                com.obvalin.utility.Utils.snackBar(context as Activity,
                                        context.getString(R.string.no_data_found))
                            }
                        }

                        // Transport failures such as timeouts or a lost connection arrive here and
                        // are shown as a generic error.
                        override fun onFailure(call: Call<BaseModel>, t: Throwable) {
                            com.obvalin.utility.Utils.snackBar(context as Activity,
                                    context.getString(R.string.some_error_occurred))
                            if (callback != null) {
                                callback.onFailure(context.getString(R.string.some_error_occurred))
                            }
                        }
                    })
        } catch (e: Exception) {
            // Exceptions thrown while building or enqueueing the call, such as a null jungleMap in
            // getSearchRequest, get the same generic error.
            e.printStackTrace()
            if (callback != null) {
                callback.onFailure(context.getString(R.string.some_error_occurred))
            }
            com.obvalin.utility.Utils.snackBar(context as Activity, context.getString(R.string.some_error_occurred))
        }

    }

}
