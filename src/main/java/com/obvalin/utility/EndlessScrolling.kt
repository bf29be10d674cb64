package com.obvalin.utility

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the list is scrolled down to its last few items, and again only
 * after that page has come in (the list has grown).
 */
abstract class EndlessScrolling(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var previousTotal = 0
    private var loading = false

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val totalItemCount = layoutManager.itemCount
        if (loading && totalItemCount > previousTotal) {
            loading = false
        }
        previousTotal = totalItemCount
        val lastVisible = layoutManager.findFirstVisibleItemPosition() + layoutManager.childCount
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true
            onLoadMore()
        }
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 2
    }
}
