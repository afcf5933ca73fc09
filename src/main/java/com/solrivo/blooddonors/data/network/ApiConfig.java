/*
 * Holds every server endpoint the app calls as a public String constant, each built by appending a
 * relative path to BASE_URL. Because BASE_URL is a final String set from a literal, every
 * concatenation is a compile-time constant, so the full URLs are inlined into any class that reads
 * them; after a path or the base changes, those classes must be recompiled to pick it up. The
 * constants are grouped by feature: auth, donors, sliders, notifications, posts, stories with
 * their comments and replies, admin stats and emergency services.
 */
package com.solrivo.blooddonors.data.network;

public class ApiConfig {
    /**
     * The base ends with a slash and no path below starts with one, so BASE_URL + "api/user/login"
     * gives the base followed by api/user/login with exactly one slash between. Dropping this
     * trailing slash, or adding a leading slash to a path, changes every resulting URL.
     */
    public static final String BASE_URL = "https://api.example/";
    
    // Auth endpoints
    public static final String LOGIN_DONOR = BASE_URL + "api/user/login";
    public static final String REGISTER_DONOR = BASE_URL + "api/user/register";
    public static final String VERIFY_EMAIL = BASE_URL + "api/user/verify";
    public static final String RESEND_VERIFICATION = BASE_URL + "api/user/resend-verification";
    public static final String REQUEST_PASSWORD_RESET = BASE_URL + "api/user/request-password";
    
    // Donor endpoints
    public static final String GET_DONORS = BASE_URL + "api/donor/list";
    public static final String GET_DONOR_BY_ID = BASE_URL + "api/donor/get";
    /**
     * Although it is grouped with the donor endpoints, this constant uses the api/user prefix, as
     * do the token and delete constants below it, while list, get and status use api/donor.
     */
    public static final String UPDATE_DONOR = BASE_URL + "api/user/update";
    public static final String UPDATE_STATUS = BASE_URL + "api/donor/status";
    public static final String UPDATE_FIREBASE_TOKEN = BASE_URL + "api/user/update-token";
    public static final String DELETE_DONOR = BASE_URL + "api/user/delete";
    
    // Slider endpoints
    public static final String GET_SLIDER_IMAGES = BASE_URL + "api/slider/images";
    /**
     * This is a second slider-image path under api/slider/list, kept beside GET_SLIDER_IMAGES;
     * public posts and personal posts use the same pairing with their own LEGACY constants.
     */
    public static final String GET_SLIDER_IMAGES_LEGACY = BASE_URL + "api/slider/list";
    public static final String GET_ALL_SLIDERS = BASE_URL + "api/slider/all";
    public static final String ADD_SLIDER = BASE_URL + "api/slider/add";
    public static final String UPDATE_SLIDER = BASE_URL + "api/slider/update";
    public static final String DELETE_SLIDER = BASE_URL + "api/slider/delete";
    public static final String TOGGLE_SLIDER = BASE_URL + "api/slider/toggle";
    
    // Notification endpoints
    public static final String GET_ALL_NOTIFICATIONS = BASE_URL + "api/notification/all";
    /**
     * The notification group pairs an "all" path with a "my" path, and has per-item read and view
     * paths plus a read-all path. Each is a fixed string with no placeholder, so nothing that
     * identifies a single notification is part of the constant itself.
     */
    public static final String GET_MY_NOTIFICATIONS = BASE_URL + "api/notification/my";
    public static final String SEND_NOTIFICATION = BASE_URL + "api/notification/send";
    public static final String UPDATE_NOTIFICATION = BASE_URL + "api/notification/update";
    public static final String DELETE_NOTIFICATION = BASE_URL + "api/notification/delete";
    public static final String MARK_NOTIFICATION_READ = BASE_URL + "api/notification/read";
    public static final String MARK_ALL_READ = BASE_URL + "api/notification/read-all";
    public static final String RECORD_NOTIFICATION_VIEW = BASE_URL + "api/notification/view";
    public static final String GET_UNREAD_COUNT = BASE_URL + "api/notification/unread-count";
    
    // Post endpoints
    public static final String GET_PUBLIC_POSTS = BASE_URL + "api/post/public";
    public static final String GET_PUBLIC_POSTS_LEGACY = BASE_URL + "api/post/list";
    public static final String GET_MY_POSTS = BASE_URL + "api/post/my";
    public static final String GET_MY_POSTS_LEGACY = BASE_URL + "api/post/user";
    public static final String ADMIN_POSTS = BASE_URL + "api/post/admin";
    public static final String CREATE_POST = BASE_URL + "api/post/create";
    public static final String UPDATE_POST = BASE_URL + "api/post/update";
    public static final String UPDATE_POST_STATUS = BASE_URL + "api/post/status";
    public static final String DELETE_POST = BASE_URL + "api/post/delete";
    
    // Story endpoints
    public static final String GET_DONATION_STORIES = BASE_URL + "api/story/list";
    public static final String GET_MY_STORY = BASE_URL + "api/story/my";
    public static final String CREATE_DONATION_STORY = BASE_URL + "api/story/create";
    public static final String UPDATE_DONATION_STORY = BASE_URL + "api/story/update";
    public static final String DELETE_DONATION_STORY = BASE_URL + "api/story/delete";
    public static final String STORY_LIKE = BASE_URL + "api/story/like";
    
    // Story comment endpoints
    public static final String STORY_COMMENT = BASE_URL + "api/story/comment";
    public static final String GET_STORY_COMMENTS = BASE_URL + "api/story/comments";
    public static final String DELETE_STORY_COMMENT = BASE_URL + "api/story/comment-delete";
    public static final String ADMIN_STORIES = BASE_URL + "api/story/admin";
    
    // Comment reply endpoints
    public static final String ADD_STORY_REPLY = BASE_URL + "api/story/comment-reply";
    public static final String GET_STORY_REPLIES = BASE_URL + "api/story/comment-replies";
    public static final String TOGGLE_COMMENT_LIKE = BASE_URL + "api/story/comment-like";
    
    // Admin stats
    public static final String ADMIN_STATS = BASE_URL + "api/admin/stats";
    
    // Emergency Service endpoints
    public static final String GET_EMERGENCY_SERVICES = BASE_URL + "api/emergency/list";
    /**
     * Emergency services use the same list/all pairing as sliders and notifications, plus create,
     * update, delete and toggle paths.
     */
    public static final String GET_ALL_EMERGENCY_SERVICES = BASE_URL + "api/emergency/all";
    public static final String CREATE_EMERGENCY_SERVICE = BASE_URL + "api/emergency/create";
    public static final String UPDATE_EMERGENCY_SERVICE = BASE_URL + "api/emergency/update";
    public static final String DELETE_EMERGENCY_SERVICE = BASE_URL + "api/emergency/delete";
    public static final String TOGGLE_EMERGENCY_SERVICE = BASE_URL + "api/emergency/toggle";
}
