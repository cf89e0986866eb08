/*
 * Builds the home screen: a five-page swipeable ViewPager of dashboard fragments, a RadioGroup
 * that serves as its page indicator, and four text shortcuts that open the add-invoice,
 * add-estimate, add-client and add-product screens. The page-change listener is attached before
 * the adapter. Each selected position is mirrored by checking the radio button at the same index.
 * The adapter creates the fragment for each position on demand, so its cases, getCount and the
 * indicator's five buttons must stay aligned. Invoice and estimate open the same activity and
 * differ only by the IS_INVOICE extra.
 */
package droid.apps.invoice.invoicemaker;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import droid.apps.invoice.invoicemaker.dashboard.DashboardFragment;
import droid.apps.invoice.invoicemaker.dashboard.StatsFragment;
import droid.apps.invoice.invoicemaker.dashboard.SummaryFragment;

public class HomeFragment extends Fragment{
    /**
     * Both fields are reassigned on every onCreateView, so they always refer to the views of the
     * latest inflation.
     */
    ViewPager pager;
    View rootView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.imhome, container,false);
        pager = (ViewPager) rootView.findViewById(R.id.viewPager);
        final RadioGroup radioGroup = (RadioGroup) rootView
                .findViewById(R.id.radiogroup);
        // Only onPageSelected does any work and the scroll callbacks are empty, so the indicator
        // changes when a page becomes selected, not while the user drags.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Position n checks the n-th button. For example, swiping to page 2 (the summary
                // page) checks radioButton3, so the buttons in the layout must be in the same
                // order as the pages.
                switch (arg0) {
                    case 0:
                        radioGroup.check(R.id.radioButton);
                        break;
                    case 1:
                        radioGroup.check(R.id.radioButton2);
                        break;
                    case 2:
                        radioGroup.check(R.id.radioButton3);
                        break;
                    case 3:
                        radioGroup.check(R.id.radioButton4);
                        break;
                    case 4:
                        radioGroup.check(R.id.radioButton5);
                        break;
                    // Positions above 4 leave the selection unchanged, and getCount of 5 keeps
                    // them from occurring.
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));

        TextView addEstimate = (TextView) rootView.findViewById(R.id.addEstimate);
        TextView addClient = (TextView) rootView.findViewById(R.id.addClient);
        TextView addProduct = (TextView) rootView.findViewById(R.id.addProduct);
        TextView addInvoice = (TextView) rootView.findViewById(R.id.addInvoice);
        
        addInvoice.setOnClickListener(new AddInvoiceClickListener());
        addEstimate.setOnClickListener(new AddEstimateClickListener());
        addClient.setOnClickListener(new AddClientClickListener());
        addProduct.setOnClickListener(new AddProductClickListener());

        return rootView;
    }

    class AddInvoiceClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent dashboardIntent = new Intent(getActivity(),IMAddInvoice.class);
            // 1 marks an invoice. The estimate listener below opens the same screen with 0.
            dashboardIntent.putExtra("IS_INVOICE", 1);
            startActivity(dashboardIntent);
        }
    }
    
    class AddEstimateClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent dashboardIntent = new Intent(getActivity(),IMAddInvoice.class);
            dashboardIntent.putExtra("IS_INVOICE", 0);
            startActivity(dashboardIntent);
        }
    }
    
    class AddClientClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent dashboardIntent = new Intent(getActivity(),IMAddClient.class);
            startActivity(dashboardIntent);
        }
    }

    class AddProductClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent dashboardIntent = new Intent(getActivity(),IMAddProduct.class);
            startActivity(dashboardIntent);
        }
    }
    
    private class MainPagerAdapter extends FragmentPagerAdapter {


        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // Positions 1, 3 and 4 reuse DashboardFragment with arguments 0, 1 and 2. They are
            // interleaved with the stats page at 0 and the summary page at 2.
            switch (i) {

                case 0:
                    return new StatsFragment();
                case 1:
                    return DashboardFragment.newInstance(0);
                case 2:
                    return new SummaryFragment();
                case 3:
                    return DashboardFragment.newInstance(1);
                case 4:
                    return DashboardFragment.newInstance(2);
                // This case is unreachable while getCount returns 5. It falls back to the stats
                // page instead of returning null.
                default:
                    return new StatsFragment();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and the number of radio buttons handled in
            // onPageSelected.
            return 5;
        }

    }
}
