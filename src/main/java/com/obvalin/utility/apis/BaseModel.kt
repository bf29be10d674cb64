/*
 * Holds the common response envelope that Gson fills from JSON: a status code, a message, an
 * untyped data payload, an ip string and untyped meta info. The two converter methods turn the
 * untyped parts into typed models.
 */
package com.obvalin.utility.apis

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseModel {
    @SerializedName("status")
    @Expose
    var status = 0

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("data")
    @Expose
    var data: Any? = null

    @SerializedName("ip")
    @Expose
    val ip: String? = null

    @SerializedName("metaInfo")
    @Expose
    var metaInfo: Any? = null

    /**
     * Serializes data back to JSON and parses it as classRef, so the untyped value Gson built
     * becomes an instance of the requested model.
     */
    fun <T> toResponseModel(classRef: Class<T>): T {
        return Gson().fromJson(Gson().toJson(data), classRef)
    }

    /**
     * Does the same JSON round trip as toResponseModel, but reads metaInfo instead of data.
     */
    fun <T> toResponseModelMetaInfo(classRef: Class<T>): T {
        return Gson().fromJson(Gson().toJson(metaInfo), classRef)
    }
}
