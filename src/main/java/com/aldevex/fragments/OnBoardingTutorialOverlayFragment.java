/*
 * Shows a three-page tutorial in a dialog, using a ViewPager whose page images and texts depend on
 * the "role" string stored in the app preferences. createDialogView finds the views, builds a
 * PageAdapter for that role and wires two paths: the next button moves forward one page or closes
 * the dialog on the last page, and each page selection relabels that button and checks the
 * matching dot in a RadioGroup. The adapter reports three pages, and both the button logic and the
 * label logic compare against its count.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;

public class OnBoardingTutorialOverlayFragment extends BaseDialogFragment {

    public static final String TAG = OnBoardingTutorialOverlayFragment.class.getSimpleName();

    ViewPager viewPager;
    TextView nextButton;
    RadioGroup indicatorContainer;

    PagerAdapter pagerAdapter;

    public static OnBoardingTutorialOverlayFragment newInstance(){
        OnBoardingTutorialOverlayFragment fragment = new OnBoardingTutorialOverlayFragment();
        fragment.setAlertDialog(true);
        return fragment;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle b) {
        View root = inflater.inflate(LayoutRes.fragment_onboarding_tutorial_overlay, container, false);
        if(root != null) {
            // An empty default is used when no role is stored; PageAdapter maps it, like any
            // unknown value, to role 0.
            String role = BaseApplication.getPreferences().getString("role", "");
            nextButton = root.findViewById(ViewIds.btn_next);
            indicatorContainer = root.findViewById(ViewIds.indicator_container);
            viewPager = root.findViewById(ViewIds.view_pager);

            // The adapter must exist before the click listener can fire, because the listener
            // reads pagerAdapter.getCount().
            pagerAdapter = new PageAdapter(role);

            if(nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(viewPager != null) {
                            int position = viewPager.getCurrentItem();
                            // With a count of 3, positions 0 and 1 advance one page, and position
                            // 2 ends the tutorial.
                            if(position < pagerAdapter.getCount() - 1) {
                                viewPager.setCurrentItem(position + 1);
                            } else {
                                finishTutorial();
                            }
                        }
                    }
                });
            }

            if(viewPager != null) {
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        updateNextButtonText(position);
                        updateIndicator(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // The adapter is attached only after the click and page listeners are in place.
                viewPager.setAdapter(pagerAdapter);
            }
        }
        return root;
    }

    /**
     * Closes the tutorial after its last page.
     */
    void finishTutorial() {
        dismiss();
    }

    /**
     * Maps pages 0, 1 and 2 to the three dots. Any other position leaves viewId at 0, which is
     * never a valid Android resource id, so the current check is left as it is.
     */
    void updateIndicator(int position) {
        if(indicatorContainer != null) {
            int viewId = 0;

            if(position == 0){
                viewId = ViewIds.dot_1;
            } else if(position == 1){
                viewId = ViewIds.dot_2;
            } else if(position == 2){
                viewId = ViewIds.dot_3;
            }

            if(viewId != 0){
                indicatorContainer.check(viewId);
            }
        }
    }

    /**
     * The last page, position 2 of 3, gets the start_searching label, and every earlier page gets
     * next.
     */
    void updateNextButtonText(int position) {
        if(nextButton != null && pagerAdapter != null) {
            if(position < pagerAdapter.getCount() - 1){
                nextButton.setText(StringResources.next);
            } else {
                nextButton.setText(StringResources.start_searching);
            }
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * Inflates each page on demand and keeps the live page views in cachedViews by position,
     * dropping them in destroyItem. The page object handed to the ViewPager is the view itself.
     */
    class PageAdapter extends PagerAdapter {

        SparseArray<View> cachedViews;
        /**
         * The int field starts at 0, so a role string that matches none of the three names is
         * treated the same as "agent".
         */
        int role; // 0 = agent, 1 = idx, 2 = listhub

        public PageAdapter(String role) {
            if("agent".equals(role)) {
                this.role = 0;
            } else if("idxMember".equals(role)) {
                this.role = 1;
            } else if("listHubMember".equals(role)) {
                this.role = 2;
            }
            cachedViews = new SparseArray<View>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            cachedViews.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = LayoutInflater.from(container.getContext())
                    .inflate(LayoutRes.view_onboarding_tutorial_overlay_page, container, false);

            int drawableResId = 0;
            int titleResId = 0;
            int messageResId = 0;

            // Page 0 is the same for every role. Page 1 swaps its image and title for role 2, and
            // its message for role 0. Every position from 2 on shows the search-homes image.
            if(position == 0){
                drawableResId = DrawableRes.bg_tutorial_overlay_image_navigate;
                titleResId = StringResources.page_one_title;
                messageResId = StringResources.page_one_message;
            } else if(position == 1) {
                if(role == 2) {
                    drawableResId = DrawableRes.bg_tutorial_overlay_image_listhub_your_menu;
                    titleResId = StringResources.page_two_listhub_title;
                } else {
                    drawableResId = DrawableRes.bg_tutorial_overlay_image_profile;
                    titleResId = StringResources.page_two_title;
                }
                messageResId = role == 0 ? StringResources.page_two_agent_message
                        : StringResources.page_two_message;
            } else {
                drawableResId = DrawableRes.bg_tutorial_overlay_image_search_homes;
                titleResId = StringResources.page_three_consumer_title;
                // For example, role 1 ends with the consumer title and the idx message, role 2
                // with the consumer title and the listhub message, and role 0 replaces both with
                // the agent title and message.
                messageResId = role == 2 ? StringResources.page_three_listhub_message : StringResources.page_three_idx_message;

                if(role == 0){
                    titleResId = StringResources.page_three_agent_title;
                    messageResId = StringResources.page_three_agent_message;
                }
            }

            TextView title = (TextView) root.findViewById(ViewIds.title);
            if(title != null) {
                title.setText(titleResId);
            }
            ImageView hintImage = (ImageView) root.findViewById(ViewIds.hint_image);
            if(hintImage != null) {
                hintImage.setImageResource(drawableResId);
            }
            
            TextView message = (TextView) root.findViewById(ViewIds.message);
            if(message != null) {
                message.setText(messageResId);
            }

            container.addView(root);
            cachedViews.put(position, root);

            return root;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // The object returned by instantiateItem is the page view, so an identity check is
            // enough.
            return v == obj;
        }
    }
}
