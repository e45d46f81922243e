/*
 * Shows the detail screen for one property listing, starting from the annotation passed in the
 * intent. onCreate fills the header, action buttons and photo grid from that annotation. It then
 * either restores the parsed details from saved state or fetches them, and binds their tabs to a
 * view pager. A collapsing app bar listener drives title, tint and image-count badge transitions,
 * using fade animations that swap content at their midpoint. Chat and request bottom sheets, the
 * in-screen photo fragment and a shadow overlay share show/hide helpers, and back closes whichever
 * is open first. Save and hide toggles update shared managers, are resynced by failure callbacks,
 * and set dataChanged so finish hands the annotation back to the caller.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.savelists.SaveToListHelper;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.ListingDetailsPhotoFragment;
import com.aldevex.fragments.ListingDetailsWidgetFragment;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.tasks.ConversationsTask;
import com.aldevex.listingdetails.tasks.JsonFetchTask;
import com.aldevex.listingdetails.views.ChatConversationAdapter;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.listingstate.FavoriteListener;
import com.aldevex.listingstate.FavoriteResult;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.HiddenListener;
import com.aldevex.listingstate.HiddenListingsManager;
import com.aldevex.listingstate.HiddenResult;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ListingUtils;
import com.aldevex.viewmodel.ViewModelHelper;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the favorite and hidden listener interfaces so the shared managers can report
 * failures back here; the activity registers with both managers in onStart and unregisters in
 * onStop.
 */
public class ListingDetailsActivity extends BaseActivity implements FavoriteListener, HiddenListener {

    /**
     * Feeds the horizontal recent-conversations strip. It is created in setupChatList, and its
     * loaded flag decides whether loadRecentConversations starts a fetch at all.
     */
    private com.aldevex.listingdetails.views.ChatConversationAdapter recentConversationsAdapter;
    /**
     * Set by saveProperty and toggleHideProperty; finish reads it to decide whether the caller
     * receives the annotation back with RESULT_OK.
     */
    private boolean dataChanged;

    /**
     * The details fetch in flight. It is replaced on every loadDetails call, including dialog
     * retries, cancelled in onStop and checked again in onStart.
     */
    private JsonFetchTask detailsLoader;
    /**
     * Created only when the adapter has nothing loaded yet; cancelled in onStop together with the
     * details loader.
     */
    private ConversationsTask conversationsLoader;
    private TextView titleView;
    private TextView imageCountView;
    /**
     * The toolbar hide toggle, or null when the layout lacks it. It stays assigned even when made
     * GONE, so animateTextColor checks its visibility before tinting.
     */
    private ImageView hideButton;
    /**
     * The last tint applied to the hide button, read from its tint list in populateHeader and
     * overwritten by each animateTextColor call. It stays 0 when the button has no tint list, and
     * the app bar listener then skips tint transitions.
     */
    private int defaultTintColor;
    /**
     * Markup for the expanded title, built in populateHeader; for example "12 <b>Main St</b>" for
     * the address "12 Main St".
     */
    private String titleText;
    /**
     * The collapsed title taken from the details header in showDetails; it is null until details
     * are shown.
     */
    private String collapsedTitle;
    private AppBarLayout appBarLayout;
    /**
     * Created in showDetails, so the app bar listener null-checks it for transitions that arrive
     * before the details are bound.
     */
    private NestedScrollViewBehavior scrollBehavior;
    /**
     * True between the start and the end or cancel of the request sheet animator; showRequestInfo
     * drops any call made during that window.
     */
    private boolean requestAnimating;
    /**
     * Set once details are on screen, either restored in onCreate or delivered by
     * DetailsLoadCallback; onStart then skips fetching again.
     */
    boolean detailsRestored;
    HomeAnnotation annotation;
    ListingDetails listingDetails;
    /**
     * Layout manager state of the photo grid read from the saved bundle. It is restored into the
     * grid and written back out when the grid view is absent at save time.
     */
    private Parcelable photoGridState;
    /**
     * The last app bar state reported by the listener. It is null until the first callback, so
     * that first callback only records the state. It is saved as true only when EXPANDED.
     */
    private AppBarStateChangeListener.State toolbarState;

    /**
     * Fetches only when the adapter holds no conversations, whether they came from an earlier
     * fetch or were restored from saved state. Fetched results are passed with false, while
     * restored ones use true in setupChatList.
     */
    private void loadRecentConversations() {

        if (!recentConversationsAdapter.isLoaded()) {
            conversationsLoader = new ConversationsTask(new ConversationsTask.ConversationsCallback() {

                @Override
                public void onError(Exception e) {
                    // The callback may arrive after the screen is no longer active; errors are
                    // then dropped. Exceptions other than ChatAuthenticationException are ignored
                    // here.
                    if (!isActive()) {
                        return;
                    }

                    if (e instanceof ChatAuthenticationException)
                    {
                        // Hide the chat history/recent conversations views
                        hideRecentConversations(null);

                        // Let the chat service handle the authentication failure
                        ChatService.startOnboarding(ListingDetailsActivity.this, (ChatAuthenticationException) e, true);
                    }
                }

                @Override
                public void onConversationsLoaded(List<ChatConversation> conversations) {
                    recentConversationsAdapter.updateConversations(conversations, false);
                }
            });
            conversationsLoader.execute();
        }
    }

    /**
     * A result is set only when a save or hide toggle ran. The annotation goes back under the same
     * extra key that onCreate reads it from, so the caller can update its copy.
     */
    @Override
    public void finish() {
        if (dataChanged) {
            Intent i = new Intent();
            i.putExtra("com.aldevex.ANNOTATION", annotation);
            setResult(RESULT_OK, i);
        }

        super.finish();
    }

    /**
     * Takes a View so it can serve as a click handler, but it is also called with null. It fades
     * the shadow and then hides the chat sheet.
     */
    public void hideRecentConversations(View view) {
        setShadowVisible(false, true);
        toggleChat(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are WidgetType ordinals chosen in onEventMainThread(WidgetActionEvent), so
        // each result is matched to the kind of widget whose action screen just closed.
        if (requestCode == WidgetType.CommuteTime.ordinal())
        {
            ViewPager pager = (ViewPager) findViewById(ViewIds.view_pager);
            if (pager != null)
            {
                ListingDetailsPagerAdapter pagerAdapter = (ListingDetailsPagerAdapter) pager.getAdapter();
                if(pagerAdapter != null)
                {
                    // FragmentPagerAdapter.instantiateItem returns the fragment already managed
                    // for that position, so this refreshes the visible tab rather than building a
                    // new one. The override also re-applies the scroll-to-top flag.
                    ListingDetailsWidgetFragment fragment = (ListingDetailsWidgetFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                    // Refresh the commute time widget on return
                    fragment.refreshWidget(WidgetType.CommuteTime);
                }

            }
        }

        // Disclosure and Actions results reload through ViewModelHelper instead of refreshing a
        // single widget.
        if (requestCode == WidgetType.Disclosure.ordinal() || requestCode == WidgetType.Actions.ordinal()) {
            ViewModelHelper.reload(this);
        }
    }

    /**
     * Back closes overlays in a fixed priority: the photo viewer, then the request sheet, then the
     * chat sheet. Only when none is visible does the activity itself go back.
     */
    @Override
    public void onBackPressed() {
        View photoFragmentView = findViewById(ViewIds.photo_fragment_container);
        if (photoFragmentView != null && photoFragmentView.getVisibility() == View.VISIBLE) {
            showPhotoViewer(false, 0);
            return;
        }

        View requestShowingView = findViewById(ViewIds.request_info_container);
        if (requestShowingView != null && requestShowingView.getVisibility() == View.VISIBLE) {
            hideRequestInfo(null);
            return;
        }

        View recentMessagesView = findViewById(ViewIds.chat_with_container);
        if (recentMessagesView != null && recentMessagesView.getVisibility() == View.VISIBLE) {
            hideRecentConversations(null);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Tapping a shadow closes the request sheet and the chat sheet together. immediate is false
     * only for the request-showing shadow; it becomes setShadowVisible's animate flag, which keeps
     * that specific view selected instead of the general shadow.
     */
    public void onBackgroundTouched(View v) {
        boolean immediate = true;
        if (v != null) {
            immediate = ViewIds.request_showing_shadow_background != v.getId();
        }

        setShadowVisible(false, immediate);
        showRequestInfo(false, null);
        toggleChat(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_listing_details);

        Intent intent = getIntent();
        // The annotation is the required input. When it is missing, the error path returns before
        // any view is bound, leaving titleView, hideButton and the other fields null; onStart
        // checks annotation so no fetch starts.
        annotation = intent.getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation == null) {
            // Posted, because the dialog is only shown once the activity has started.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog("There was an unknown error loading the property details. Please try again", true);
                }
            });
            return;
        }

        // Must be set before populateHeader, which writes the formatted address into it and hands
        // it to the header view.
        titleView = (TextView) findViewById(ViewIds.title);
        // Chat list setup must run before header and state restore. It creates
        // recentConversationsAdapter, which loadRecentConversations dereferences.
        setupChatList(savedInstanceState);
        populateHeader(annotation);
        setupActionButtons(annotation);
        // setupPhotoGrid reads the saved grid state itself, so it receives the bundle as well as
        // the annotation.
        setupPhotoGrid(annotation, savedInstanceState);

        // Update menu to show home spotter button if we came here from home spotter
        // Else just set the default navigation menu button
        NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
        if (navigationMenuView != null) {
            // Set the current active nav view button to either LISTING_DETAILS or HOME_SPOTTER -- depending on how the user arrived here
            NavigationMenuView.MenuButton currentMenuButton = NavigationMenuView.MenuButton.ListingDetails;
            // The extra is compared with 7. A missing extra yields -1, which keeps the plain
            // listing details button selected.
            boolean fromHomeSpotter = intent.getIntExtra("navigationMenuButton", -1) == 7;
            if (fromHomeSpotter) {
                currentMenuButton = NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
            }

            navigationMenuView.selectButton(currentMenuButton);
        }

        // Restore order matters: the request sheet is rebuilt first, then the details. When
        // details come back from the bundle, the fetch below is skipped and detailsRestored stops
        // onStart from fetching.
        if (savedInstanceState != null)
        {
            boolean requestShowingIsVisible = savedInstanceState.getBoolean("requestShowingIsVisible");
            if(requestShowingIsVisible)
            {
                int dateIndex = savedInstanceState.getInt("requestShowingSelectedDate", -1);
                // The request sheet is added in code by showRequestInfo rather than inflated with
                // the layout, so it is rebuilt here by replaying the open-house event with the
                // saved date index. The index is -1 when none was saved.
                onEventMainThread(new OpenHouseDateEvent(dateIndex));
            }

            listingDetails = savedInstanceState.getParcelable("listingDetailsObject");
            if(listingDetails != null)
            {
                // Defaults to expanded when the key is absent.
                boolean state = savedInstanceState.getBoolean("toolbarState", true);
                showDetails(listingDetails, state);
                detailsRestored = true;
                return;
            }
        }

        // Reached on a fresh start, or on a restore that carried no parsed details because the
        // screen was still loading or had failed.
        loadDetails(annotation.getDetailsJsonUrl());
    }

    /**
     * saveProperty gives the sign-in dialog an AccountEvent(0, 0). An event whose type is 0 runs
     * saveProperty again on the save button, if that button exists.
     */
    public void onEvent(AccountEvent event) {
        if (event.getEventType() == 0) {
            View btnSave = findViewById(ViewIds.btn_save);
            if (btnSave != null) {
                saveProperty(btnSave);
            }
        }
    }

    /**
     * Tags the event with this listing and opens the action screen. The request code is the widget
     * type's ordinal so onActivityResult can tell which widget to refresh. It is -1 without a
     * widget type, and Android delivers no result for a negative request code.
     */
    public void onEventMainThread(WidgetActionEvent event) {
        event.setAnnotation(annotation);
        Intent intent = new Intent(this, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", event);
        WidgetType widgetType = event.getWidgetType();
        int requestCode = widgetType != null ? widgetType.ordinal() : -1;
        startActivityForResult(intent, requestCode);

        // Track Actions
        Action action = event.getAction();
        // Only titled actions are tracked. The first event labels the action by whether its type
        // is TYPE_ATTACHMENT.
        if(action != null && action.getTitle() != null) {
            HsAnalytics.trackListingEvent("ldp",
                    action.getType() == Action.TYPE_ATTACHMENT ? "open attachment" : "open integration",
                    action.getTitle(), null, null, annotation);

            // determine the type of integration we are walking through
            String eventName = "Connect Opened Attachment from Listing";
            // Keeps the attachment event name unless the action type is anything other than 4 and
            // the title contains "matrix" in any letter case, for example "View in MATRIX".
            if (action.getType() != 4 && action.getTitle().toLowerCase().contains("matrix")) {
                eventName = "Connect Launched Matrix";
            }

            // then init our map attrs
            Map<String, String> attributes = new HashMap<>();
            attributes.put("source", "listing");
            attributes.put("listing_number", annotation.getMls());
            // The numeric MLS id is converted because the attribute map holds only strings.
            attributes.put("listing_mls_id", Integer.toString(annotation.getMlsId()));

            // finalize
            HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperties(eventName, attributes));
        }
    }

    /**
     * Only the up/home item has an action, but true is returned for every item, so all are
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May be null while details are still loading or after a failed load; onCreate then
        // fetches again.
        outState.putParcelable("listingDetailsObject", listingDetails);
        outState.putBoolean("toolbarState", toolbarState == AppBarStateChangeListener.State.EXPANDED);

        View recentConversationsView = findViewById(ViewIds.chat_with_container);
        // Read back by setupChatList, which reopens the chat sheet when this is true.
        outState.putBoolean("recentConversationsViewState", recentConversationsView != null && recentConversationsView.getVisibility() == View.VISIBLE);

        // Conversations are saved only once loaded, so an unloaded adapter after restore still
        // triggers a fetch.
        if (recentConversationsAdapter != null && recentConversationsAdapter.isLoaded()) {
            outState.putParcelableArrayList("recentConversationsState",
                    new ArrayList<Parcelable>(recentConversationsAdapter.getConversations()));
        }

        // persist the grid state
        RecyclerView recyclerView = (RecyclerView) findViewById(ViewIds.photo_grid_view);
        // When the grid exists, its live scroll state is saved. Otherwise the state read at
        // creation is passed on, so it is not lost across a second save.
        if (recyclerView != null)
        {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutManager != null)
            {
                outState.putParcelable("photoGridSavedState", layoutManager.onSaveInstanceState());
            }
        }
        else if (photoGridState != null)
        {
            outState.putParcelable("photoGridSavedState", photoGridState);
        }

        // persists the request view
        View requestContainer = findViewById(ViewIds.request_info_container);
        // instanceof is also false when the sheet was never opened or was removed after hiding.
        // Both keys are then absent, and onCreate reads false and -1.
        if (requestContainer instanceof  RequestInfoView)
        {
            outState.putInt("requestShowingSelectedDate", ((RequestInfoView) requestContainer).getSelectedDateIndex());
            outState.putBoolean("requestShowingIsVisible", requestContainer.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Paired with onStop: the manager listener registrations and the loader cancellations bracket
     * the visible lifetime.
     */
    @Override
    public void onStart() {
        super.onStart();

        FavoritesManager.getInstance().addListener(this);
        HiddenListingsManager.getInstance().addListener(this);

        // load the details unless they were restored or are still loading
        if (!detailsRestored && annotation != null && !TaskUtils.cancelIfRunning(detailsLoader, false)) {
            loadDetails(annotation.getDetailsJsonUrl());
        }
    }

    /**
     * Cancelling here means a load still running when the screen stops is started again by
     * onStart, unless details were already shown.
     */
    @Override
    public void onStop() {
        super.onStop();

        FavoritesManager.getInstance().removeListener(this);
        HiddenListingsManager.getInstance().removeListener(this);
        TaskUtils.cancelIfRunning(detailsLoader, true);
        TaskUtils.cancelIfRunning(conversationsLoader, true);
    }

    /**
     * Takes a View so it can serve as a click handler. It fetches conversations if needed, fades
     * the general shadow in and slides the chat sheet up.
     */
    public void showRecentConversations(View view) {
        loadRecentConversations();
        setShadowVisible(true, true);
        toggleChat(true);
    }

    /**
     * Passes animate false so setShadowVisible keeps the request-showing shadow when that view
     * exists.
     */
    private void hideRequestInfo(View sender) {
        showRequestInfo(false, null);
        setShadowVisible(false, false);
    }

    /**
     * A background of 0 is what the app bar listener passes when no transition applies, so nothing
     * happens. The same is true when the count badge is hidden or the drawable cannot be resolved.
     */
    private void animateImageCountBackground(int background) {
        if (imageCountView == null || imageCountView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (background == 0) {
            return;
        }

        final Drawable d = ContextCompat.getDrawable(this, background);
        if (d == null) {
            return;
        }

        // Alpha runs 1 to 0 over 140 ms and then reverses once back to 1, 280 ms in all. The
        // background is swapped at the repeat point, while the badge is fully transparent.
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(140);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(1);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
                imageCountView.setBackground(d);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // NOP
            }
        });

        imageCountView.startAnimation(a);
    }

    /**
     * Visibility is set before the animation so layout changes at once. The two deltas are
     * relative to the view's own height; when showing, the slide starts one full height below and
     * ends in place over 350 ms.
     */
    private void toggleChat(boolean visible) {
        View chatView = findViewById(ViewIds.chat_with_container);
        if (chatView != null) {
            chatView.setVisibility(visible ? View.VISIBLE : View.GONE);
            float fromYDelta = visible ? 0f : 1f;
            float toYDelta = visible ? 1f : 0f;

            Animation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, toYDelta,
                    Animation.RELATIVE_TO_SELF, fromYDelta
            );
            slide.setDuration(350);
            chatView.startAnimation(slide);
        }
    }

    /**
     * Blends the hide button's tint channel by channel from the last applied color to the new one
     * over 140 ms. It does nothing when the button is not visible or the color is unchanged.
     */
    private void animateTextColor(int color) {
        if (hideButton == null || hideButton.getVisibility() != View.VISIBLE) {
            return;
        }

        if (defaultTintColor != color) {
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), defaultTintColor, color);
            animator.setDuration(140);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int colori = (int)animation.getAnimatedValue();
                    ImageViewCompat.setImageTintList(hideButton, ColorStateList.valueOf(colori));
                }
            });

            animator.start();
            // The target is stored at start rather than at the end, so the next call blends from
            // it even if this animation is still running.
            defaultTintColor = color;
        }
    }

    /**
     * Any other navigation button closes this screen and hands the chosen button back as the
     * result for the caller to act on.
     */
    public void onEvent(MenuButtonEvent event) {
        // Respond to menu button selections that don't apply to our current view
        if (event.getButton() != NavigationMenuView.MenuButton.ListingDetails && event.getButton() != NavigationMenuView.MenuButton.ListingDetailsHomeSpotter) {
            Intent i = new Intent();
            i.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Builds the title markup, binds the header, installs the app bar listener, toolbar insets and
     * the hide button. It must run before showDetails, which uses appBarLayout without a null
     * check.
     */
    private void populateHeader(HomeAnnotation annotation) {
        String addressPrefix = "";
        String street = "";
        if (annotation.getAddress() != null) {
            // The house number is the prefix, the rest is the street: "12 Main St" gives "12" and
            // "Main St".
            String[] parts = annotation.getAddress().trim().split("\\s+", 2);
            addressPrefix = parts.length > 1 ? parts[0] : "";
            // The last element is the street in both cases, the one-part split and the two-part
            // split.
            street = parts[parts.length - 1];
        }

        // The title is formatted as HTML-style markup around the street.
        titleText = addressPrefix + " <b>" + street + "</b>";
        titleView.setText(Html.fromHtml(titleText));

        HeaderView headerView = (HeaderView) findViewById(ViewIds.header_view);
        if (headerView != null) {
            // The image count badge is bound only when the header view exists; tapping it opens
            // the full-screen photo activity.
            imageCountView = (TextView) findViewById(ViewIds.image_count_text);
            headerView.bindImages(imageCountView, annotation);
            headerView.bindPriceAndAddress(annotation);
            headerView.setTitleView(titleView);
            if (imageCountView != null)
            {
                imageCountView.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        openPhotoViewer(ListingDetailsActivity.this.annotation);
                        HsAnalytics.trackListingEvent("ldp", "open photo viewer", "from photo count view", null, null, ListingDetailsActivity.this.annotation);
                        HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect Listing Photos Opened"));
                    }
                });

            }
        }

        appBarLayout = (AppBarLayout) findViewById(ViewIds.app_bar_layout);
        if (appBarLayout != null) {
            final int scrollOffset = getResources().getDimensionPixelSize(DimenRes.details_toolbar_scroll_offset);
            // Only two transitions act. From COLLAPSED to IDLE it restores the translucent badge,
            // the expanded title and tint, and re-enables scrolling. From IDLE to COLLAPSED it
            // does the reverse. Any other pair, including the first callback while toolbarState is
            // null, leaves the background at 0 and only records the state.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(scrollOffset){
                @Override
                public void onStateChanged(AppBarLayout appbarLayout, State state) {
                    int backgroundToSet = 0;
                    if (toolbarState == State.COLLAPSED && state == State.IDLE) {
                        backgroundToSet = DrawableRes.bg_rounded_translucent;
                        animateTitle(titleText, true);
                        if (scrollBehavior != null) {
                            scrollBehavior.setScrollEnabled(true);
                        }
                        // A defaultTintColor of 0 means no tint list was read from the hide
                        // button, so the tint animation is skipped.
                        if(defaultTintColor != 0) {
                            int expandedColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorResources.listing_details_toolbar_text_color_expanded);
                            animateTextColor(expandedColor);
                        }
                    } else if (toolbarState == State.IDLE && state == State.COLLAPSED) {
                        backgroundToSet = DrawableRes.bg_details_image_count;
                        animateTitle(collapsedTitle, false);
                        if (scrollBehavior != null) {
                            scrollBehavior.setScrollEnabled(false);
                        }

                        if(defaultTintColor != 0) {
                            int collapsedColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorResources.listing_details_toolbar_text_color_collapsed);
                            animateTextColor(collapsedColor);
                        }
                    }

                    animateImageCountBackground(backgroundToSet);
                    // Recorded after the comparison so the next callback compares against this
                    // state.
                    toolbarState = state;
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // An empty action bar title leaves the custom titleView as the only visible title.
            setTitle("");

            // pad the toolbar below the status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                        // The status bar height becomes the toolbar's top margin so the toolbar
                        // sits just below it. The same offset is handed to the navigation menu.
                        int top = insets.getSystemWindowInsetTop();

                        FrameLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                        layoutParams.topMargin = top;
                        toolbar.setLayoutParams(layoutParams);

                        NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
                        if (navigationMenuView != null) {
                            navigationMenuView.setAgentTopOffset(top);
                        }

                        // only needed once
                        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);

                        // The insets are returned unconsumed so other views in the hierarchy still
                        // receive them.
                        return insets;
                    }
                });
            }

            hideButton = (ImageView) findViewById(ViewIds.btn_hide_listing);
            if (hideButton != null) {
                BrandConfig brand = BrandConfig.getInstance();
                boolean hasAssociatedHomeSpotter = DeepLinkHandler.hasAssociatedHomeSpotter(annotation);
                boolean hideAvailable = brand.isHideEnabled()
                        && ButtonUtil.isButtonEnabled(brand, annotation, ButtonUtil.Type.Hide);
                boolean isAgent = AgentBranding.isAgentRole();
                // The button is hidden when the listing has no associated home spotter, when the
                // brand or the listing disables hide, or when the user has the agent role.
                // Otherwise its selected state mirrors the hidden manager.
                if (!hasAssociatedHomeSpotter || !hideAvailable || isAgent) {
                    hideButton.setVisibility(View.GONE);
                }
                else
                {
                    ColorStateList tintList = ImageViewCompat.getImageTintList(hideButton);
                    if (tintList != null)
                    {
                        defaultTintColor = tintList.getDefaultColor();
                    }

                    hideButton.setSelected(HiddenListingsManager.getInstance().isHidden(annotation.getMls()));
                    hideButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleHideProperty(v);
                        }
                    });
                }
            }
        }
    }

    /**
     * Requires a signed-in session; otherwise the sign-in dialog opens with AccountEvent(3, 0) and
     * nothing changes.
     */
    private void toggleHideProperty(View sender) {
        if (!SessionManager.isLoggedIn()) {
            // open sign in dialog and return on success
            AccountDialogFragment dialog = AccountDialogFragment.newInstance(
                    new AccountEvent(3, 0)
            );
            FragmentNavigator.showDialog(getSupportFragmentManager(), dialog);
            return;
        }

        HiddenListingsManager hiddenManager = HiddenListingsManager.getInstance();
        String listingNumber = annotation.getMls();
        int listingId = annotation.getMlsId();

        // reflect the current state first
        setHideSelected(sender, hiddenManager.isHidden(listingNumber));

        String action;
        String eventAction;
        // When hidden, the button is deselected and then removed from the manager. Otherwise it is
        // selected according to the boolean addHidden returns. Later manager failures arrive in
        // onHiddenFailure, which resets the button from the manager.
        if (hiddenManager.isHidden(listingNumber)) {
            // unhide this property
            setHideSelected(sender, false);
            hiddenManager.removeHidden(listingId, listingNumber);
            action = "unhide property";
            eventAction = "Connect Property Unhidden";
        }
        else {
            // hide this property
            setHideSelected(sender, hiddenManager.addHidden(listingId, listingNumber));
            action = "hide property";
            eventAction = "Connect Property Hidden";
        }

        // track
        HsAnalytics.trackListingEvent("account", action, "from ldp", null, null, annotation);
        HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing(eventAction, annotation, null, null));
        // Makes finish return the annotation so the caller can reflect the change.
        dataChanged = true;
    }

    /**
     * Builds a calendar insert intent from the event's start and end times in milliseconds. An
     * availability of 0 is CalendarContract.Events.AVAILABILITY_BUSY. Description and location are
     * added only when an annotation exists.
     */
    public void onEvent(DateRangeEvent event) {
        // add the open house to the user's calendar
        Intent intent = new Intent("android.intent.action.INSERT").setData(CalendarContract.Events.CONTENT_URI)
                .putExtra("beginTime", event.getStartDate().getTime()).putExtra("endTime", event.getEndDate().getTime())
                .putExtra("title", "Open House").putExtra("availability", 0);
        if (annotation != null) {
            intent.putExtra("description", "Open House for MLS# " + annotation.getMls());
            intent.putExtra("eventLocation", annotation.getFullAddress());
        }
        startActivity(intent);
    }

    /**
     * Binds the header widget and the tab pager, then installs the scrolling behaviors. It
     * requires appBarLayout, which is set in populateHeader.
     */
    private void showDetails(ListingDetails details, boolean showExpanded) {
        HeaderView headerView = (HeaderView) findViewById(ViewIds.header_view);
        if (headerView != null) {
            headerView.bindWidget(details.getHeader(), annotation);
        }

        ListingDetailsPagerAdapter pagerAdapter = new ListingDetailsPagerAdapter(
                getSupportFragmentManager(),
                details.getTabs()
        );
        ViewPager viewPager = (ViewPager) findViewById(ViewIds.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            // The small padding dimension becomes the gap drawn between adjacent pages.
            viewPager.setPageMargin(getResources().getDimensionPixelOffset(DimenRes.small_padding));

            TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);

                // Add view_details_tab layout to each tab
                int numTabs = tabLayout.getTabCount();
                // Custom tab views are applied after setupWithViewPager, because that call
                // rebuilds the tabs from the adapter's page titles.
                for (int i = 0; i < numTabs; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null)
                    {
                        tab.setCustomView(LayoutRes.view_details_tab);
                    }
                }
            }

            CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            // ScrollingViewBehavior lays the pager out below the app bar and links its scrolling
            // to the app bar's collapse.
            coordinatorLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewPager.setLayoutParams(coordinatorLayoutParams);
        }

        // attach the behavior with the initial expanded state
        scrollBehavior = new NestedScrollViewBehavior(showExpanded);
        // Replaces the app bar's behavior with one seeded with the initial state. The app bar
        // listener later enables and disables its scrolling on transitions.
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(scrollBehavior);
        appBarLayout.setLayoutParams(appBarLayoutParams);

        // set the collapsing toolbar to scroll
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(ViewIds.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            // SCROLL with EXIT_UNTIL_COLLAPSED lets the collapsing toolbar scroll away only down
            // to its minimum height, so the collapsed bar stays pinned.
            toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }

        collapsedTitle = details.getHeader().getTitle();
        // Jumps to the state without animating. A restored collapsed state also swaps in the
        // collapsed title right away.
        appBarLayout.setExpanded(showExpanded, false);
        if (!showExpanded) {
            animateTitle(collapsedTitle, false);
        }
    }

    /**
     * Opens the request sheet for the chosen open-house date and shows the request-showing shadow
     * when that view exists.
     */
    public void onEventMainThread(OpenHouseDateEvent event) {
        showRequestInfo(true, event);
        setShadowVisible(true, false);
    }

    public void onEventMainThread(SaveToEvent event) {
        SaveToListHelper.handleSaveToEvent(this, getSupportFragmentManager(), event);
    }

    /**
     * Ignored while finishing. A null or placeholder conversation opens an empty compose screen;
     * otherwise the conversation's chat URL is passed.
     */
    public void onEventMainThread(ChatListEvent event) {
        if (isFinishing()) {
            return;
        }

        Intent i = new Intent(this, ChatContainerActivity.class);
        String conversation;
        String activityName;
        if (event.getConversation() == null || event.getConversation().isPlaceholderConversation()) {
            conversation = null; // empty chat
            activityName = "compose chat";
        } else {
            conversation = event.getConversation().getChatToUrl();
            activityName = "open a chat";
        }

        // hand the current listing to the chat service
        ChatService.getInstance().setHomeAnnotation(annotation);
        i.putExtra("openMessageFragment", true);
        i.putExtra("selectedConversation", conversation);
        // Launched with request code 100; the chat sheet is then hidden so it is closed when the
        // user returns.
        startActivityForResult(i, 100);

        // track
        HsAnalytics.trackEvent("chat", activityName, "from ldp");

        // hide the recent messages view
        hideRecentConversations(null);
    }

    /**
     * Opens the separate full-screen photos activity, unlike showPhotoViewer, which uses the
     * in-screen fragment.
     */
    private void openPhotoViewer(HomeAnnotation annotation) {
        Intent i = new Intent(this, ListingDetailsPhotosActivity.class);
        i.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivity(i);
    }

    /**
     * btn_cancel and chat_recycler_view are used without null checks, so the layout must contain
     * both.
     */
    private void setupChatList(Bundle savedInstanceState) {
        View btnCancel = findViewById(ViewIds.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecentConversations(v);
            }
        });

        recentConversationsAdapter = new ChatConversationAdapter(this);
        if (savedInstanceState != null) {
            List<ChatConversation> cachedConversations = savedInstanceState.getParcelableArrayList("recentConversationsState");
            if (cachedConversations != null && cachedConversations.size() > 0) {
                // Restored conversations are passed with true, while fetched ones in
                // loadRecentConversations use false.
                recentConversationsAdapter.updateConversations(cachedConversations, true);
            }

            boolean isVisible = savedInstanceState.getBoolean("recentConversationsViewState");
            if (isVisible) {
                // Reopens the chat sheet if it was visible before the restore. This also triggers
                // loadRecentConversations, which skips the fetch when conversations were just restored.
                showRecentConversations(null);
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(ViewIds.chat_recycler_view);
        // Horizontal, not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recentConversationsAdapter);
    }

    /**
     * Signing in is required unless the brand enables agent favorites. The sign-in dialog receives
     * AccountEvent(0, 0), which onEvent(AccountEvent) matches to replay the save.
     */
    private void saveProperty(View view) {
        if (!BrandConfig.getInstance().getBoolean("mraEnableAgentFavorites") && !SessionManager.isLoggedIn()) {
            // open a sign in dialog
            AccountDialogFragment dialog = AccountDialogFragment.newInstance(
                    new AccountEvent(0, 0)
            );
            FragmentNavigator.showDialog(getSupportFragmentManager(), dialog);
            return;
        }

        FavoritesManager favoritesManager = FavoritesManager.getInstance();
        String listingNumber = annotation.getMls();
        int listingId = annotation.getMlsId();

        // reflect the current state first
        setSaveSelected(view, favoritesManager.isFavorite(listingNumber));

        String action;
        String category = null;
        String eventAction;
        // Follows the hide toggle: it unsaves when already a favorite, otherwise it selects the
        // button from addFavorite's result. The category is set only when saving.
        if (favoritesManager.isFavorite(listingNumber)) {
            setSaveSelected(view, false);
            favoritesManager.removeFavorite(listingId, listingNumber);
            action = "unsave property";
            eventAction = "Connect Property Unsaved";
        }
        else {
            setSaveSelected(view,favoritesManager.addFavorite(listingId, listingNumber));
            action = "save property";
            category = "FavoritedListing";
            eventAction = "Connect Property Saved";
        }

        // track interaction
        HsAnalytics.trackListingEvent("account", action, "from ldp", category, null, annotation);
        HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing(eventAction, annotation, null, null));
        dataChanged = true;
    }

    /**
     * Reads the saved grid state first, so it can be applied before the layout manager is
     * attached.
     */
    private void setupPhotoGrid(HomeAnnotation annotation, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            photoGridState = savedInstanceState.getParcelable("photoGridSavedState");
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(ViewIds.photo_grid_view);
        if (recyclerView != null) {
            // The six-column grid lets rows hold one, two or three photos through span sizes of 6,
            // 3 and 2.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // the pattern repeats every 6 items:
                    // index 0 spans the full row,
                    // indexes 1 and 2 share a row in halves,
                    // indexes 3, 4 and 5 share a row in thirds
                    int index = position % 6;
                    if (index == 0) {
                        return 6;
                    }
                    else if (index < 3) {
                        return 3;
                    }
                    else {
                        return 2;
                    }
                }
            });

            if (photoGridState != null) {
                // Restoring before the manager is attached lets the first layout start at the
                // saved scroll position.
                layoutManager.onRestoreInstanceState(photoGridState);
            }
            // the grid's size does not depend on its content
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            int spacing = (int) getResources().getDimension(DimenRes.photo_list_item_margin);
            recyclerView.addItemDecoration(new GridSpacingDecoration(6, 3, spacing, true));

            String size = getResources().getString(StringResources.listing_details_photo_grid_size);
            // The size string from resources selects which photo URLs are requested. A tap opens
            // the in-screen photo viewer at the tapped index.
            recyclerView.setAdapter(new ImagePagerAdapter(annotation.getPhotoUrls(size), new ImagePagerAdapter.ImageClickListener() {
                @Override
                public void onImageClick(WebImage image, int index) {
                    showPhotoViewer(true, index);
                }
            }));
        }
    }

    private void setHideSelected(View hideButton, boolean isSelected) {
        if (hideButton != null) {
            hideButton.setSelected(isSelected);
        }
    }

    /**
     * Uses the same fade trick as the image count badge: 140 ms out, then 140 ms back in. The
     * text, color, shadow and navigation icon tint are swapped at the transparent midpoint.
     */
    private void animateTitle(final String title, final boolean isExpanded) {
        if (titleView == null) {
            return;
        }

        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(140);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(1);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Set the title once the first half of the animation, fade out,
            // has completed. This corresponds to onAnimationRepeat
            @Override
            public void onAnimationRepeat(Animation animation) {
                titleView.setText(Html.fromHtml(title));
                int textColor;
                // Expanded uses the expanded color with a shadow of radius 2 offset 2 px down;
                // collapsed uses the collapsed color and clears the shadow.
                if (isExpanded) {
                    textColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorResources.listing_details_toolbar_text_color_expanded);
                    int textShadowColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorResources.listing_details_toolbar_text_shadow_color);
                    titleView.setTextColor(textColor);
                    titleView.setShadowLayer(2.0f, 0f, 2.0f, textShadowColor);
                } else {
                    textColor = ContextCompat.getColor(ListingDetailsActivity.this, ColorResources.listing_details_toolbar_text_color_collapsed);
                    titleView.setTextColor(textColor);
                    titleView.setShadowLayer(0f, 0f, 0f, 0);
                }

                // update the toolbar color as well
                Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
                if (toolbar != null) {
                    Drawable toggle = toolbar.getNavigationIcon();
                    if (toggle != null) {
                        // SRC_IN paints the icon entirely in the text color while keeping its
                        // shape.
                        toggle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }
        });

        titleView.startAnimation(a);
    }

    /**
     * Turns each tab of the parsed details into one widget fragment page.
     */
    class ListingDetailsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Held by reference, so the page count follows this list's size.
         */
        final List<ListingDetailsTab> tabs;

        ListingDetailsPagerAdapter(FragmentManager fm, List<ListingDetailsTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ListingDetailsWidgetFragment.newInstance(tabs.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are upper-cased before the tab layout displays them.
            return tabs.get(position).getTitle().toUpperCase();
        }

        /**
         * Called for both new and already-attached fragments, so every time a page is attached its
         * scroll-to-top flag is set from the current toolbarState; it is true only when EXPANDED.
         */
        @Override
        public ListingDetailsWidgetFragment instantiateItem(ViewGroup container, int position) {
            ListingDetailsWidgetFragment fragment = (ListingDetailsWidgetFragment) super.instantiateItem(container, position);
            // update collapse status once view is instantiated
            fragment.setScrollToTop(toolbarState == AppBarStateChangeListener.State.EXPANDED);

            return fragment;
        }
    }

    /**
     * Holds the owner and the fetched URL, so a retry requests the same address.
     */
    class DetailsLoadCallback implements JsonFetchTask.JsonCallback {

        final ListingDetailsActivity owner;
        final String url;

        DetailsLoadCallback(ListingDetailsActivity owner, String url) {
            this.owner = owner;
            this.url = url;
        }

        /**
         * Shows a dialog on failure: Retry starts a fresh task through loadDetails, and Cancel
         * finishes the activity.
         */
        @Override
        public void onError(Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setTitle("Error")
                    .setMessage("There was an issue trying to load the property data. Try again?")
                    .setPositiveButton("Retry", new RetryClickListener(this))
                    .setNegativeButton("Cancel", new CancelClickListener(this));

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Builds the model from the JSON and the annotation, shows it expanded, and sets
         * detailsRestored so onStart does not fetch again.
         */
        @Override
        public void onResult(JsonElement json) {
            owner.listingDetails = WidgetFactory.buildDetails(json, owner.annotation);
            owner.showDetails(owner.listingDetails, true);
            owner.detailsRestored = true;
        }

        /**
         * Keeps the callback so it can reach the URL to retry.
         */
        class RetryClickListener implements DialogInterface.OnClickListener {

            final DetailsLoadCallback callback;

            RetryClickListener(DetailsLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                owner.loadDetails(callback.url);
            }
        }

        /**
         * Keeps the callback so it can reach the owner activity to finish.
         */
        class CancelClickListener implements DialogInterface.OnClickListener {

            final DetailsLoadCallback callback;

            CancelClickListener(DetailsLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.owner.finish();
            }
        }
    }

    /**
     * Creates the request sheet on first use and slides it in or out. Calls that arrive while an
     * animation runs are dropped.
     */
    private void showRequestInfo(boolean show, OpenHouseDateEvent event) {
        if (requestAnimating) {
            return;
        }

        View requestContainer = findViewById(ViewIds.request_info_container);
        if (requestContainer == null) {
            // The event's date index is used only here, when the view is created; an already
            // existing sheet does not take a new index through this method.
            RequestInfoView infoView = new RequestInfoView(this, annotation, true, false, true, event != null ? event.getDateIndex() : -1, false);
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topMargin = getResources().getDimensionPixelSize(DimenRes.details_request_container_top_margin);
            layoutParams.gravity = Gravity.BOTTOM;
            OverlayBehavior behavior = new OverlayBehavior();
            layoutParams.setBehavior(behavior);

            infoView.setLayoutParams(layoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                infoView.setElevation(getResources().getDimensionPixelSize(DimenRes.details_chat_bottom_sheet_elevation));
            }

            // start hidden
            infoView.setVisibility(View.GONE);
            // The id lets findViewById find the sheet later, for back handling, saving and
            // removal.
            infoView.setId(ViewIds.request_info_container);

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(ViewIds.coordinator_layout);
            coordinatorLayout.addView(infoView);

            requestContainer = infoView;
        }

        if(!show) {
            // The keyboard is hidden before the sheet slides away.
            KeyboardUtils.hideKeyboard(requestContainer);
        }

        // The "yFraction" property is driven through the view's setter. It goes from 1 to 0 when
        // showing and from 0 to 1 when hiding, over 400 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                requestContainer,
                "yFraction",
                new float[] {
                        show ? 1f : 0f,
                        show ? 0f : 1f
                });

        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {
            // On end or cancel, a hidden sheet is removed from its parent, so the next show builds
            // a new view with a new date index.
            @Override
            public void onAnimationEnd(Animator animation) {
                requestAnimating = false;
                if (!show) {
                    View request = findViewById(ViewIds.request_info_container);
                    if (request != null) {
                        ViewManager parent = (ViewManager) request.getParent();
                        parent.removeView(request);
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                requestAnimating = false;
                if (!show) {
                    View request = findViewById(ViewIds.request_info_container);
                    if (request != null) {
                        ViewManager parent = (ViewManager) request.getParent();
                        parent.removeView(request);
                    }
                }
            }
            @Override
            public void onAnimationRepeat(Animator animation) { }
            @Override
            public void onAnimationStart(Animator animation) {
                // When showing, the sheet becomes visible at the start so the slide-in is drawn.
                requestAnimating = true;
                if (show) {
                    View request = findViewById(ViewIds.request_info_container);
                    if (request != null) {
                        request.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * btn_property_chat, btn_share and btn_save are used without null checks, so the layout must
     * contain all three.
     */
    private void setupActionButtons(final HomeAnnotation annotation) {
        BrandConfig brand = BrandConfig.getInstance();
        // Chat is allowed only when chat is enabled, IDX is not disabled and the listing has a
        // property URL. INVISIBLE keeps the button's space in the footer.
        final boolean isChatAllowed = brand.getBoolean("mraEnableChat")
                && !brand.getBoolean("mraDisableIdx")
                && !TextUtils.isEmpty(annotation.getPropertyUrl());
        TextView btnChat = (TextView) findViewById(ViewIds.btn_property_chat);
        if (!isChatAllowed) {
            btnChat.setVisibility(View.INVISIBLE);
        }

        // check if we should hide the share button completely
        final boolean isShareAllowed = ButtonUtil.isButtonEnabled(brand, annotation, ButtonUtil.Type.Share) && !TextUtils.isEmpty(annotation.getPropertyUrl());
        View btnShare = findViewById(ViewIds.btn_share);
        if (isShareAllowed) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareListing();
                }
            });
        }
        else
        {
            btnShare.setVisibility(View.INVISIBLE);
        }

        // check if we should show save button
        boolean isAgentAccessOnly = brand.getBoolean("mraAgentAccessOnly");
        boolean agentAllowedToFavorite = brand.getBoolean("mraEnableAgentFavorites");

        boolean hasAssociatedHomeSpotter = DeepLinkHandler.hasAssociatedHomeSpotter(annotation);
        // Saving is allowed when the favorite button is enabled for the listing, and either the
        // brand is not agent-only or agent favorites are on.
        boolean saveAllowed = ButtonUtil.isButtonEnabled(brand, annotation, ButtonUtil.Type.Favorite)
                && (!isAgentAccessOnly || agentAllowedToFavorite);

        boolean hasSaveToLists = MraApiRouter.getInstance().isMatrixOrMraEnabled();
        View btnSave = findViewById(ViewIds.btn_save);

        // && binds before ||. The button is hidden when there is no associated home spotter, or
        // when neither the agent save-to-lists mode nor a plain save is available. For example, an
        // agent-only brand with save-to-lists keeps the button even if saveAllowed is false, and a
        // tap opens the save-to dialog.
        if(!hasAssociatedHomeSpotter || !(isAgentAccessOnly && hasSaveToLists) && !saveAllowed) {
            btnSave.setVisibility(View.INVISIBLE);
        } else {
            btnSave.setSelected(FavoritesManager.getInstance().isFavorite(annotation.getMls()));
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSaveToLists && isAgentAccessOnly) {
                        showSaveToDialog(v);
                    } else {
                        saveProperty(v);
                    }
                }
            });
        }

        final View footerContainer = findViewById(ViewIds.footer_container);
        if (footerContainer != null) {
            ViewTreeObserver observer = footerContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                // A one-shot layout listener: after the footer is measured, it sets the pager's
                // bottom margin to the footer height so the pager content ends above the footer.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        footerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        View viewPager = findViewById(ViewIds.view_pager);
                        if (viewPager != null) {
                            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
                            layoutParams.bottomMargin = footerContainer.getHeight();
                            viewPager.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a toast when there is no property URL. The share analytics event is recorded even when
     * createShareIntent returns null.
     */
    private void shareListing()
    {
        if(TextUtils.isEmpty(annotation.getPropertyUrl()))
        {
            Toast.makeText(this, "We're sorry, this property can't be shared at this time.", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = ListingUtils.createShareIntent(annotation);
            if (intent != null)
            {
                startActivity(intent);
            }

            HsAnalytics.trackEvent("ldp", "open share property", "from ldp");
        }
    }

    private void showSaveToDialog(View view) {
        SaveToListHelper.showSaveToDialog(this, view, annotation);
    }

    /**
     * Each call creates a new task and callback, which keeps the URL for a retry.
     */
    private void loadDetails(String url) {
        detailsLoader = new JsonFetchTask(annotation, new DetailsLoadCallback(this, url));
        detailsLoader.execute(url);
    }

    @Override
    public void onFavoriteSuccess(FavoriteResult result) { }

    /**
     * Resets the save button to the manager's current state after a failed change. The success
     * callbacks do nothing because the button was already updated.
     */
    @Override
    public void onFavoriteFailure(Exception e, String listingNumber) {
        setSaveSelected(findViewById(ViewIds.btn_save), FavoritesManager.getInstance().isFavorite(listingNumber));
    }

    @Override
    public void onHiddenSuccess(HiddenResult result) { }

    /**
     * Does the same as onFavoriteFailure for the hide button, using the hidden manager's state.
     */
    @Override
    public void onHiddenFailure(Exception e, String listingNumber) {
        if (hideButton != null) {
            setHideSelected(hideButton, HiddenListingsManager.getInstance().isHidden(listingNumber));
        }
    }

    private void setSaveSelected(View btnSave, boolean isSelected) {
        if (btnSave != null) {
            btnSave.setSelected(isSelected);
        }
    }

    /**
     * Uses the general shadow when animate is true or the request-showing shadow is missing, so
     * the layout must contain shadow_background. Any real change forces animate to true, so the
     * flag only chooses the view. Example: visible is true and the view is GONE, so it fades from
     * 0 to 1 over 280 ms and becomes VISIBLE; a view already in the wanted state is left alone.
     */
    private void setShadowVisible(boolean visible, boolean animate) {
        View requestShowingBackground = findViewById(ViewIds.request_showing_shadow_background);
        if (requestShowingBackground == null || animate) {
            requestShowingBackground = findViewById(ViewIds.shadow_background);
        }

        int viewState = requestShowingBackground.getVisibility();
        boolean showView = false;
        if (visible && viewState == View.GONE) {
            showView = true;
            animate = true;
        }
        else if (!visible && viewState == View.VISIBLE)
        {
            showView = true;
            animate = true;
        }

        if(showView)
        {
            if(animate) {
                Animation a = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
                a.setDuration(280);
                requestShowingBackground.startAnimation(a);
            }

            requestShowingBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Showing commits a new photo fragment on every call, even when the container is already
     * visible. The fade runs only when the visibility actually changes.
     */
    private void showPhotoViewer(boolean visible, int startIndex) {
        View photoViewerContainer = findViewById(ViewIds.photo_fragment_container);
        if (photoViewerContainer != null) {
            if (visible) {
                ListingDetailsPhotoFragment fragment = ListingDetailsPhotoFragment.newInstance(annotation, startIndex);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.replace(ViewIds.photo_fragment_container, fragment, ListingDetailsPhotoFragment.TAG);
                // add to the back stack so it can be popped when hidden
                t.addToBackStack(ListingDetailsPhotoFragment.TAG);
                t.commit();
            }

            int viewState = photoViewerContainer.getVisibility();
            boolean isGone = viewState == View.GONE;
            // This condition is true only when the container's visibility actually has to change.
            if ((visible && isGone) || (!visible && viewState == View.VISIBLE)) {
                Animation slide = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
                slide.setDuration(280);

                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!visible) {
                            // Popping after the fade keeps the photos on screen until the
                            // container is transparent.
                            getSupportFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                photoViewerContainer.startAnimation(slide);

                photoViewerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
