/*
 * Navigation bar whose buttons map to MenuButton values; taps and programmatic navigation both end
 * in dispatchNavigation, which updates the highlighted button and posts a MenuButtonEvent on
 * PushEventBus. It also shows the agent name and photo from shared preferences according to brand
 * flags, and can rebuild the chat icon with an unread dot. The two selection fields are saved to a
 * Bundle and replayed on restore with restoringState set, so the event is posted even for the
 * button already selected. onMeasure keeps the largest height seen until it is reset.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.WebImage;

public class NavigationMenuView extends FrameLayout implements View.OnClickListener
{
    /**
     * shouldTriggerEvent is used as the animated flag when a selection is replayed on restore;
     * shouldResetState is copied into each MenuButtonEvent.
     */
    public static enum MenuButton
    {
        AgentPicture(false, false),
        Chat(false, false),
        HomeSpotter(false, false),
        ListingDetails(false, false),
        ListingDetailsHomeSpotter(false, false),
        Map(false, true),
        More(true, true),
        SavedConsumer(true, true),
        SavedMls(true, true);
                
        private boolean shouldTriggerEvent;
        private boolean shouldResetState;
        
        MenuButton(boolean shouldTriggerEvent, boolean shouldResetState)
        {
            this.shouldTriggerEvent = shouldTriggerEvent;
            this.shouldResetState = shouldResetState;
        }
    };
    
    private View mapButton;
    private View chatButton;
    private View moreButton;
    private View homeSpotterButton;
    private View savedConsumerButton;
    private View savedMlsButton;
    private View agentContainer;
    private TextView agentNameView;
    private WebImage agentPictureView;
    /**
     * Last highlighted button; dispatchNavigation compares against it to skip posting an event
     * when the same button is chosen again.
     */
    private MenuButton selectedButton;
    /**
     * Updated together with selectedButton, but dispatchNavigation leaves both unchanged for
     * HomeSpotter and Chat, so it then still holds the previous selection;
     * getLastViewForHomeSpotter returns it.
     */
    private MenuButton selectedHomeSpotterButton;
    /**
     * Largest height passed to onMeasure since the last reset; zero means the next measure runs
     * normally.
     */
    private int maxHeight;
    /**
     * True only while onRestoreInstanceState replays a selection, so that dispatchNavigation posts
     * even if the type equals selectedButton.
     */
    private boolean restoringState;
    
    public NavigationMenuView(Context context)
    {
        super(context);
        initViews(context);
    }
    
    private void postAgentPictureClick()
    {
    	PushEventBus.post(new MenuButtonEvent(MenuButton.AgentPicture, true, false));
    }
    
    protected void initViews(Context context)
    {
        // Button setup must follow the lookups, since updateButtons and updateAgentInfo act only
        // on the views found here.
        FrameLayout.inflate(context, LayoutRes.view_navigation_menu, this);

        mapButton = findViewById(ViewIds.btn_nav_menu_map);
        chatButton = findViewById(ViewIds.btn_nav_chat);
        moreButton = findViewById(ViewIds.btn_nav_menu_more);
        homeSpotterButton = findViewById(ViewIds.btn_nav_menu_homespotter);
        savedConsumerButton = findViewById(ViewIds.btn_nav_menu_saved_consumer);
        savedMlsButton = findViewById(ViewIds.btn_nav_menu_saved_mls);
        agentContainer = findViewById(ViewIds.agent_container);
        agentNameView = (TextView)findViewById(ViewIds.agent_name);
        agentPictureView = (WebImage)findViewById(ViewIds.agent_picture);
        
        updateButtons();     
        updateAgentInfo();
    }
    
    public void clearSelectedStates()
    {
        if(chatButton != null)
            chatButton.setSelected(false);
        
        if(mapButton != null)
            mapButton.setSelected(false);
        
        if(homeSpotterButton != null)
            homeSpotterButton.setSelected(false);
        
        if(moreButton != null)
            moreButton.setSelected(false);
        
        if(savedConsumerButton != null)
            savedConsumerButton.setSelected(false);
        
        if(savedMlsButton != null)
            savedMlsButton.setSelected(false);
    }
    
    public void updateAgentInfo()
    {
        // Reset before the edit-mode return so the next measure runs fully; showing or hiding the
        // agent container can change the needed height.
        maxHeight = 0;
        
        String agentName = "";
        String agentPhoto = "";        
        boolean visible = false;
        
        // Layout previews stop here and skip preferences and brand config.
        if(isInEditMode())
            return;
        
        SharedPreferences prefs = BaseApplication.getPreferences();
        // "0" is both the default and the no-agent value, so a missing key hides the agent block.
        String agentId = prefs.getString("agentId", "0");
        boolean agentAccessOnly = BrandConfig.getInstance().getBoolean("mraAgentAccessOnly");
        
        // hidden without an agent, or for agent-only access when the app is not branded
        visible = !(agentAccessOnly && !AgentBranding.isAppBranded() || "0".equals(agentId));
        
        // When hidden, the empty strings are still pushed below, clearing the name and photo.
        if(visible)
        {
            agentName = prefs.getString("agentName", "");
            agentPhoto = prefs.getString("agentPhoto", "");
        }
        
        if(agentNameView != null)
            agentNameView.setText(agentName);
        
        if(agentPictureView != null)
        {
            agentPictureView.downloadImage(agentPhoto);
            // The picture is clickable only while the agent block is shown.
            agentPictureView.setOnClickListener(visible ? this : null);
        }
        
        if(agentContainer != null)
            agentContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void resetMaxHeight()
    {
        maxHeight = 0;
    }
    
    public MenuButton getLastViewForHomeSpotter()
    {
        return selectedHomeSpotterButton;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == ViewIds.agent_picture)
            postAgentPictureClick();
        else
            onMenuViewClicked(v);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // Only the spec sizes are read; the measure mode is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // A taller spec measures children normally and raises the cap; a smaller one reuses the
        // cap without measuring children. Specs of 800 then 500 report 800 the second time.
        if(height > maxHeight)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            maxHeight = height;
        }
        else
        {
            setMeasuredDimension(width, maxHeight);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Only a Bundle from onSaveInstanceState is unwrapped; the inner Parcelable is handed to
        // the superclass.
        if(state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;
            selectedHomeSpotterButton = (MenuButton)bundle.getSerializable("selectedButtonHomeSpotter");
            state = bundle.getParcelable("instanceState");
            
            restoringState = true;
            
            MenuButton btn = (MenuButton)bundle.getSerializable("selectedButton");
            
            // A saved HomeSpotter selection is replayed as the saved selectedHomeSpotterButton
            // instead.
            if(btn != null && btn == MenuButton.HomeSpotter)
            {
                navigateAndNotify(selectedHomeSpotterButton, 
                                  selectedHomeSpotterButton == null || selectedHomeSpotterButton.shouldTriggerEvent, true);
            }
            else
            {
                navigateAndNotify(btn, 
                                  btn == null || btn.shouldTriggerEvent, true);                
            }

            restoringState = false;
        }
        
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Wraps the superclass state with both selections; enum values go in as Serializable.
        Bundle bundle = new Bundle();
        
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putSerializable("selectedButton", selectedButton);
        bundle.putSerializable("selectedButtonHomeSpotter", selectedHomeSpotterButton);
        
        return bundle;
    }

    public NavigationMenuView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NavigationMenuView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    public void updateButtons()
    {
        // Brand flags decide which buttons are shown; the map, HomeSpotter and more buttons are
        // always shown.
        boolean agentAccessOnly = BrandConfig.getInstance().getBoolean("mraAgentAccessOnly");
        boolean enableChat = BrandConfig.getInstance().getBoolean("mraEnableChat");
        
        if(mapButton != null)
        {
            mapButton.setVisibility(VISIBLE);
            mapButton.setOnClickListener(this);
        }
        
        if(savedConsumerButton != null)
        {
            // With agent-only access the saved-consumer button is removed from layout and gets no
            // listener.
            if(!agentAccessOnly)
            {
                savedConsumerButton.setVisibility(VISIBLE);
                savedConsumerButton.setOnClickListener(this);
            }
            else
            {
                savedConsumerButton.setVisibility(GONE);
            }
        }
        
        // When chat is disabled the button keeps its inflated visibility and gets no listener.
        if(chatButton != null && enableChat)
        {
            chatButton.setVisibility(VISIBLE);
            chatButton.setOnClickListener(this);
        }
        
        if(homeSpotterButton != null)
        {
            homeSpotterButton.setVisibility(VISIBLE);
            homeSpotterButton.setOnClickListener(this);
        }
        
        if(moreButton != null)
        {
            moreButton.setVisibility(VISIBLE);
            moreButton.setOnClickListener(this);
        }
        
        if(selectedButton == null)
            selectedButton = MenuButton.Map;
        
        // On first setup selectedButton becomes Map before navigateTo(Map), so dispatchNavigation
        // sees a reselect and only highlights the map button without posting an event.
        navigateTo(selectedHomeSpotterButton = selectedButton);
    }
    
    /**
     * Highlights a button and records it in both fields without posting an event; a button with no
     * view changes nothing.
     */
    public void selectButton(MenuButton button)
    {
        View view = getButtonView(button);
        
        if(view != null)
        {
            clearSelectedStates();
            view.setSelected(true);
            selectedButton = button;
            selectedHomeSpotterButton = button;
        }
    }
    
    private View getButtonView(MenuButton button)
    {
        // ListingDetails shares the map button and ListingDetailsHomeSpotter the HomeSpotter
        // button; AgentPicture falls through to null.
        switch(button)
        {
            case Chat:
                return chatButton;
            case HomeSpotter:
            case ListingDetailsHomeSpotter:
                return homeSpotterButton;
            case Map:
			case ListingDetails:
                return mapButton;
            case More:
                return moreButton;
            case SavedConsumer:
                return savedConsumerButton;
            case SavedMls:
                return savedMlsButton;
        }
        
        return null;        
    }
    
    public void setAgentTopOffset(int yOffset)
    {
        View container = findViewById(ViewIds.agent_container);
        
        if(container != null)
        {
            // Adds to the current top padding, so calls accumulate: padding 10 and offset 24 give
            // 34, and a second such call gives 58.
            int top = yOffset + container.getPaddingTop();
            container.setPadding(container.getPaddingLeft(), top, container.getPaddingRight(), container.getPaddingBottom());
        }
    }

    @SuppressWarnings("deprecation")
    public void updateChatIcon(boolean unreadMessages)
    {
        
        // Only a TextView can take the compound drawable, so other view types keep their icon.
        if(chatButton != null && chatButton instanceof TextView)
        {
            Drawable normal = getResources().getDrawable(DrawableRes.ic_nav_menu_chat_normal);
            Drawable selected = getResources().getDrawable(DrawableRes.ic_nav_menu_chat_selected);
            
            if(unreadMessages)
            {
                int color = getResources().getColor(ColorResources.indicator_color);
                // Both icons are converted to bitmaps and get the same top-right dot, so the dot
                // stays visible when selected.
                normal = DrawableUtil.addIndicator(getContext(), DrawableUtil.toBitmap(normal), color, DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
                selected = DrawableUtil.addIndicator(getContext(), DrawableUtil.toBitmap(selected), color, DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
            }
            
            StateListDrawable d = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so the empty state set must come
            // last as the fallback.
            d.addState(new int[]{ android.R.attr.state_pressed }, selected);
            d.addState(new int[]{ android.R.attr.state_focused }, selected);
            d.addState(new int[]{ android.R.attr.state_selected }, selected);
            d.addState(new int[0], normal);
            
            ((TextView)chatButton).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        }
    }
    
    public void navigateTo(MenuButton button)
    {
        navigateTo(button, true);
    }
    
    public void navigateTo(MenuButton button, boolean animated)
    {
        navigateAndNotify(button, animated, false);
    }
    
    protected void navigateAndNotify(MenuButton type, boolean animated, boolean suppressTracking)
    {
        View btn = getButtonView(type);
        
        // Types without a view fall back to the map button, which is then highlighted for types
        // other than HomeSpotter and Chat.
        if(btn == null)
            btn = mapButton;
        
        dispatchNavigation(btn, type, animated, suppressTracking);
    }

    protected void onMenuViewClicked(View v)
    {
        int id = v.getId();
        // Any view id not matched below, including the map button, counts as Map.
        MenuButton type = MenuButton.Map;
        
        if(id == ViewIds.btn_nav_menu_homespotter)
            type = MenuButton.HomeSpotter;
        else if(id == ViewIds.btn_nav_menu_more)
            type = MenuButton.More;
        else if(id == ViewIds.btn_nav_menu_saved_consumer)
            type = MenuButton.SavedConsumer;
        else if(id == ViewIds.btn_nav_menu_saved_mls)
            type = MenuButton.SavedMls;
        else if(id == ViewIds.btn_nav_chat)
            type = MenuButton.Chat;

        dispatchNavigation(v, type, true, false);
    }
    
    protected void dispatchNavigation(View v, MenuButton type, boolean animated, boolean suppressTracking)
    {
        // Handled before any selection change, so the highlight and both fields stay as they are.
        if(type == MenuButton.AgentPicture)
        {
            postAgentPictureClick();
            return;
        }

        boolean isConsumerButton = type == MenuButton.HomeSpotter;
        boolean isChatButton = type == MenuButton.Chat;
        boolean clearedSelection = selectedButton == type;

        // HomeSpotter and Chat post events but never change the highlight or the stored selection.
        if(!isConsumerButton && !isChatButton)
        {
            clearSelectedStates();
            selectedButton = type;
            selectedHomeSpotterButton = type;

            if(v != null)
                v.setSelected(true);
        }
        
        // Reselecting skips the event outside a restore: tapping More twice posts once, while Chat
        // posts on every tap because selectedButton never becomes Chat here.
        if(!clearedSelection || restoringState)
        {
            MenuButtonEvent evt = new MenuButtonEvent(type, animated, type.shouldResetState);
            
            // Both cases post the event; PushEventBus has no tracking variant.
            if(suppressTracking)
                PushEventBus.post(evt);
            else
                PushEventBus.post(evt);
        }
    }
}
