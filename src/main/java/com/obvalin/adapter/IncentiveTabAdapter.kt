/*
 * Serves a two-page fragment pager, with today's incentive plan first and the history second. Both
 * fragment instances and their titles are kept in parallel lists indexed by page. Construction
 * needs a non-null FragmentManager. After a restore it reuses fragments already attached to that
 * manager, so later data pushes reach the pages on screen. notifyDataSetChanged(IncentiveData)
 * gives the same data to each page's refreshData.
 */
package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.obvalin.R
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.incentive.IncentiveFragment
import com.obvalin.fragment.incentive.IncentiveHistoryFragment
import com.obvalin.model.incentive.IncentiveData
import java.util.ArrayList

class IncentiveTabAdapter(activity: AgentIncentivesActivity, fm: FragmentManager?) :
    FragmentStatePagerAdapter(fm!!) {
    private val mFragmentList = ArrayList<Fragment>()
    /**
     * Titles are added in the same order as the fragments, so index 0 is the plan and index 1 is
     * the history.
     */
    private val mFragmentTitleList = ArrayList<String>()

    init {
        // after a restart the pager shows the fragments it restored: those are the ones to fill
        mFragmentList.add(0, fm!!.fragments.filterIsInstance<IncentiveFragment>().firstOrNull() ?: IncentiveFragment())
        mFragmentTitleList.add(
            Restring.getString(
                activity,
                R.string.plan_today
            )
        )

        mFragmentList.add(1, fm!!.fragments.filterIsInstance<IncentiveHistoryFragment>().firstOrNull() ?: IncentiveHistoryFragment())
        mFragmentTitleList.add(
            Restring.getString(
                activity,
                R.string.history
            )
        )
    }

    /**
     * Returns the held instance instead of creating one, so the fragment shown is the one that
     * data pushes reach.
     */
    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * This overload does not call the base notifyDataSetChanged, so the page count and titles stay
     * the same. Only each fragment's content is refreshed.
     */
    fun notifyDataSetChanged(incentiveData: IncentiveData) {
        for (fragment in this.mFragmentList) {
            if (fragment is IncentiveFragment) {
                fragment.refreshData(incentiveData)
            }

            if (fragment is IncentiveHistoryFragment) {
                fragment.refreshData(incentiveData)
            }
        }
    }
}
