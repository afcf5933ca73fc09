/*
 * Shows two swipeable tabs in a ViewPager2: position 0 builds AllPostsFragment and position 1
 * builds MyPostsFragment. The page count and tab labels both come from TAB_TITLES, so the array
 * and createFragment must stay in step.
 */
package com.solrivo.blooddonors.ui.posts;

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

public class PostsFragment extends Fragment {

    /**
     * Index order must match createFragment, which treats index 1 as the own-posts tab.
     */
    private static final String[] TAB_TITLES = {"সব পোস্ট", "আমার পোস্ট"};

    public PostsFragment() {
        super(R.layout.fragment_posts);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);

        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override public int getItemCount() { return TAB_TITLES.length; }
            @NonNull @Override
            public Fragment createFragment(int position) {
                // Every position other than 1 falls through to the all-posts list.
                if (position == 1) return new MyPostsFragment();
                return new AllPostsFragment();
            }
        });

        // attach() links the tabs to the pager, and each tab's label is looked up by its position
        // in TAB_TITLES.
        new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> tab.setText(TAB_TITLES[pos])).attach();
    }
}
