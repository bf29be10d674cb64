/*
 * Feeds a two-tab pager with a history fragment at position 0 and a methods fragment at position
 * 1, each titled from tabTitles at the same index.
 */
package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obvalin.fragment.PayTmHistoryFragment
import com.obvalin.fragment.PayTmMethodsFragment

class PayTmPayoutAdapter(private val tabTitles: Array<String>, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val mFragmentList: ArrayList<Fragment> = ArrayList()

    /**
     * Both fragments are created once here and reused, so tabTitles needs at least two entries.
     */
    init {
        mFragmentList.add(0, PayTmHistoryFragment.newInstance())
        mFragmentList.add(1, PayTmMethodsFragment.newInstance())
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * The empty override means calls that would refresh the pager have no effect.
     */
    override fun notifyDataSetChanged() {
        // No-op
    }
}
