/*
 * A checklist item with an id, a display value and a check flag stored as text, passed between
 * components as a Parcelable.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

class CustomFieldCheckListItem : Parcelable {

    private val id: String?
    val value: String?
    private var check: String? = null

    /**
     * The comparison ignores case, so "TRUE" or "True" give true. Null or any other text, such as
     * "1", gives false.
     */
    fun getCheck(): Boolean {
        return "true".equals(check, true)
    }

    fun setCheck(check: String?) {
        this.check = check
    }

    /**
     * This is the only constructor, so id and value are set only here. It reads the three strings
     * in the order writeToParcel writes them.
     */
    private constructor(`in`: Parcel) {
        id = `in`.readString()
        value = `in`.readString()
        check = `in`.readString()

    }

    override fun toString(): String {
        return "id: $id, value: $value, check: $check"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(value)
        dest.writeString(check)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CustomFieldCheckListItem> = object : Parcelable.Creator<CustomFieldCheckListItem> {

            override fun createFromParcel(`in`: Parcel): CustomFieldCheckListItem {
                return CustomFieldCheckListItem(`in`)
            }

            override fun newArray(size: Int): Array<CustomFieldCheckListItem?> {
                return arrayOfNulls(size)
            }

        }
    }
}
