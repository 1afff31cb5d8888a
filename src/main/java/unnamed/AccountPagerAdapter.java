/*
 * Supplies the account tabs to a ViewPager: getCount and getPageTitle both come from TITLES, and
 * getItem maps each tab index to its fragment.
 */
package unnamed;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * AccountActivity's three tabs: personal data, app settings and saved payment methods.
 */
public class AccountPagerAdapter extends FragmentPagerAdapter {

    /**
     * The length of this array sets the tab count, so a new title needs a matching case in
     * getItem.
     */
    public static final String[] TITLES = {"Profilo", "Impostazioni", "Pagamenti"};

    @SuppressWarnings("deprecation")
    public AccountPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PersonalInfoFragment.getInstance();
            case 1:
                return AccountSettingsFragment.getInstance();
            // Any position past 1, which in practice is 2, gets the payment fragment.
            default:
                return PaymentFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
