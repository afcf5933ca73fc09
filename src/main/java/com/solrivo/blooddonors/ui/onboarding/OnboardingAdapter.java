/*
 * Feeds the onboarding pager one static page per layout resource in the given list. Each position
 * gets its own view type equal to its index, so onCreateViewHolder inflates that position's layout
 * and RecyclerView never reuses one page's view for another. Nothing is bound afterwards, because
 * each layout already holds its content.
 */
package com.solrivo.blooddonors.ui.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * ViewPager2 adapter for onboarding pages.
 * Each page is loaded from a different layout resource.
 */
public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder> {

    /**
     * Ordered layout IDs; the list size is the page count and each index is both a position and a
     * view type.
     */
    private final List<Integer> layouts;
    private final Context context;

    public OnboardingAdapter(List<Integer> layouts, Context context) {
        this.layouts = layouts;
        this.context = context;
    }

    @NonNull
    @Override
    public OnboardingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType equals the position, so index 1 inflates the second layout in the list.
        View view = LayoutInflater.from(context).inflate(layouts.get(viewType), parent, false);
        return new OnboardingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OnboardingViewHolder holder, int position) {
        // Content is already in the inflated layout, nothing to bind
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each page a distinct view type, which is what lets
        // onCreateViewHolder pick the layout.
        return position;
    }

    static class OnboardingViewHolder extends RecyclerView.ViewHolder {
        public OnboardingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
