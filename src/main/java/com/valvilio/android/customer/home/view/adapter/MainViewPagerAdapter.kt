/*
 * Supplies the four fragments of the main pager. Each one is built fresh with newInstance(null)
 * whenever the pager asks. Position 0, and any index outside 1 to 3, gives HomeFragment.
 */
package com.valvilio.android.customer.home.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.valvilio.android.customer.home.view.ui.HomeFragment
import com.valvilio.android.customer.lab.view.ui.TestsFragment
import com.valvilio.android.customer.profile.view.ui.profile.BasicProfileFragment
import com.valvilio.android.customer.profile.view.ui.profile.HelpFragment

class MainViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> TestsFragment.newInstance(null)
            2 -> BasicProfileFragment.newInstance(null)
            3 -> HelpFragment.newInstance(null)
            else -> HomeFragment.newInstance(null)
        }
    }

    override fun getCount(): Int {
        return 4
    }

    /**
     * POSITION_NONE marks every existing page as gone on notifyDataSetChanged, so the pager
     * recreates them all.
     */
    override fun getItemPosition(any: Any): Int {
        return POSITION_NONE
    }
}
