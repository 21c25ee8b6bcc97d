/*
 * Supplies two pager pages: packages at position 0 and the individual tests list at any other
 * position, both built from the same arguments bundle.
 */
package com.valvilio.android.customer.lab.view.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.valvilio.android.customer.lab.view.ui.TestsListFragment
import com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment

class TestsPagerAdapter(fm: FragmentManager, val args: Bundle?) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                TestsPackagesFragment.newInstance(args)
            }
            else -> {
                TestsListFragment.newInstance(args)
            }
        }
    }

    /**
     * `getItem` tells apart only position 0 and all the rest, so a higher count would only add
     * more test-list pages.
     */
    override fun getCount(): Int {
        return 2
    }
}
