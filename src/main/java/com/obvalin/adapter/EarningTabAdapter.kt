package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.earning.HourlyEarningFragment
import com.obvalin.fragment.earning.TaskEarningFragment
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.earnings.WeekTask
import java.util.ArrayList

/**
 * The pages of the earnings screen: task earnings when they are enabled, then hourly earnings when
 * that add-on is on. It passes each week's data to the pages, or clears them while a week loads.
 */
class EarningTabAdapter(
    activity: EarningsActivity,
    fm: FragmentManager,
    private val isAgentHourlyEarningAddonEnabled: Boolean,
    isTaskEarningsEnable: Boolean
) : FragmentStatePagerAdapter(fm) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()

    init {
        // after a restart the pager shows the fragments it restored: those are the ones to fill
        if (isTaskEarningsEnable) {
            mFragmentList.add(fm.fragments.filterIsInstance<TaskEarningFragment>().firstOrNull() ?: TaskEarningFragment())
            mFragmentTitleList.add(Restring.getString(activity, R.string.tasks))
        }
        if (isAgentHourlyEarningAddonEnabled) {
            mFragmentList.add(fm.fragments.filterIsInstance<HourlyEarningFragment>().firstOrNull() ?: HourlyEarningFragment())
            mFragmentTitleList.add(Restring.getString(activity, R.string.hourly_earning))
        }
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun notifyDataSetChanged(weekTaskList: ArrayList<WeekTask>, hourlyEarningData: ArrayList<HourlyEarningData>) {
        for (fragment in mFragmentList) {
            if (fragment is TaskEarningFragment) fragment.notifyData(weekTaskList, isAgentHourlyEarningAddonEnabled)
            if (fragment is HourlyEarningFragment) fragment.notifyData(hourlyEarningData)
        }
    }

    fun refreshData() {
        for (fragment in mFragmentList) {
            if (fragment is TaskEarningFragment) fragment.refreshData()
            if (fragment is HourlyEarningFragment) fragment.refreshData()
        }
    }
}
