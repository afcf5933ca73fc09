/*
 * Hosts two swipeable tabs in a ViewPager2: position 0 holds AllNotificationsFragment and position
 * 1 holds MyNotificationsFragment. A TabLayoutMediator labels each tab by the same position index,
 * so the adapter order and the label order must stay in step.
 */
package com.solrivo.blooddonors.ui.notifications;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solrivo.blooddonors.R;

/**
 * NotificationsFragment — shows two tabs:
 *   "সব নোটিফিকেশন"  (AllNotificationsFragment)
 *   "আমার নোটিফিকেশন" (MyNotificationsFragment)
 */
public class NotificationsFragment extends Fragment {

    public NotificationsFragment() { super(R.layout.fragment_notifications); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager2 viewPager  = view.findViewById(R.id.viewPager);

        // Setup adapter with the two tab fragments
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull @Override
            public Fragment createFragment(int position) {
                // Any position other than 0 yields MyNotificationsFragment, so adding a tab means
                // changing both this choice and getItemCount.
                return position == 0 ? new AllNotificationsFragment()
                                     : new MyNotificationsFragment();
            }
            @Override public int getItemCount() { return 2; }
        });

        // attach() is called after the adapter is set, because the mediator reads the page count
        // from the adapter to build its tabs.
        new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> {
            tab.setText(pos == 0 ? "সব নোটিফিকেশন" : "আমার নোটিফিকেশন");
        }).attach();
    }
}
