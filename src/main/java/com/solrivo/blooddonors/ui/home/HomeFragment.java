/*
 * Builds the app's home screen from three server feeds and a set of local controls. The feeds are
 * an image slider with an optional notice marquee, up to five recent blood request posts and up to
 * five donation stories. The local controls are a blood group grid, quick action buttons that
 * depend on login and admin state, emergency contact buttons and a collapsible info section.
 * onViewCreated binds views and listeners, then posts a 100 ms delayed call that loads all three
 * feeds. A swipe refresh or onRefreshRequested shows the shimmers, reloads the feeds and rebuilds
 * the action buttons. Each load callback checks isAdded before touching views and restarts its own
 * main-thread Handler loop; onDestroyView clears all three handlers.
 */
package com.solrivo.blooddonors.ui.home;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.model.BloodPost;
import com.solrivo.blooddonors.data.model.DonationStory;
import com.solrivo.blooddonors.data.model.Donor;
import com.solrivo.blooddonors.data.model.User;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.auth.LoginActivity;
import com.solrivo.blooddonors.ui.auth.RegisterActivity;
import com.solrivo.blooddonors.ui.common.ImagePreviewDialog;
import com.solrivo.blooddonors.ui.donors.DonorDetailsBottomSheet;
import com.solrivo.blooddonors.ui.posts.BloodPostAdapter;
import com.solrivo.blooddonors.ui.posts.BloodPostDetailsBottomSheet;
import com.solrivo.blooddonors.ui.story.AddStoryBottomSheet;
import com.solrivo.blooddonors.ui.community.DonationStoryAdapter;
import com.solrivo.blooddonors.ui.story.StoryCommentsBottomSheet;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.BloodGroupCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnRefreshRequestedListener so that a host can start the same full reload as the
 * pull-to-refresh gesture.
 */
public class HomeFragment extends Fragment implements OnRefreshRequestedListener {

    private static final String TAG = "HomeFragment";

    private ImageView ivSlider;
    private ShimmerFrameLayout shimmerSlider;
    private LinearLayout dotsIndicator;
    /**
     * Each entry has a non-empty "imageLink" and may have a "linkUrl". loadSliderImages fills the
     * list, and the gesture callbacks, loadSliderImage and openCurrentSliderLink read it by
     * currentSliderIndex.
     */
    private final List<JSONObject> sliderItems = new ArrayList<>();
    /**
     * Only loadSliderImage sets this index. It reduces the requested index modulo the item count,
     * so with 3 items a request for 3 becomes 0.
     */
    private int currentSliderIndex = 0;
    /**
     * Runs the slider's auto-advance runnable on the main thread. removeCallbacksAndMessages(null)
     * in restartAutoSlide and onDestroyView drops every pending post at once.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * This field is bound in onViewCreated, but loadSliderImages looks up the marquee card again
     * from the root view and uses that local copy.
     */
    private MaterialCardView layTvMarquee;

    // Recent posts strip
    private RecyclerView rvRecentPosts;
    private LinearLayout layoutNoRecentPosts;
    private BloodPostAdapter recentPostAdapter;
    /**
     * Holds at most five posts. The same list is passed to the adapter's constructor and then
     * handed to updateList after each load.
     */
    private final List<BloodPost> recentPosts = new ArrayList<>();
    private ShimmerFrameLayout shimmerRecentPosts;
    private SwipeRefreshLayout swipeRefreshHome;
    private MaterialCardView cardSuccessBanner;
    private TextView tvFulfilledCount;
    private final Handler recentPostsScrollHandler = new Handler(Looper.getMainLooper());
    /**
     * Position the auto-scroll moved to last. restartRecentPostsAutoScroll resets it to 0 after
     * each successful load.
     */
    private int currentRecentPostIndex = 0;
    /**
     * Self-reposting loop that steps one card every 3 seconds and wraps to the start. With 3 posts
     * the positions go 1, 2, 0, 1 and so on.
     */
    private final Runnable recentPostsAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the loop. Only restartRecentPostsAutoScroll
            // starts a new one, so a strip with one card or none stays still.
            if (!isAdded() || rvRecentPosts == null || recentPosts.isEmpty() || recentPosts.size() <= 1) return;
            currentRecentPostIndex++;
            if (currentRecentPostIndex >= recentPosts.size()) currentRecentPostIndex = 0;
            rvRecentPosts.smoothScrollToPosition(currentRecentPostIndex);
            // The runnable reposts itself, so exactly one chain is live as long as every restart
            // clears the handler first.
            recentPostsScrollHandler.postDelayed(this, 3000L);
        }
    };

    /**
     * Built in setupSliderInteractions and fed every touch on the slider image by its touch
     * listener.
     */
    private GestureDetector gestureDetector;
    /**
     * Shared network entry point for the posts, stories, slider, like and my-story requests.
     */
    private ApiService apiService;

    // Donation Stories
    private RecyclerView rvDonationStories;
    private LinearLayout layoutNoStories;
    private DonationStoryAdapter storyAdapter;
    /**
     * Holds at most five stories, filled by loadDonationStories and shared with storyAdapter.
     */
    private final List<DonationStory> donationStories = new ArrayList<>();
    private ShimmerFrameLayout shimmerStories;
    private final Handler storyScrollHandler = new Handler(Looper.getMainLooper());
    private int currentStoryIndex = 0;
    /**
     * Same pattern as the posts loop: it steps one story every 3 seconds, wraps to 0 and stops for
     * good once the fragment is detached or fewer than two stories remain.
     */
    private final Runnable storyAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || rvDonationStories == null || donationStories.isEmpty() || donationStories.size() <= 1) return;
            currentStoryIndex++;
            if (currentStoryIndex >= donationStories.size()) currentStoryIndex = 0;
            rvDonationStories.smoothScrollToPosition(currentStoryIndex);
            storyScrollHandler.postDelayed(this, 3000L);
        }
    };

    // Blood Info Toggle
    private LinearLayout layoutBloodInfoHeader;
    private LinearLayout layoutBloodInfoContent;
    private ImageView ivBloodInfoToggle;
    /**
     * Starts as true to match setupBloodInfoToggle, which shows the content and turns the arrow to
     * 180 degrees.
     */
    private boolean isBloodInfoExpanded = true;
    /**
     * Holds the last height animation so that the next toggle can cancel it before it starts a new
     * one.
     */
    private ValueAnimator bloodInfoAnimator;

    /**
     * Source of the login state, the saved donor and the saved user. The buttons, likes and
     * comments read it each time they run.
     */
    private AuthManager authManager;

    /**
     * Passing the layout id lets Fragment inflate fragment_home itself, so this class has no
     * onCreateView.
     */
    public HomeFragment() {
        super(R.layout.fragment_home);
    }

    /**
     * Delegates to the pull-to-refresh handler, so an external request shows the same shimmers and
     * reloads the same feeds.
     */
    @Override
    public void onRefreshRequested() {
        onPullToRefresh();
    }

    /**
     * Binds every section and wires its listeners first, and only then starts the network loads.
     * The loaders rely on the adapters and views set up here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These two are created before anything else because the click listeners and loaders below
        // use them.
        apiService = ApiService.getInstance(requireContext());
        authManager = new AuthManager(requireContext());

        swipeRefreshHome = view.findViewById(R.id.swipeRefreshHome);
        // The swipe layout is optional. Without it, a reload can only come from
        // onRefreshRequested.
        if (swipeRefreshHome != null) {
            swipeRefreshHome.setColorSchemeResources(R.color.deep_crimson);
            swipeRefreshHome.setOnRefreshListener(this::onPullToRefresh);
        }

        // Enable marquee on notice text
        TextView tvMarquee = view.findViewById(R.id.tvMarquee);
        // A TextView's marquee scroll only runs while the view is selected, so this starts the
        // notice moving before any server text arrives.
        tvMarquee.setSelected(true);

        ivSlider = view.findViewById(R.id.ivSlider);
        shimmerSlider = view.findViewById(R.id.shimmerSlider);
        dotsIndicator = view.findViewById(R.id.dotsIndicator);

        // Safe to wire before data exists: the touch listener returns false while sliderItems is
        // empty, so early touches pass through to the parent.
        setupSliderInteractions();
        setupActionButtons(view);

        // Blood group grid — add buttons (only once) and hide shimmer
        GridLayout grid = view.findViewById(R.id.blood_group_grid);
        ShimmerFrameLayout shimmerBloodGrid = view.findViewById(R.id.shimmerBloodGrid);
        // Buttons are added only when the grid has no children. A grid that already holds children
        // keeps its shimmer state untouched.
        if (grid.getChildCount() == 0) {
            addBloodGroupButtons(grid);
            if (shimmerBloodGrid != null) {
                shimmerBloodGrid.stopShimmer();
                shimmerBloodGrid.setVisibility(View.GONE);
            }
            grid.setVisibility(View.VISIBLE);
        }

        // Recent posts strip
        layTvMarquee = view.findViewById(R.id.layTvMarquee);
        rvRecentPosts = view.findViewById(R.id.rvRecentPosts);
        layoutNoRecentPosts = view.findViewById(R.id.layoutNoRecentPosts);
        shimmerRecentPosts = view.findViewById(R.id.shimmerRecentPosts);
        cardSuccessBanner = view.findViewById(R.id.cardSuccessBanner);
        tvFulfilledCount = view.findViewById(R.id.tvFulfilledCount);
        // setupRecentPosts attaches the adapter and turns on the posts shimmer, which stays until
        // the first load callback.
        setupRecentPosts();

        View tvSeeAllPosts = view.findViewById(R.id.tvSeeAllPosts);
        tvSeeAllPosts.setOnClickListener(v ->
                Navigation.findNavController(v).navigate(R.id.postsFragment));

        // Blood Info collapsible toggle
        layoutBloodInfoHeader = view.findViewById(R.id.layoutBloodInfoHeader);
        layoutBloodInfoContent = view.findViewById(R.id.layoutBloodInfoContent);
        ivBloodInfoToggle = view.findViewById(R.id.ivBloodInfoToggle);
        setupBloodInfoToggle();

        // Emergency call button
        View btnEmergencyCall = view.findViewById(R.id.btnEmergencyCall);
        if (btnEmergencyCall != null) {
            btnEmergencyCall.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. When no dialer app exists, a toast appears instead of a
                // crash.
                intent.setData(Uri.parse("tel:+10000000000"));
                try { startActivity(intent); }
                catch (android.content.ActivityNotFoundException e) { android.widget.Toast.makeText(getContext(), R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
            });
        }

        // Emergency email button
        View btnEmergencyEmail = view.findViewById(R.id.btnEmergencyEmail);
        if (btnEmergencyEmail != null) {
            btnEmergencyEmail.setOnClickListener(v -> {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:contact@society.example"));
                startActivity(intent);
            });
        }

        // Apply for blood button — opens request blood sheet
        View btnApplyForBlood = view.findViewById(R.id.btnApplyForBlood);
        if (btnApplyForBlood != null) {
            btnApplyForBlood.setOnClickListener(v -> {
                // Logged-out users go to the login screen instead of the request sheet.
                if (!authManager.isLoggedIn()) {
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                    return;
                }
                com.solrivo.blooddonors.ui.posts.RequestBloodBottomSheet sheet =
                        new com.solrivo.blooddonors.ui.posts.RequestBloodBottomSheet();
                // After the sheet reports a new post, the recent strip reloads and the post can
                // appear on the home screen.
                sheet.setOnPostCreatedListener(this::loadRecentPosts);
                sheet.show(getChildFragmentManager(), "RequestBloodFromEmergency");
            });
        }

        // Donation stories section
        setupDonationStories(view);
        View tvSeeAllStories = view.findViewById(R.id.tvSeeAllStories);
        if (tvSeeAllStories != null) {
            tvSeeAllStories.setOnClickListener(v ->
                    Navigation.findNavController(v).navigate(R.id.action_home_to_stories));
        }

        // Defer initial content load, then populate
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isAdded()) {
                loadSliderImages();
                loadRecentPosts();
                loadDonationStories();
            }
        }, 100);
    }

    /**
     * Clears the three auto-scroll and auto-slide loops so that their self-reposting runnables
     * stop once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sliderHandler.removeCallbacksAndMessages(null);
        recentPostsScrollHandler.removeCallbacksAndMessages(null);
        storyScrollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing without a view. Otherwise it shows every shimmer and reloads all three feeds.
     * The spinner stops in whichever of the posts or stories callbacks arrives first; the slider
     * callbacks never stop it.
     */
    private void onPullToRefresh() {
        View view = getView();
        if (view == null) return;

        // Show shimmer feedback during refresh
        if (shimmerSlider != null) {
            // The slider image is hidden under its shimmer. loadSliderImages repeats this, so the
            // order here does not matter.
            ivSlider.setVisibility(View.GONE);
            shimmerSlider.setVisibility(View.VISIBLE);
            shimmerSlider.startShimmer();
        }
        showPostsShimmer(true);
        showStoriesShimmer(true);

        loadSliderImages();
        loadRecentPosts();
        loadDonationStories();

        // Refresh action buttons
        setupActionButtons(view);
    }

    /**
     * Showing hides both the list and the empty view. Hiding only brings back the list, so a
     * caller must then choose between list and empty state, as updateRecentPostsVisibility does.
     */
    private void showPostsShimmer(boolean show) {
        if (shimmerRecentPosts == null) return;
        if (show) {
            if (rvRecentPosts != null) rvRecentPosts.setVisibility(View.GONE);
            if (layoutNoRecentPosts != null) layoutNoRecentPosts.setVisibility(View.GONE);
            shimmerRecentPosts.setVisibility(View.VISIBLE);
            shimmerRecentPosts.startShimmer();
        } else {
            shimmerRecentPosts.stopShimmer();
            shimmerRecentPosts.setVisibility(View.GONE);
            if (rvRecentPosts != null) rvRecentPosts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same contract as showPostsShimmer, for the stories section.
     */
    private void showStoriesShimmer(boolean show) {
        if (shimmerStories == null) return;
        if (show) {
            if (rvDonationStories != null) rvDonationStories.setVisibility(View.GONE);
            if (layoutNoStories != null) layoutNoStories.setVisibility(View.GONE);
            shimmerStories.setVisibility(View.VISIBLE);
            shimmerStories.startShimmer();
        } else {
            shimmerStories.stopShimmer();
            shimmerStories.setVisibility(View.GONE);
            if (rvDonationStories != null) rvDonationStories.setVisibility(View.VISIBLE);
        }
    }

    // ── Recent Posts ────────────────────────────────────────────────────

    private void setupRecentPosts() {
        recentPostAdapter = new BloodPostAdapter(recentPosts, false);
        rvRecentPosts.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvRecentPosts.setAdapter(recentPostAdapter);
        // Snapping makes the horizontal list settle on one card at a time, for both manual swipes
        // and the auto-scroll.
        new PagerSnapHelper().attachToRecyclerView(rvRecentPosts);
        // The strip starts in its loading state. loadRecentPosts turns the shimmer off in both its
        // callbacks.
        showPostsShimmer(true);

        // Only avatar, call, share and post clicks do anything here. The approve, delete, edit,
        // got-blood and reject callbacks are empty, so those actions have no effect from this
        // strip.
        recentPostAdapter.setOnPostActionListener(new BloodPostAdapter.OnPostActionListener() {
            @Override
            public void onPosterAvatarClick(BloodPost post) {
                // This sheet is shown on the activity's fragment manager, while the post details
                // sheet below uses this fragment's child manager.
                DonorDetailsBottomSheet.newInstance(post.toPosterDonor())
                        .show(requireActivity().getSupportFragmentManager(), "DonorDetailsBottomSheet");
            }

            @Override
            public void onCallClick(BloodPost post) {
                // Prefers the post's contact number and falls back to the poster's phone. When
                // both are empty, the tap does nothing.
                String number = !post.getContactNumber().isEmpty()
                        ? post.getContactNumber() : post.getPosterPhone();
                if (!number.isEmpty()) {
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))); }
                    catch (android.content.ActivityNotFoundException e) { android.widget.Toast.makeText(getContext(), R.string.error_open_link, android.widget.Toast.LENGTH_SHORT).show(); }
                }
            }

            @Override
            public void onShareClick(BloodPost post) {
                String contact = !post.getContactNumber().isEmpty()
                        ? post.getContactNumber() : post.getPosterPhone();
                // Builds the plain-text share message from fixed text plus the patient name, blood
                // group, hospital, location and the contact number chosen above, and ends it with
                // the app name.
                String shareText = "\ud83e\ude78 \u09b0\u0995\u09cd\u09a4\u09c7\u09b0 \u09aa\u09cd\u09b0\u09af\u09bc\u09cb\u099c\u09a8\n\n\u09b0\u09cb\u0997\u09c0: "
                        + post.getPatientName() + "\n\u0997\u09cd\u09b0\u09c1\u09aa: " + post.getBloodGroup()
                        + "\n\u09b9\u09be\u09b8\u09aa\u09be\u09a4\u09be\u09b2: " + post.getHospital()
                        + "\n\u098f\u09b2\u09be\u0995\u09be: " + post.getLocation() + "\n"
                        + "\u09af\u09cb\u0997\u09be\u09af\u09cb\u0997: " + contact
                        + "\n\n" + getString(R.string.app_name);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // The chooser makes the system show its app picker on every share.
                startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
            }

            @Override
            public void onPostClick(BloodPost post) {
                // Avoid opening the details sheet twice
                if (getChildFragmentManager().findFragmentByTag("BloodPostDetails") != null) return;
                BloodPostDetailsBottomSheet.newInstance(post)
                        .show(getChildFragmentManager(), "BloodPostDetails");
            }

            @Override
            public void onApproveClick(BloodPost post) {
            }

            @Override
            public void onDeleteClick(BloodPost post) {
            }

            @Override
            public void onEditClick(BloodPost post) {
            }

            @Override
            public void onGotBloodClick(BloodPost post) {
            }

            @Override
            public void onRejectClick(BloodPost post) {
            }
        });
    }

    /**
     * Requests public posts and rebuilds the strip with the first five. The success banner follows
     * the server's fulfilledCount. Every path ends by dropping the shimmer and the spinner and
     * choosing between list and empty state.
     */
    private void loadRecentPosts() {
        if (!isAdded()) return;

        apiService.getPublicPosts(response -> {
            if (!isAdded()) return;
            try {
                // Clearing first means an unsuccessful or unparsable response leaves the strip
                // empty instead of showing stale posts.
                recentPosts.clear();
                if (response.optBoolean("success", false)) {
                    // A count of 12 shows the banner with 12 inside the message. A count of 0, or
                    // no count at all, hides the banner.
                    int fulfilledCount = response.optInt("fulfilledCount", 0);
                    if (fulfilledCount > 0 && cardSuccessBanner != null) {
                        cardSuccessBanner.setVisibility(View.VISIBLE);
                        tvFulfilledCount.setText("\u0986\u09b2\u09b9\u09be\u09ae\u09a6\u09c1\u09b2\u09bf\u09b2\u09cd\u09b2\u09be\u09b9! \u098f \u09aa\u09b0\u09cd\u09af\u09a8\u09cd\u09a4 "
                                + fulfilledCount
                                + " \u099c\u09a8\u09c7\u09b0 \u09b0\u0995\u09cd\u09a4\u09c7\u09b0 \u09ac\u09cd\u09af\u09ac\u09b8\u09cd\u09a5\u09be \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964");
                    } else if (cardSuccessBanner != null) {
                        cardSuccessBanner.setVisibility(View.GONE);
                    }
                    List<BloodPost> posts = BloodPost.listFromResponse(response);
                    // Limit to top 5 for home screen
                    int limit = Math.min(posts.size(), 5);
                    for (int i = 0; i < limit; i++) {
                        recentPosts.add(posts.get(i));
                    }
                } else if (cardSuccessBanner != null) {
                    cardSuccessBanner.setVisibility(View.GONE);
                }
                // The adapter is refreshed even for an empty list, so old cards disappear.
                recentPostAdapter.updateList(recentPosts);
            } catch (Exception e) {
                Log.e(TAG, "Recent posts parse error", e);
            }
            // Hiding the shimmer brings back the list, and only then can
            // updateRecentPostsVisibility swap it for the empty view.
            showPostsShimmer(false);
            if (swipeRefreshHome != null) swipeRefreshHome.setRefreshing(false);
            updateRecentPostsVisibility();
            restartRecentPostsAutoScroll();
        }, error -> {
            if (!isAdded()) return;
            showPostsShimmer(false);
            if (swipeRefreshHome != null) swipeRefreshHome.setRefreshing(false);
            updateRecentPostsVisibility();
        });
    }

    /**
     * Drops any pending step, resets the index and starts a new 3-second loop only when there are
     * at least two posts. A single post therefore never scrolls.
     */
    private void restartRecentPostsAutoScroll() {
        recentPostsScrollHandler.removeCallbacksAndMessages(null);
        currentRecentPostIndex = 0;
        if (recentPosts.size() > 1) {
            recentPostsScrollHandler.postDelayed(recentPostsAutoScrollRunnable, 3000L);
        }
    }

    /**
     * Chooses the empty view or the list from recentPosts alone, so it must run after the list has
     * been rebuilt.
     */
    private void updateRecentPostsVisibility() {
        if (recentPosts.isEmpty()) {
            rvRecentPosts.setVisibility(View.GONE);
            layoutNoRecentPosts.setVisibility(View.VISIBLE);
        } else {
            rvRecentPosts.setVisibility(View.VISIBLE);
            layoutNoRecentPosts.setVisibility(View.GONE);
        }
    }

    // ── Donation Stories ────────────────────────────────────────────────

    private void setupDonationStories(View view) {
        // The stories views are bound here, not in onViewCreated, and the loader below depends on
        // them.
        rvDonationStories = view.findViewById(R.id.rvDonationStories);
        shimmerStories = view.findViewById(R.id.shimmerStories);
        layoutNoStories = view.findViewById(R.id.layoutNoStories);

        storyAdapter = new DonationStoryAdapter(donationStories, requireContext());
        storyAdapter.setOnStoryInteractionListener(new DonationStoryAdapter.OnStoryInteractionListener() {
            @Override
            public void onAvatarClick(DonationStory item) {
                // Open donor details
                com.solrivo.blooddonors.utils.DonorProfileLoader loader =
                        new com.solrivo.blooddonors.utils.DonorProfileLoader(requireContext(), getParentFragmentManager());
                loader.fetchAndShowProfile(item.getDonorId());
            }

            @Override
            public void onPhotoClick(DonationStory item) {
                // Opens the story photo through ImagePreviewDialog and passes the donor's gender
                // along with the link.
                ImagePreviewDialog.show(
                        requireContext(), item.getImageLink(), item.getDonorGender());
            }

            @Override
            public void onLikeClick(DonationStory item, int position) {
                // The position argument is not used: toggleStoryLike finds the row by story id
                // itself.
                toggleStoryLike(item);
            }

            @Override
            public void onCommentClick(DonationStory item, int position) {
                openStoryComments(item);
            }

            @Override
            public void onStoryLongClick(DonationStory item) {
            }
        });
        rvDonationStories.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvDonationStories.setAdapter(storyAdapter);
        new PagerSnapHelper().attachToRecyclerView(rvDonationStories);
    }

    /**
     * Unlike the posts loader, this one turns on its own shimmer, so the reload after adding a
     * story also shows loading feedback.
     */
    private void loadDonationStories() {
        if (!isAdded()) return;

        showStoriesShimmer(true);
        Donor donor = authManager.getDonor();
        // Sends 0 when AuthManager has no saved donor.
        int donorId = donor != null ? donor.getId() : 0;

        apiService.getDonationStories(donorId, response -> {
            if (!isAdded()) return;
            // The shimmer goes first: it shows the list, which the empty state below may hide again.
            showStoriesShimmer(false);
            try {
                // Cleared before parsing, so an unsuccessful response ends in the empty state.
                donationStories.clear();
                if (response.optBoolean("success", false)) {
                    List<DonationStory> newStories = DonationStory.listFromResponse(response);
                    // Limit to top 5 for home screen
                    int limit = Math.min(newStories.size(), 5);
                    for (int i = 0; i < limit; i++) {
                        donationStories.add(newStories.get(i));
                    }
                }
                storyAdapter.updateList(donationStories);

                if (donationStories.isEmpty()) {
                    if (layoutNoStories != null) layoutNoStories.setVisibility(View.VISIBLE);
                    rvDonationStories.setVisibility(View.GONE);
                } else {
                    if (layoutNoStories != null) layoutNoStories.setVisibility(View.GONE);
                    rvDonationStories.setVisibility(View.VISIBLE);
                    // The loop restarts only when stories exist. With an empty list, the runnable
                    // still queued from before ends itself on its next run.
                    restartStoryAutoScroll();
                }
            } catch (Exception e) {
                Log.e(TAG, "Stories parse error", e);
                if (layoutNoStories != null) layoutNoStories.setVisibility(View.VISIBLE);
                rvDonationStories.setVisibility(View.GONE);
            }
            if (swipeRefreshHome != null) swipeRefreshHome.setRefreshing(false);
        }, error -> {
            if (!isAdded()) return;
            showStoriesShimmer(false);
            if (layoutNoStories != null) layoutNoStories.setVisibility(View.VISIBLE);
            rvDonationStories.setVisibility(View.GONE);
            if (swipeRefreshHome != null) swipeRefreshHome.setRefreshing(false);
        });
    }

    private void restartStoryAutoScroll() {
        storyScrollHandler.removeCallbacksAndMessages(null);
        currentStoryIndex = 0;
        if (donationStories.size() > 1) {
            storyScrollHandler.postDelayed(storyAutoScrollRunnable, 3000L);
        }
    }

    /**
     * Sends guests to login. For a logged-in donor it flips the like at once, sends the request,
     * then takes the server's values or restores the earlier ones on error.
     */
    private void toggleStoryLike(DonationStory item) {
        if (item == null) return;
        Donor donor = authManager.getDonor();
        // A saved donor with an id of 0 or less counts as not logged in for liking.
        if (donor == null || donor.getId() <= 0) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            return;
        }

        int pos = storyAdapter.findPositionById(item.getId());
        // These two values are captured before the change so the error callback can restore them.
        boolean currentlyLiked = item.isLikedByMe();
        int currentCount = item.getLikeCount();

        // Optimistic UI
        if (pos >= 0) {
            boolean newLiked = !currentlyLiked;
            // An unliked story with 5 likes becomes liked with 6. A liked story showing 0 becomes
            // unliked and stays at 0 because of the max.
            int newCount = newLiked ? currentCount + 1 : Math.max(0, currentCount - 1);
            item.setLikedByMe(newLiked);
            item.setLikeCount(newCount);
            // The optimistic change happens only when the story's row is found. The request is
            // sent either way.
            storyAdapter.updateLikeAt(pos, newLiked, newCount);
        }

        apiService.toggleStoryLike(item.getId(), donor.getId(),
                response -> {
                    if (!isAdded()) return;
                    // Missing fields fall back to the item's current, already flipped, values. The
                    // row is looked up again because the list may have been reloaded while the
                    // request was running.
                    boolean liked = response.optBoolean("liked", item.isLikedByMe());
                    int count = response.optInt("likeCount", item.getLikeCount());
                    item.setLikedByMe(liked);
                    item.setLikeCount(count);
                    int p = storyAdapter.findPositionById(item.getId());
                    if (p >= 0) storyAdapter.updateLikeAt(p, liked, count);
                },
                error -> {
                    // Revert
                    item.setLikedByMe(currentlyLiked);
                    // This callback has no isAdded check and restores the liked flag and count
                    // captured before the tap.
                    item.setLikeCount(currentCount);
                    int p = storyAdapter.findPositionById(item.getId());
                    if (p >= 0) storyAdapter.updateLikeAt(p, currentlyLiked, currentCount);
                });
    }

    /**
     * Opens the comments sheet for the story. Guests can open it too, with a donor id of 0.
     */
    private void openStoryComments(DonationStory item) {
        if (!isAdded() || item == null) return;
        Donor donor = authManager.getDonor();
        int donorId = donor != null ? donor.getId() : 0;

        StoryCommentsBottomSheet sheet =
                StoryCommentsBottomSheet.newInstance(item.getId(), donorId);
        sheet.show(getChildFragmentManager(), "StoryComments");
    }

    // ── Quick Action Buttons ────────────────────────────────────────────

    private void setupActionButtons(View view) {
        View actionButtonsGrid = view.findViewById(R.id.actionButtonsGrid);

        // Button: Request Blood
        View btnRequestBlood = view.findViewById(R.id.btnRequestBlood);
        if (btnRequestBlood != null) {
            btnRequestBlood.setOnClickListener(v -> {
                // Same login gate and sheet as the emergency request button, under a different
                // fragment tag.
                if (!authManager.isLoggedIn()) {
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                    return;
                }
                com.solrivo.blooddonors.ui.posts.RequestBloodBottomSheet sheet =
                        new com.solrivo.blooddonors.ui.posts.RequestBloodBottomSheet();
                sheet.setOnPostCreatedListener(this::loadRecentPosts);
                sheet.show(getChildFragmentManager(), "RequestBlood");
            });
        }

        // Button: Recent Requests
        View btnRecentRequests = view.findViewById(R.id.btnRecentRequests);
        if (btnRecentRequests != null) {
            btnRecentRequests.setOnClickListener(v ->
                    Navigation.findNavController(v).navigate(R.id.postsFragment));
        }

        // Button: Donor List
        View btnDonorList = view.findViewById(R.id.btnDonorList);
        if (btnDonorList != null) {
            btnDonorList.setOnClickListener(v ->
                    Navigation.findNavController(v).navigate(R.id.donorsFragment));
        }

        View btnViewStory = view.findViewById(R.id.btnViewStory);
        // View Stories button is always visible — navigates to the stories section
        if (btnViewStory != null) {
            btnViewStory.setVisibility(View.VISIBLE);
        btnViewStory.setOnClickListener(v -> {
                Navigation.findNavController(v).navigate(R.id.action_home_to_stories);
            });
        }
        View btnRegister = view.findViewById(R.id.btnRegister);
        View btnAddStory = view.findViewById(R.id.btnAddStory);

        View btnAddNewDonor = view.findViewById(R.id.btnAddNewDonor);

        // Login state is read once per call, so the listeners set below reflect the state at the
        // time of the last build or refresh.
        boolean loggedIn = authManager.isLoggedIn();
        User user = authManager.getUser();
        Donor donor = authManager.getDonor();
        // Admin rights need a logged-in session, a saved user and that user's admin flag.
        boolean isAdmin = loggedIn && user != null && user.isAdmin();

        // Admin-only button
        if (btnAddNewDonor != null) {
            // The add-donor button is hidden for everyone else, and its listener is only attached
            // for admins.
            btnAddNewDonor.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            if (isAdmin) {
                btnAddNewDonor.setOnClickListener(v ->
                        startActivity(new Intent(requireContext(),
                                com.solrivo.blooddonors.ui.admin.AdminAddDonorActivity.class)));
            }
        }

        // Logged-out users get the register button and no story button. The early return also
        // skips the my-story network call.
        if (!loggedIn) {
            // Not logged in: register button visible, story button hidden
            if (btnRegister != null) {
                btnRegister.setVisibility(View.VISIBLE);
                btnRegister.setOnClickListener(v ->
                        startActivity(new Intent(requireContext(), RegisterActivity.class)));
            }
            if (btnAddStory != null) {
                btnAddStory.setVisibility(View.GONE);
            }
            if (actionButtonsGrid != null) {
                actionButtonsGrid.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Logged in: hide register button
        if (btnRegister != null) btnRegister.setVisibility(View.GONE);
        // The story button stays hidden until the server answers, then reappears with either add
        // or edit behavior.
        if (btnAddStory != null) btnAddStory.setVisibility(View.GONE);

        // Check if user already has a story via server
        ApiService.getInstance(requireContext()).getMyStory(
                donor != null ? donor.getId() : 0,
                response -> {
                    if (!isAdded()) return;
                    boolean hasStory = false;
                    DonationStory existing = null;
                    // A story counts only when "hasStory" is true and the parsed story has an id
                    // above 0. A true flag with id 0 still leads to the add-story sheet.
                    if (response != null && response.optBoolean("hasStory", false)) {
                        existing = DonationStory.fromJson(response.optJSONObject("story"));
                        hasStory = existing != null && existing.getId() > 0;
                    }

                    if (!hasStory) {
                        // Show "Add Donation Story" button
                        if (btnAddStory != null) {
                            btnAddStory.setVisibility(View.VISIBLE);
                            // A new story opens the empty sheet. Saving it reloads the home story
                            // strip.
                            btnAddStory.setOnClickListener(v -> {
                                AddStoryBottomSheet sheet = AddStoryBottomSheet.newInstance();
                                sheet.setOnStoryAddedListener(this::loadDonationStories);
                                sheet.show(getChildFragmentManager(), "AddDonationStory");
                            });
                        }
                    } else {
                        // User has a story — tapping "Add Story" shows dialog to edit
                        if (btnAddStory != null) {
                            btnAddStory.setVisibility(View.VISIBLE);
                            // Copied into a final local so that the click lambda can capture the
                            // story.
                            final DonationStory finalExisting = existing;
                            btnAddStory.setOnClickListener(v -> {
                                // Asks for confirmation first. The positive button opens the sheet
                                // filled in with the existing story for editing.
                                new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                        .setTitle(R.string.story_exists_title)
                                        .setMessage(R.string.story_exists_message)
                                        .setPositiveButton(R.string.story_update_btn, (dialog, which) -> {
                                            AddStoryBottomSheet sheet = AddStoryBottomSheet.newInstance(finalExisting);
                                            sheet.setOnStoryAddedListener(this::loadDonationStories);
                                            sheet.show(getChildFragmentManager(), "EditDonationStory");
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show();
                            });
                        }
                    }
                    // The grid is shown only after the server answers, whatever the answer was.
                    if (actionButtonsGrid != null) actionButtonsGrid.setVisibility(View.VISIBLE);
                },
                error -> {
                    // On error, still show buttons as visible, fallback to opening story sheet
                    if (!isAdded()) return;
                    // Without an answer from the server, the button falls back to the add-story
                    // sheet.
                    if (btnAddStory != null) {
                        btnAddStory.setVisibility(View.VISIBLE);
                        btnAddStory.setOnClickListener(v -> {
                            AddStoryBottomSheet sheet = AddStoryBottomSheet.newInstance();
                            sheet.setOnStoryAddedListener(this::loadDonationStories);
                            sheet.show(getChildFragmentManager(), "AddDonationStory");
                        });
                    }
                    if (actionButtonsGrid != null) actionButtonsGrid.setVisibility(View.VISIBLE);
                });
    }

    // ── Image Slider ────────────────────────────────────────────────────

    private void loadSliderImages() {
        // Show shimmer while loading
        if (shimmerSlider != null) {
            shimmerSlider.setVisibility(View.VISIBLE);
            shimmerSlider.startShimmer();
        }
        ivSlider.setVisibility(View.GONE);

        // Set app logo as immediate startup background
        ivSlider.setImageResource(R.drawable.hbds_logo);
        // Fetch slider data from server
        apiService.getSliderImages(response -> {
            if (!isAdded()) return;
            try {
                // Emptied first, so a response without usable images leaves the logo on screen
                // with no auto-slide.
                sliderItems.clear();

                // Handle marquee notice from server
                String notice = response.optString("notice", "").trim();
                // The marquee views are looked up from the current root view. A missing root skips
                // the notice step but not the slider step.
                View rootView = getView();
                if (rootView != null) {
                    TextView tvMarquee = rootView.findViewById(R.id.tvMarquee);
                    View layTvMarquee = rootView.findViewById(R.id.layTvMarquee);
                    // An empty or whitespace-only notice hides the whole notice card.
                    if (notice.isEmpty()) {
                        if (layTvMarquee != null) layTvMarquee.setVisibility(View.GONE);
                    } else {
                        if (layTvMarquee != null) layTvMarquee.setVisibility(View.VISIBLE);
                        // Tapping the card opens the full notice text in a bottom sheet.
                        if (tvMarquee != null) {
                            tvMarquee.setVisibility(View.VISIBLE);
                            tvMarquee.setText(notice);
                            tvMarquee.setSelected(true); // Start marquee scrolling
                            // Make marquee clickable to show full notice in bottom sheet
                            Objects.requireNonNull(layTvMarquee).setOnClickListener(v -> {
                                showNoticeBottomSheet(notice);
                            });
                        }
                    }
                }

                // Parse slider items (imageLink + linkUrl)
                JSONArray slidersArr = response.optJSONArray("sliders");
                // Keeps only entries with a non-empty "imageLink"; entries without "linkUrl" are
                // still kept.
                if (slidersArr != null) {
                    for (int i = 0; i < slidersArr.length(); i++) {
                        JSONObject obj = slidersArr.optJSONObject(i);
                        if (obj != null && !obj.optString("imageLink", "").isEmpty()) {
                            sliderItems.add(obj);
                        }
                    }
                }

                // Fallback: if no slider items, try the images array
                if (sliderItems.isEmpty()) {
                    // Used only when "sliders" gave no items. Each non-empty string turns into an
                    // item with an empty link, so tapping it opens nothing. For example, ["a", ""]
                    // gives one item.
                    JSONArray imagesArr = response.optJSONArray("images");
                    if (imagesArr != null) {
                        for (int i = 0; i < imagesArr.length(); i++) {
                            String url = imagesArr.optString(i, "");
                            if (!url.isEmpty()) {
                                JSONObject synth = new JSONObject();
                                // JSONObject.put can throw a checked JSONException, which the
                                // catch below handles.
                                synth.put("imageLink", url);
                                synth.put("linkUrl", "");
                                sliderItems.add(synth);
                            }
                        }
                    }
                }

                // Hide shimmer, show slider
                if (shimmerSlider != null) {
                    shimmerSlider.stopShimmer();
                    shimmerSlider.setVisibility(View.GONE);
                }
                // The image view becomes visible even with no items, which leaves the logo
                // showing.
                ivSlider.setVisibility(View.VISIBLE);

                // Loads the first image, builds one dot per item and starts the 4-second
                // auto-slide, but only when items exist.
                if (!sliderItems.isEmpty()) {
                    loadSliderImage(0);
                    setupDots();
                    restartAutoSlide();
                }
            } catch (Exception e) {
                Log.e(TAG, "Slider parse error", e);
                if (shimmerSlider != null) {
                    shimmerSlider.stopShimmer();
                    shimmerSlider.setVisibility(View.GONE);
                }
                ivSlider.setVisibility(View.VISIBLE);
            }
        }, error -> {
            // A network error keeps the logo and just drops the shimmer.
            if (!isAdded()) return;
            if (shimmerSlider != null) {
                shimmerSlider.stopShimmer();
                shimmerSlider.setVisibility(View.GONE);
            }
            ivSlider.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Shows the notice in a bottom sheet built from bottom_sheet_notice, with tappable links and a
     * close button.
     */
    private void showNoticeBottomSheet(String noticeMessage) {
        if (!isAdded()) return;

        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(
                        requireContext(),
                        com.google.android.material.R.style.Theme_Design_BottomSheetDialog
                );

        // Inflated with no parent because the dialog supplies the container in setContentView.
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_notice, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        TextView tvNotice = bottomSheetView.findViewById(R.id.tvBottomSheetNotice);
        View btnClose = bottomSheetView.findViewById(R.id.btnCloseNotice);

        // Set the notice message
        tvNotice.setText(noticeMessage);

        // Allow URLs in notice to be clickable
        tvNotice.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup close button
        btnClose.setOnClickListener(v -> bottomSheetDialog.dismiss());

        bottomSheetDialog.show();
    }

    /**
     * Sends slider touches through a GestureDetector that handles swipes, taps and long presses.
     * The touch listener also keeps a scrolling parent from taking horizontal swipes.
     */
    private void setupSliderInteractions() {
        gestureDetector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when the horizontal movement is larger than the vertical,
                // over 80 px, and faster than 100 px/s. For example, dx -150, dy 20 at -900 px/s
                // goes to the next image, while dx 60 is ignored.
                if (sliderItems.isEmpty() || e1 == null || e2 == null) return false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (Math.abs(diffX) > Math.abs(diffY)
                        && Math.abs(diffX) > 80f
                        && Math.abs(velocityX) > 100f) {
                    if (diffX < 0) {
                        // A swipe to the left moves forward. loadSliderImage wraps from the last
                        // item back to 0.
                        loadSliderImage(currentSliderIndex + 1);
                    } else {
                        int newIndex = currentSliderIndex - 1;
                        // A swipe to the right moves back and wraps by hand: with 4 items, index 0
                        // goes to 3.
                        if (newIndex < 0) newIndex = sliderItems.size() - 1;
                        loadSliderImage(newIndex);
                    }
                    // Restarting makes the next auto-advance come a full 4 seconds after the
                    // swipe.
                    restartAutoSlide();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (sliderItems.isEmpty()) return false;
                openCurrentSliderLink();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press opens the current image in the preview dialog with an empty gender
                // value.
                if (!isAdded() || sliderItems.isEmpty()) return;
                String imageUrl = sliderItems.get(currentSliderIndex).optString("imageLink", "");
                if (!imageUrl.isEmpty()) {
                    ImagePreviewDialog.show(requireContext(), imageUrl, "");
                }
            }
        });

        // With no items, touches pass on to the parent. Otherwise every event is consumed by the
        // slider and sent to the detector.
        View.OnTouchListener touchListener = (v, event) -> {
            if (sliderItems.isEmpty()) return false;
            gestureDetector.onTouchEvent(event);

            // Prevent ScrollView from consuming horizontal swipes
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On ACTION_DOWN the direct parent is told not to intercept, so a vertical scroll
                // container cannot steal the swipe. The hold is released on up or cancel.
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        };

        ivSlider.setOnTouchListener(touchListener);
    }

    private void openCurrentSliderLink() {
        if (!isAdded() || sliderItems.isEmpty()) return;

        JSONObject currentItem = sliderItems.get(currentSliderIndex);
        String linkUrl = currentItem.optString("linkUrl", "").trim();

        if (TextUtils.isEmpty(linkUrl)) return;

        if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
            linkUrl = "https://" + linkUrl;
        }

        // Any failure to start the viewer, including a malformed URI or no matching app, is only
        // logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "Invalid slider URL: " + linkUrl, e);
        }
    }

    /**
     * Wraps the index by the item count, loads that image and moves the dot highlight. For
     * example, 3 items and index 3 give 0.
     */
    private void loadSliderImage(int index) {
        if (!isAdded() || sliderItems.isEmpty()) return;
        currentSliderIndex = index % sliderItems.size();
        if (currentSliderIndex < 0) currentSliderIndex = 0;

        String imageUrl = sliderItems.get(currentSliderIndex).optString("imageLink", "");
        // Glide ties the load to this fragment's lifecycle, caches it on disk and cross-fades over
        // 300 ms. Both the placeholder and the error image are the default slider background.
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_slider_default)
                .error(R.drawable.bg_slider_default)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .centerCrop()
                .into(ivSlider);
        updateDots();
    }

    /**
     * Builds one dot per item, sized 8 dp in pixels with half that as margin on each side, and
     * starts with the first dot at full alpha. At density 2.0 each dot is 16 px with 8 px margins.
     */
    private void setupDots() {
        dotsIndicator.removeAllViews();
        for (int i = 0; i < sliderItems.size(); i++) {
            View dot = new View(requireContext());
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            int margin = size / 2;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.bg_dot_indicator);
            dot.setAlpha(i == 0 ? 1.0f : 0.4f);
            dotsIndicator.addView(dot);
        }
    }

    /**
     * Puts the dot at currentSliderIndex at full alpha and dims the others to 0.4.
     */
    private void updateDots() {
        for (int i = 0; i < dotsIndicator.getChildCount(); i++) {
            dotsIndicator.getChildAt(i).setAlpha(i == currentSliderIndex ? 1.0f : 0.4f);
        }
    }

    /**
     * Each call posts a new self-reposting runnable. Calling it twice without clearing would run
     * two chains, which is why callers go through restartAutoSlide.
     */
    private void startAutoSlide() {
        sliderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends this chain once the fragment is detached or the
                // items are empty.
                if (!isAdded() || sliderItems.isEmpty()) return;
                loadSliderImage(currentSliderIndex + 1);
                sliderHandler.postDelayed(this, 4000L);
            }
        }, 4000L);
    }

    /**
     * Clears all pending slider posts before starting a fresh 4-second chain.
     */
    private void restartAutoSlide() {
        sliderHandler.removeCallbacksAndMessages(null);
        startAutoSlide();
    }

    // ── Blood Group Buttons ─────────────────────────────────────────────

    private void addBloodGroupButtons(GridLayout grid) {
        int height = getResources().getDimensionPixelSize(R.dimen.blood_group_button_height);
        // Every side gets half the section spacing, so two neighbors end up a full spacing apart.
        int margin = getResources().getDimensionPixelSize(R.dimen.section_spacing) / 2;
        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.radius_large);

        for (int i = 0; i < BloodGroupCatalog.getGroups().size(); i++) {
            String bloodGroup = BloodGroupCatalog.getGroups().get(i);

            MaterialButton button = new MaterialButton(
                    requireContext(),
                    null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle
            );
            button.setText(bloodGroup);
            button.setAllCaps(false);
            button.setInsetTop(0);
            button.setInsetBottom(0);
            button.setCornerRadius(cornerRadius);
            // The stroke width is in pixels here, so it is one pixel at any density.
            button.setStrokeWidth(1);
            button.setStrokeColor(ColorStateList.valueOf(
                    MaterialColors.getColor(requireView(),
                            com.google.android.material.R.attr.colorOutline)
            ));
            button.setBackgroundTintList(ColorStateList.valueOf(
                    MaterialColors.getColor(requireView(),
                            com.google.android.material.R.attr.colorSurface)
            ));
            button.setTextColor(MaterialColors.getColor(requireView(),
                    androidx.appcompat.R.attr.colorPrimary));

            // Opens the donors screen with the tapped group under the "bloodGroup" argument key.
            button.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putString("bloodGroup", bloodGroup);
                Navigation.findNavController(v)
                        .navigate(R.id.donorsFragment, args);
            });

            // Weight 1 on both specs, together with a width of 0, makes the four columns share the
            // row width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 4, 1f),
                    GridLayout.spec(i % 4, 1f)
            );
            params.width = 0;
            params.height = height;
            params.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(params);

            grid.addView(button);
        }
    }

    // -- Blood Info Toggle ----------------------------------------

    private void setupBloodInfoToggle() {
        // When any of the three views is missing, no toggle is set up and the section keeps its
        // layout state.
        if (layoutBloodInfoHeader == null || layoutBloodInfoContent == null || ivBloodInfoToggle == null) return;

        // Start expanded by default
        isBloodInfoExpanded = true;
        layoutBloodInfoContent.setVisibility(View.VISIBLE);
        // An arrow rotation of 180 degrees marks the expanded state and 0 marks collapsed.
        ivBloodInfoToggle.setRotation(180f);

        // Each tap flips the state, animates the content height over 400 ms and turns the arrow
        // over 220 ms.
        layoutBloodInfoHeader.setOnClickListener(v -> {
            isBloodInfoExpanded = !isBloodInfoExpanded;
            animateBloodInfoContent(isBloodInfoExpanded);
            // Rotate arrow
            ivBloodInfoToggle.animate()
                    .rotation(isBloodInfoExpanded ? 180f : 0f)
                    .setDuration(220)
                    .start();
        });
    }

    /**
     * Expanding measures the content's natural height and grows from 0 to it. Collapsing shrinks
     * from the current height to 0. When the animation ends, the content is either set to GONE or
     * given back wrap_content height.
     */
    private void animateBloodInfoContent(boolean expand) {
        // A quick second tap cancels the running animation first, so its end step can't undo
        // this one.
        if (bloodInfoAnimator != null) bloodInfoAnimator.cancel();
        int currentHeight = 0;
        int targetHeight = 0;

        if (expand) {
            // Measuring at the current width with an unspecified height gives the full height the
            // content needs.
            layoutBloodInfoContent.measure(
                    View.MeasureSpec.makeMeasureSpec(layoutBloodInfoContent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            targetHeight = layoutBloodInfoContent.getMeasuredHeight();
            // Setting the height to 0 before making the view visible keeps it from showing at full
            // size for one frame.
            layoutBloodInfoContent.getLayoutParams().height = 0;
            layoutBloodInfoContent.setVisibility(View.VISIBLE);
        } else {
            // Collapsing starts from the laid-out height, so a collapse that interrupts an
            // expansion shrinks from wherever that expansion stopped.
            currentHeight = layoutBloodInfoContent.getHeight();
        }

        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, targetHeight);
        animator.setDuration(400);
        animator.addUpdateListener(animation -> {
            // Each frame writes the animated height into the layout params and asks for a new
            // layout.
            layoutBloodInfoContent.getLayoutParams().height = (int) animation.getAnimatedValue();
            layoutBloodInfoContent.requestLayout();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!expand) {
                    layoutBloodInfoContent.setVisibility(View.GONE);
                } else {
                    // Going back to wrap_content after an expansion lets the content resize later
                    // instead of staying at the measured height.
                    layoutBloodInfoContent.getLayoutParams().height =
                            ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutBloodInfoContent.requestLayout();
                }
            }
        });
        // Stored so that the next tap can cancel this animation before starting its own.
        bloodInfoAnimator = animator;
        animator.start();
    }
}
