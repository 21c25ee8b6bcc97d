/*
 * Supplies a two-page pager: position 1 is the CEC page and any other position is the home page,
 * for both the fragment and its title. Both fragments are created outside and passed in, so
 * getItem returns the same two instances every time instead of building new ones.
 */
package com.valvilio.android.customer.location.view.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.valvilio.android.customer.R
import com.valvilio.android.customer.location.view.ui.CECFragment
import com.valvilio.android.customer.location.view.ui.HomeLocationFragment

class TestLocationPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val cecFragment: CECFragment,
    private val homeFragment: HomeLocationFragment
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return if (position == 1) {
            cecFragment
        } else homeFragment
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 1) {
            context.getString(R.string.title_appointment_cec)
        } else {
            context.getString(R.string.title_appointment_home)
        }
    }


    /**
     * The count is fixed at 2, so only positions 0 (home) and 1 (CEC) are requested.
     */
    override fun getCount(): Int {
        return 2
    }
}
