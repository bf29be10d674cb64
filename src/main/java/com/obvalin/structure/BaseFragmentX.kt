package com.obvalin.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The base of the androidx fragments that build their own view (launcher and payout screens):
 * each one inflates its layout in onCreateView.
 */
abstract class BaseFragmentX : Fragment() {

    abstract override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
}
