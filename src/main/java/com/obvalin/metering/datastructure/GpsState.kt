/*
 * Defines four GPS states, with ordinals following the order declared below.
 */
package com.obvalin.metering.datastructure

enum class GpsState {
    ZERO_TWO, TWO_LESS_FOUR, GREATER_FOUR, GREATER_SIX
}
