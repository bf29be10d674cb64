package com.obvalin.adapter

/**
 * Additional information of a task shown as label/value rows.
 */
class AdditionalResponseModel {

    /**
     * A row: its label, the type of its value (1 a task status, 2 an amount, else text) and the
     * value.
     */
    class Datum {
        val key: String? = null
        val type: Int? = null
        val value: String = ""
    }
}
