package com.obvalin.retrofit2

/**
 * The same error type as [com.obvalin.retrofit2.model.APIError], under the name HeatMapActivity uses.
 */
typealias APIError = com.obvalin.retrofit2.model.APIError<*>
