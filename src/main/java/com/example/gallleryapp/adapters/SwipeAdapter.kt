/*
 * Feeds the main screen's pager from two lists that addFragment fills side by side, so index i of
 * both always belongs to the same tab. addFragment does not notify the pager, so every tab has to
 * be added before the adapter is handed to it.
 */
package com.example.gallleryapp.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The main screen's tabs: one fragment per tab, titled in the order they were added.
 */
class SwipeAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragmentsList = ArrayList<Fragment>()
    private val titlesList = ArrayList<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragmentsList.add(fragment)
        titlesList.add(title)
    }

    override fun getItem(position: Int): Fragment {
        return fragmentsList[position]
    }

    override fun getCount(): Int {
        return fragmentsList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The title at the same index as the fragment labels that page's tab.
        return titlesList[position]
    }
}
