/*
 * Holds an earning amount with its date and on-duty time, returning "0 hours 0 minutes" when the
 * stored duty time is empty.
 */
package com.obvalin.model.earnings

import com.obvalin.utility.Utils

class HourlyEarningData(
    val date: String,
    onDutyTime: String,
    val earning: Double
) {
    private var onDutyTime = onDutyTime

    /**
     * @return The onDutyTime
     */
    fun getOnDutyTime(): String {
        return if (Utils.isEmpty(onDutyTime)) "0 hours 0 minutes" else onDutyTime
    }

}
