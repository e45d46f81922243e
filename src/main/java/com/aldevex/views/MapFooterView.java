/*
 * Runs the map screen's footer bar: map and list toggle buttons, a chat or a draw button depending
 * on the brand's mraEnableChat flag, a HomeSpotter button and a draw-tool panel. Clicks are posted
 * as ButtonClickEvent objects on PushEventBus, and several are also sent to HsAnalytics. The draw
 * button's selected state records whether the draw tools are open. toggleDrawTools flips that
 * state and swaps the button bar for the apply/cancel group, and showDrawConfirm then swaps
 * apply/cancel for list/clear.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.util.DrawableUtil;

public class MapFooterView extends RelativeLayout {
    View mapButton;
    View listButton;
    View chatButton;
    View drawButton;
    /**
     * Static, so all footers share the label last loaded by init; the draw-tool list button
     * compares its text to it.
     */
    static String mapLabel;
    boolean chatEnabled;

    /**
     * Exactly one of buttonType and drawType is set, depending on the constructor, and the other
     * getter returns null. As an inner class, each event also keeps a reference to its footer.
     */
    public class ButtonClickEvent {
        private View view;
        private ButtonType buttonType;
        private DrawType drawType;

        public ButtonClickEvent(View view, ButtonType buttonType) {
            this.view = view;
            this.buttonType = buttonType;
        }

        public ButtonType getButtonType() {
            return buttonType;
        }

        public DrawType getDrawType() {
            return drawType;
        }

        public ButtonClickEvent(View view, DrawType drawType) {
            this.view = view;
            this.drawType = drawType;
        }

        public View getView() {
            return view;
        }
    }

    public enum ButtonType {
        Chat,
        CommuteTime,
        Draw,
        HomeSpotter,
        List,
        Map
    }

    public enum DrawType {
        Apply,
        Cancel,
        Clear,
        List
    }

    public MapFooterView(Context context) {
        this(context, null);
    }

    public MapFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * True while the draw tools are open, since toggleDrawTools selects the draw button on
     * opening.
     */
    public boolean isDrawToolActive() {
        return drawButton != null && drawButton.isSelected();
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public MapFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, LayoutRes.view_map_footer_bar, this);

        mapLabel = getResources().getString(StringResources.map);

        chatEnabled = BrandConfig.getInstance().getBoolean("mraEnableChat");

        setupFooterButtons();
        setupDrawTools();

        // Starts in map mode, with the map button hidden and the list button shown; passing a null
        // view sets this without posting an event.
        showMapOrList(null, true);
    }

    private void setupDrawTools() {
        View cancel = findViewById(ViewIds.btn_draw_tool_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the draw tools when they are open, because the draw button stays
                    // selected while they are.
                    toggleDrawTools(drawButton);
                    PushEventBus.post(new ButtonClickEvent(v, DrawType.Cancel));
                    HsAnalytics.trackCategoryAction("draw tool", "cancel draw tool");
                }
            });
        }

        View apply = findViewById(ViewIds.btn_draw_tool_apply);
        if (apply != null) {
            apply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDrawConfirm();
                    PushEventBus.post(new ButtonClickEvent(v, DrawType.Apply));
                    HsAnalytics.trackCategoryAction("draw tool", "apply draw tool");
                }
            });
        }

        View list = findViewById(ViewIds.btn_draw_tool_list);
        if (list != null) {
            list.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-text view always switches to list mode; for a TextView, showList is
                    // true only when its text equals the map label ignoring case. The event is
                    // posted before the mode changes.
                    boolean showList = true;
                    if (v instanceof TextView) {
                        String tag = (String) ((TextView) v).getText();
                        showList = mapLabel.equalsIgnoreCase(tag);
                    }

                    PushEventBus.post(new ButtonClickEvent(v, DrawType.List));
                    setListMode(showList);
                }
            });
        }

        View clear = findViewById(ViewIds.btn_draw_tool_clear);
        if (clear != null) {
            clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From the list/clear stage this also closes the tools, and toggleDrawTools
                    // hides list/clear.
                    toggleDrawTools(drawButton);
                    PushEventBus.post(new ButtonClickEvent(v, DrawType.Clear));
                }
            });
        }
    }

    private void setupFooterButtons() {
        mapButton = findViewById(ViewIds.btn_footer_map);
        if (mapButton != null) {
            mapButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapOrList(v, true);
                }
            });
        }

        listButton = findViewById(ViewIds.btn_footer_list);
        if (listButton != null) {
            listButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapOrList(v, false);
                    HsAnalytics.trackCategoryActionLabel("list", "open list", "from map");
                }
            });
        }

        chatButton = findViewById(ViewIds.btn_footer_chat);
        if (chatButton != null) {
            // When both buttons exist, exactly one of chat and draw is visible, chosen by
            // chatEnabled.
            chatButton.setVisibility(chatEnabled ? VISIBLE : GONE);
            chatButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PushEventBus.post(new ButtonClickEvent(v, ButtonType.Chat));
                }
            });
        }

        drawButton = findViewById(ViewIds.btn_footer_draw);
        if (drawButton != null) {
            drawButton.setVisibility(chatEnabled ? GONE : VISIBLE); // only show if !chatEnabled
            drawButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawTools(v);
                    PushEventBus.post(new ButtonClickEvent(v, ButtonType.Draw));
                    HsAnalytics.trackCategoryAction("draw tool", "open circle draw");
                }
            });
        }

        View homespotter = findViewById(ViewIds.btn_footer_home_spotter);
        if (homespotter != null) {
            homespotter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PushEventBus.post(new ButtonClickEvent(v, ButtonType.HomeSpotter));
                    HsAnalytics.trackCategoryActionLabel("augmented reality", "open spot", "from map");
                }
            });
        }
    }

    /**
     * Sets the selected state to the opposite of the request so that the toggle below ends at it:
     * active true selects false, then the toggle reads false, selects true and shows apply/cancel.
     * With no draw button the toggle hides the whole footer.
     */
    public void setDrawToolActive(boolean active) {
        if (drawButton != null) {
            drawButton.setSelected(!active);
        }

        toggleDrawTools(drawButton);
    }

    /**
     * Changes the mode without posting an event, because no view is passed.
     */
    public void setListMode(boolean listMode) {
        showMapOrList(null, !listMode);
    }

    /**
     * Only a TextView chat button gets a badge. The top compound drawable is passed through
     * DrawableUtil.copy before a dot badge is added, and the result is set back as the only
     * compound drawable, clearing any left, right or bottom ones. A null result leaves the button
     * as it is.
     */
    public void setChatBadge(boolean badgeVisible) {
        if (chatButton != null) {
            if (chatButton instanceof TextView) {
                Drawable icon = null;

                if (badgeVisible) {
                    Drawable temp = DrawableUtil.getCompoundDrawable(chatButton, DrawableUtil.Alignment.TOP);
                    temp = DrawableUtil.copy(temp);
                    icon = DrawableUtil.addBadge(getContext(), temp,
                            ContextCompat.getColor(getContext(), ColorResources.indicator_color),
                            DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
                }
                else {
                    icon = ContextCompat.getDrawable(getContext(), DrawableRes.ic_map_footer_chat);
                }

                if (icon != null) {
                    ((TextView) chatButton).setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }
            }
        }
    }

    /**
     * map true hides the map button and shows the list button, so the visible button always offers
     * the other mode; an event is posted only when a clicked view is passed.
     */
    void showMapOrList(View v, boolean map) {
        if (mapButton != null) {
            mapButton.setVisibility(map ? GONE : VISIBLE);
        }

        if (listButton != null) {
            listButton.setVisibility(map ? VISIBLE : GONE);
        }

        if (v != null) {
            PushEventBus.post(new ButtonClickEvent(v, map ? ButtonType.Map : ButtonType.List));
        }
    }

    /**
     * isOpen is the state before the flip. Opening shows apply/cancel and makes the button bar
     * INVISIBLE, keeping its space; closing hides apply/cancel and restores the bar. List/clear is
     * hidden either way. A null view, as when no draw button exists, hides the whole footer.
     */
    void toggleDrawTools(View v) {
        if (v != null) {
            boolean isOpen = v.isSelected();
            v.setSelected(!isOpen);

            View apply_cancel = findViewById(ViewIds.draw_tool_apply_cancel_buttons);
            if (apply_cancel != null) {
                apply_cancel.setVisibility(isOpen ? GONE : VISIBLE);
            }

            View list_clear = findViewById(ViewIds.draw_tool_list_clear_buttons);
            if (list_clear != null) {
                list_clear.setVisibility(GONE);
            }

            View button_bar = findViewById(ViewIds.button_bar);
            if (button_bar != null) {
                button_bar.setVisibility(isOpen ? VISIBLE : INVISIBLE);
            }
        }
        else {
            setVisibility(GONE);
        }
    }

    /**
     * Called by the apply button before its event is posted. If either group is missing from the
     * layout, the whole footer is hidden instead.
     */
    public void showDrawConfirm() {
        View list_clear = findViewById(ViewIds.draw_tool_list_clear_buttons);
        View apply_cancel = findViewById(ViewIds.draw_tool_apply_cancel_buttons);

        if (list_clear != null && apply_cancel != null) {
            apply_cancel.setVisibility(GONE);
            list_clear.setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
