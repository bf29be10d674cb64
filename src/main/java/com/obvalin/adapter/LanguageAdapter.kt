/*
 * Lists languages and reports a tapped row to the hosting SettingsActivity with the row's shown
 * name and language code. It also logs a Firebase event. mFilteredList holds the same list object
 * as mArrayList, so counting, binding and click lookup all read one list.
 */
package com.obvalin.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.SettingsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.model.multilingual.Language
import com.obvalin.utility.Utils
import java.util.ArrayList

class LanguageAdapter(private val context: Context, private val mArrayList: ArrayList<Language>) :
    RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    /**
     * This is a plain reference assignment, not a copy, so anything done to mArrayList shows here
     * as well.
     */
    private val mFilteredList: ArrayList<Language> = mArrayList

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.language_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Utils.assign chooses the text from the local name and the plain name.
        viewHolder.tvLanguage.text =
            Utils.assign(
                mFilteredList[position].localName,
                mFilteredList[position].name
            )
        // A new listener replaces the old one on every bind, so a recycled row never keeps a
        // previous row's handler.
        viewHolder.llLanguageRow.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, so it
            // follows any moves since binding.
            val language = mArrayList[viewHolder.adapterPosition]
            val bundle = Bundle()
            // The event records the text shown on the row, not the language code.
            bundle.putString("language_selected", "${viewHolder.tvLanguage.text}")
            AppManager.getInstance()
                .logFirebaseEvent("setting_select_language_selected", bundle)
            (context as SettingsActivity).onLanguageSelected(
                viewHolder.tvLanguage.text.toString(),
                language.code
            )
        }
    }

    override fun getItemCount(): Int {
        return mFilteredList.size
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvLanguage: TextView
        val llLanguageRow: LinearLayout

        init {
            tvLanguage = view.findViewById(R.id.tvLanguage)
            llLanguageRow = view.findViewById(R.id.layout_language_row)
        }
    }

    /**
     * Describes a selection as the shown name plus the code. The click handler above calls
     * SettingsActivity directly rather than going through this type.
     */
    interface LanguageSelected {
        fun onLanguageSelected(languageName: String, languageCode: String)
    }
}
