/*
 * Requests a driving route between two points through RestClient and hands the result to a
 * callback. The private request method builds a parameter map, adds provider credentials from the
 * fleet's map config, and enqueues the call. It then converts the envelope's data into
 * DirectionData.Data or reports a message. The two public methods wrap it: one turns the first
 * path's encoded points into accent-colored PolylineOptions, and the other passes that path on as
 * is. The companion object lazily creates a shared instance and chooses credential parameters by
 * provider type.
 */
package com.obvalin.utility.apis

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.jungleworks.MapConfig
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GAPIDirections {
    //*************************************************** Route Plan **********************************************************/
    // the direction between two locations
    private fun apiDirections(context: Context,
                              source: LatLng,
                              destination: LatLng,
                              callback: ApiCallBack<DirectionData.Data>) {
        // init map config params
        val fleetInfo = AppManager.getInstance().getFleetInfo(context)
        // mapConfig may be null; in that case the provider options below are not added.
        val mapConfig = fleetInfo.mapConfig
        // points holds two objects, source then destination, with coordinates stored as strings.
        val array = JSONArray()
        try {
            var `object` = JSONObject()
            `object`.put("lat", source.latitude.toString())
            `object`.put("lng", source.longitude.toString())
            array.put(`object`)
            `object` = JSONObject()
            `object`.put("lat", destination.latitude.toString())
            `object`.put("lng", destination.longitude.toString())
            array.put(`object`)
        } catch (e: JSONException) {
            // A JSON failure is only printed, and the request is still sent with whatever points
            // were added.
            e.printStackTrace()
        }
        Log.e("points==", "Point array==$array")
        // These are the base request parameters: the point array, a car driving mode, offering 1,
        // and the channel from Dependencies as type.
        val map = HashMap<String, Any>()
        map["points"] = array
        map["driving_mode"] = "car"
        map["offering"] = 1
        map["type"] = Dependencies.getChannel(context)

        // set map config params , if has data
        if (mapConfig != null) {
            // An exception here, such as a null android_fm_key reaching !! or a null credential
            // inside getMapTypeParam, skips the remaining options. The request still goes out with
            // what was already put, since options is set first and the credential map is merged
            // only after it is built.
            try {
                // options carries the provider type number that getMapTypeParam also branches on.
                map["options"] = mapConfig.type
                map.putAll(getMapTypeParam(mapConfig))
                val jungleMap = mapConfig.jungleMap
                val fmToke = jungleMap.android_fm_key
                map["fm_token"] = fmToke!!
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // enqueue is asynchronous, so apiDirections returns before either callback method runs.
        RestClient.getJungleMapsApi().getJungleMapsDirectionApi(map).enqueue(object : Callback<BaseModel?> {
            override fun onResponse(call: Call<BaseModel?>, response: Response<BaseModel?>) {
                // A null body, which Retrofit also gives for non-success responses, reports the
                // no-data string rather than a server message.
                if (response.body() != null) {
                    try {
                        // A conversion error falls to the catch, which reports the envelope's own
                        // message. The catch also covers exceptions raised inside
                        // callback.onDataObtained, including those from the wrappers below.
                        val directionResponse = response.body()!!.toResponseModel(DirectionData.Data::class.java)
                        callback.onDataObtained(directionResponse)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onFailure(response.body()!!.message)
                    }
                } else {
                    callback.onFailure(context.getString(R.string.no_data_found))
                }
            }

            override fun onFailure(call: Call<BaseModel?>, t: Throwable) {
                // Transport failures are split by connectivity. When online, Utils.assign gets
                // t.message and a generic error string; when offline, the not-connected text is
                // sent.
                if (NetworkUtils.isDeviceOnline(context)) {
                    callback.onFailure(Utils.assign(t.message, context.getString(R.string.some_error_occurred)))
                } else {
                    callback.onFailure(context.getString(R.string.not_connected_to_internet_text))
                }
            }
        })
    }

    //style poly-line options from direction call
    fun getPolyLineOptionsFromDirection(context: Context,
                                        source: LatLng,
                                        destination: LatLng,
                                        apiCallBack: ApiCallBack<PolylineOptions>) {
        apiDirections(context, source, destination, object : ApiCallBack<DirectionData.Data> {
            override fun onDataObtained(directionResponse: DirectionData.Data) {
                // decode poly-line string into lat-lang list
                val list = MapUtils.decodeDirectionsPolyline(directionResponse.paths!![0].getPoints()!!)
                // The line is drawn 8 pixels wide in the accent color resource.
                val polylineOptions = PolylineOptions().width(8f).color(ContextCompat.getColor(context, R.color.accent))
                // Each consecutive pair is added, so interior points appear twice: decoded A, B, C
                // gives A, B, B, C. A list with fewer than two points adds nothing.
                for (i in 0 until list.size - 1) {
                    polylineOptions.add(LatLng(list[i].latitude, list[i].longitude),
                            LatLng(list[i + 1].latitude, list[i + 1].longitude))
                }
                apiCallBack.onDataObtained(polylineOptions)
            }

            override fun onFailure(message: String?) {
                apiCallBack.onFailure(message)
            }
        })
    }

    // get path structure from a call
    fun getPathFromDirection(context: Context,
                             source: LatLng,
                             destination: LatLng,
                             apiCallBack: ApiCallBack<DirectionData.Path>) {
        apiDirections(context, source, destination, object : ApiCallBack<DirectionData.Data> {
            override fun onDataObtained(directionResponse: DirectionData.Data) {
                // The first path is passed on unchanged. A null or empty paths list throws here,
                // inside the try in apiDirections, which then reports onFailure.
                apiCallBack.onDataObtained(directionResponse.paths!![0])
            }

            override fun onFailure(message: String?) {
                apiCallBack.onFailure(message)
            }
        })
    }

    companion object {
        /**
         * getInstance creates this on its first call and returns the same object afterwards.
         */
        private var gapiDirections: com.obvalin.utility.apis.GAPIDirections? = null
        @JvmStatic
        fun getInstance() : com.obvalin.utility.apis.GAPIDirections?{
            if (gapiDirections == null) {
                gapiDirections = com.obvalin.utility.apis.GAPIDirections()
            }
            return gapiDirections
        }
        /**
         * Maps the provider type to credential keys. Type 1 gives app_id and app_code. Type 2
         * gives client_id plus signature when both have data, otherwise api_key. Type 3 gives
         * access_token, and any other type gives an empty map. A null credential throws at !!, and
         * the caller's catch handles it.
         */
        private fun getMapTypeParam(mapConfig: MapConfig): HashMap<String, Any> {
            val mapTypeParam = HashMap<String, Any>()
            if (mapConfig.type == 1) {
                mapTypeParam["app_id"] = mapConfig.hereMap.appId!!
                mapTypeParam["app_code"] = mapConfig.hereMap.appCode!!
            } else if (mapConfig.type == 2) {
                val googleMap = mapConfig.googleMap
                if (Utils.hasData(googleMap.clientId) && Utils.hasData(googleMap.getSignature())) {
                    mapTypeParam["client_id"] = mapConfig.googleMap.clientId!!
                    mapTypeParam["signature"] = mapConfig.googleMap.getSignature()
                } else mapTypeParam["api_key"] = mapConfig.googleMap.apiKey!!
            } else if (mapConfig.type == 3) {
                mapTypeParam["access_token"] = mapConfig.mapBox.accessToken!!
            }
            return mapTypeParam
        }
    }
}
