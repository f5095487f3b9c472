/*
 * Maps pager positions to tab fragments: positions 0 to 8 are the news tabs, 9 and 10 the
 * Headlines and Talk Shows grids, and any later position the Drama grid. The page count and titles
 * come only from the string array, so its entries must follow the order of this switch.
 */
package ixdara.eboundservices.com.ixdara;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.galrivia.fragments.DramaFragment;
import it.galrivia.fragments.HeadlinesFragment;
import it.galrivia.fragments.TalkshowsFragment;
import it.ralveto.BuisnessFragment;
import it.ralveto.EntertainmentFragment;
import it.ralveto.HealthFragment;
import it.ralveto.PakistanNewsFragment;
import it.ralveto.SceinceFragment;
import it.ralveto.SportsFragment;
import it.ralveto.TechnologyFragment;
import it.ralveto.TopStoriesFragment;
import it.ralveto.WorldFragment;

/**
 * The pages of MainTabs: nine news tabs, then the three TV channel grids, titled from R.array.tabs.
 */
public class MainCategoriesAdapter extends FragmentPagerAdapter {

	/**
	 * Passed to each newInstance.
	 */
	private Context context;
	private String[] titles;

	public MainCategoriesAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		// Read once; getCount and getPageTitle both index this array.
		titles = context.getResources().getStringArray(R.array.tabs);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return TopStoriesFragment.newInstance(context);
		case 1:
			return PakistanNewsFragment.newInstance(context);
		case 2:
			return WorldFragment.newInstance(context);
		case 3:
			// Business comes before Technology here, unlike the order of DatabaseHandler's tables.
			return BuisnessFragment.newInstance(context);
		case 4:
			return TechnologyFragment.newInstance(context);
		case 5:
			return EntertainmentFragment.newInstance(context);
		case 6:
			return SportsFragment.newInstance(context);
		case 7:
			return HealthFragment.newInstance(context);
		case 8:
			return SceinceFragment.newInstance(context);
		case 9:
			return HeadlinesFragment.newInstance(context);
		case 10:
			return TalkshowsFragment.newInstance(context);
		// Catches 11 and above, so any extra titles in the array would all open Drama.
		default:
			return DramaFragment.newInstance(context);
		}
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
