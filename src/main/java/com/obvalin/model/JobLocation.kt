/*
 * Carries a job's latitude and longitude as strings and makes them Parcelable through a named
 * Creator class exposed as CREATOR.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

data class JobLocation(val job_latitude: String,
                       val job_longitude: String):Parcelable {



    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(job_latitude)
        parcel.writeString(job_longitude)


    }


    class Creator : Parcelable.Creator<JobLocation> {
        override fun createFromParcel(parcel: Parcel): JobLocation {
            // Reads latitude, then longitude, matching writeToParcel. The !! throws if either
            // string comes back null.
            return JobLocation(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<JobLocation?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JobLocation> = Creator()
    }
}
