/*
 * Generic callback that delivers either a typed result or a nullable failure message.
 */
package com.obvalin.utility.apis

interface ApiCallBack<T> {
    fun onDataObtained(t: T)
    fun onFailure(message: String?)
}
