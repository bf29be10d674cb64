/*
 * Keeps image paths, captions and app ids in parallel lists next to a parameter builder;
 * SavedImageField records one image with its local and server insert ids.
 */
package com.obvalin.model.offlinedatabase

import com.obvalin.retrofit2.CommonParamJson

import java.util.ArrayList

class CustomImageField(val paramsBuilder: CommonParamJson.Builder) {
    val images = ArrayList<String>()
    val captions = ArrayList<String>()
    val appIds = ArrayList<String>()


    class SavedImageField(
        val imagePath: String,
        val caption: String,
        val insertId: String, val serverInsertId:String
    )

    /**
     * Appends to all three lists at once, so one index refers to the same image in each list.
     */
    fun add(imagePath: String, caption: String, appId: String) {
        images.add(imagePath)
        captions.add(caption)
        appIds.add(appId)
    }

}
