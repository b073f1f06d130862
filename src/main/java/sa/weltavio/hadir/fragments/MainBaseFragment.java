/*
 * Shows a set of employee pages in a ViewPager with a tab strip. The pages come from
 * EmployeeFragmentsAdapter under the child fragment manager. The start page depends on the
 * language preference and on setPosition.
 */
package sa.weltavio.hadir.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.util.Constants;

public class MainBaseFragment extends Fragment {

    private Context mContext;
    private ViewPager pager;
    /**
     * Page index given through setPosition; null means none was given.
     */
    private Integer position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_base_fragment, container, false);

        mContext = getActivity();

        // load the pager adapter with fragments collection

        FragmentPagerAdapter adapter = new EmployeeFragmentsAdapter(getChildFragmentManager(),mContext);
        pager = (ViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        PagerTabStrip tabStrip = (PagerTabStrip)view.findViewById(R.id.pager_header);
        Constants.changeFonts(tabStrip, mContext);

        // Language "ar" starts on index 4; a set position is applied next and takes precedence.
        if(Hadir.getInstance().getPreferences().getLang().equals("ar"))
            pager.setCurrentItem(4);
        if(position != null)
            pager.setCurrentItem(position);
        Constants.changeFonts((ViewGroup)view, mContext);
        return view;
    }

    /**
     * Takes effect only at the next onCreateView.
     */
    public void setPosition(Integer p){
        this.position = p;
    }
}
