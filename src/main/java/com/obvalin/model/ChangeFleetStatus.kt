/*
 * Wraps the pop-up message that Gson reads from the "pop_up_message" key.
 */
package com.obvalin.model

import com.google.gson.annotations.SerializedName

data class ChangeFleetStatus(
        @SerializedName("pop_up_message")
        var popUpMessage: PopUpMessage)
