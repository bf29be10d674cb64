/*
 * Template for the app's fragments. onCreateView inflates the layout from getContentView, then
 * onViewCreated calls init with that view, then render, and finally notifies the host activity.
 */
package com.obvalin.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    @LayoutRes
    protected abstract fun getContentView(): Int

    protected abstract fun init(parentView: View)

    protected abstract fun render(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getContentView(), container, false)
    }

    /**
     * The host must be a BaseActivity, or the cast throws ClassCastException after init and render
     * have already run.
     */
    override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
        init(parentView)
        render(savedInstanceState)
        (activity as BaseActivity).onFragmentInitialized()
    }

}
