/*
 * Feeds three pages to a pager. Each is an OnBoardingFragment given its own position 0, 1 or 2, so
 * one fragment class serves every page.
 */
package com.valvilio.android.customer.home.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.valvilio.android.customer.home.view.ui.OnBoardingFragment

class OnBoardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return OnBoardingFragment.newInstance(position)
    }

    override fun getCount(): Int {
        return 3
    }
}
