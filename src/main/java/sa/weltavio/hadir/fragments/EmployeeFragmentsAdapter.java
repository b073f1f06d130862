/*
 * Supplies five pages, each built fresh per call, and their titles to a pager, mirroring the order
 * for Arabic.
 */
package sa.weltavio.hadir.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;

class EmployeeFragmentsAdapter extends FragmentPagerAdapter {
	private Context mContext;

	public EmployeeFragmentsAdapter(FragmentManager fm, Context c) {
		super(fm);
		mContext = c;
	}

	@Override
	public int getCount() {
		// Fixed at five, which matches the five fragments getItem can return and title indexes 0
		// to 4.
		return 5;
	}

	@Override
	public Fragment getItem(int position) {
		// pages run in reverse order for Arabic
		if (Hadir.getInstance().getPreferences().getLang().equals("ar"))
			position = 4 - position;
		// With Arabic the index is mirrored, so pager position 0 gets JobVacListFragment and
		// position 4 gets AttendanceFragment.
		return position == 0 ? new AttendanceFragment()
				: position == 1 ? new ExcuseListFragment()
						: position == 2 ? new DutyListFragment()
								: position == 3 ? new VacListFragment()
										: new JobVacListFragment();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The same mirroring keeps each title matched to its page.
		if (Hadir.getInstance().getPreferences().getLang().equals("ar"))
			position = 4 - position;
		String[] navMenuTitles = mContext.getResources().getStringArray(
				R.array.nav_drawer_items);
		return navMenuTitles[position];
	}
}
