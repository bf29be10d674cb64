/*
 * The pop-up text plus an integer active flag, mapped by Gson from JSON.
 */
package com.obvalin.model

import com.google.gson.annotations.SerializedName

data class PopUpMessage(
        @SerializedName("is_active")
        var isActive: Int,
        @SerializedName("message")
        var message: String)
