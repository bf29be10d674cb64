/*
 * Lets the user filter a list of template strings passed in the intent under "templates_array".
 * Two lists hold the same items: templateList keeps the full set, and searchList is what
 * TemplatesAdapter displays. Each query change rebuilds searchList from templateList and notifies
 * the adapter. Clicking the back view closes the screen and hides the keyboard.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.RescueMate.Driver.R
import com.obvalin.adapter.TemplatesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils
import java.util.Locale

class SearchTemplateActivity : BaseActivity(), SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * This list is handed to the adapter by reference. It must be changed in place and followed by
     * notifyDataSetChanged, not replaced.
     */
    private val searchList: ArrayList<String> = ArrayList()
    /**
     * The unfiltered source, filled once in onCreate and not modified afterwards.
     */
    private val templateList: ArrayList<String> = ArrayList()
    private var templatesAdapter: TemplatesAdapter? = null
    private val iBack = R.id.llBack

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_search_template)
        val extras = intent.extras!!
        // intent.extras must be non-null. If the key is missing or null, both lists stay empty.
        val list = extras["templates_array"] as Array<String>?
        if (list != null) {
            for (string in list) {
                searchList.add(string)
                templateList.add(string)
            }
        }
        val searchView = findViewById<SearchView>(com.obvalin.R.id.searchView)
        searchView.queryHint = Restring.getString(this, com.obvalin.R.string.search_template)
        // search_plate is the SearchView's inner query area, and its default background is made
        // transparent.
        val searchPlate = searchView.findViewById<View>(com.obvalin.R.id.search_plate)
        searchPlate.setBackgroundResource(com.obvalin.R.color.transparent)
        val rvTemplate = findViewById<RecyclerView>(com.obvalin.R.id.rvTemplate)
        rvTemplate.layoutManager = LinearLayoutManager(this)
        templatesAdapter = TemplatesAdapter(this, searchList)
        rvTemplate.adapter = templatesAdapter
        searchView.setOnQueryTextListener(this)
        Utils.setOnClickListener(this, findViewById(iBack))
    }

    /**
     * Returning false keeps the SearchView's default submit handling. Filtering already happens on
     * every change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Uses a case-insensitive substring match in the default locale. For example, "tow" keeps "Tow
     * truck" and "Car tow" but drops "Flat tyre". An empty query keeps every item.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        searchList.clear()
        for (each in templateList) {
            if (each.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))) {
                searchList.add(each)
            }
        }
        templatesAdapter!!.notifyDataSetChanged()
        return false
    }

    /**
     * Any click finishes the activity, and only the back view is registered in onCreate.
     */
    override fun onClick(v: View) {
        finish()
        Utils.hideSoftKeyboard(this, v)
    }
}
