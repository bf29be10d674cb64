package com.obvalin.structure

/**
 * An ArrayList that tells its listener when an element is added (true) or removed (false), so a
 * screen can redraw what it shows of the list.
 */
class ResponsiveList<T> : ArrayList<T>() {

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun add(element: T): Boolean {
        val added = super.add(element)
        listener?.onUpdate(true)
        return added
    }

    override fun removeAt(index: Int): T {
        val removed = super.removeAt(index)
        listener?.onUpdate(false)
        return removed
    }

    interface Listener {
        fun onUpdate(isAdded: Boolean)
    }
}
