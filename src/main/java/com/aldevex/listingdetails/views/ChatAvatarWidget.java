/*
 * Draws a conversation's avatar as a single centered image when it is an empty placeholder
 * conversation, and otherwise as up to four overlapping round images, one per recipient. The first
 * image is full size, and each later one is smaller and pinned to the top-end corner using margins
 * from topMarginFor and rightMarginFor. Each image is the participant's avatar URL or, without
 * one, a colored placeholder of initials. The color is chosen from the user id or phone number by
 * pickAvatarColor.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class ChatAvatarWidget extends FrameLayout {

    /**
     * Ten color values, indexed 0 to 9 by pickAvatarColor.
     */
    static final Integer[] avatarColors = { -10434847, -8465631, -9852428, -14058590, -14176137, -11253324, -3777880, -3051752,
            -4633282, -958646 };
    /**
     * These sizes are filled by initDimensions during construction.
     */
    int avatarWidth;
    int avatarHeight;
    int textSize;
    int strokeWidth;

    public ChatAvatarWidget(Context context) {
        this(context, null);
    }

    /**
     * Called from the three-argument constructor, to which the other constructors chain, so every
     * instance has its sizes before bindConversation runs.
     */
    private void initDimensions() {
        //HACK: Can I correctly get these dimensions somewhere else?
        avatarWidth = getResources().getDimensionPixelSize(DimenRes.details_chat_avatar_width);
        avatarHeight = getResources().getDimensionPixelSize(DimenRes.details_chat_avatar_height);
        strokeWidth = getResources().getDimensionPixelOffset(DimenRes.image_stroke_width);
        textSize = getResources().getDimensionPixelSize(DimenRes.normal_text_size);
    }

    public ChatAvatarWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAvatarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }

    public void bindConversation(ChatConversation conversation, boolean isLoading) {
        // Clearing first lets a rebind replace the previous avatars rather than stack on top of
        // them.
        removeAllViews();

        //Avatars are drawn as squares
        int avatarSize = Math.min(avatarWidth, avatarHeight);
        // The midpoint stays based on the full size even after avatarSize shrinks, and later
        // positions are measured from it.
        int avatarMidPoint = avatarSize / 2;
        int secondAvatarOffset = 0;
        int singleTextSize = textSize;

        Set<ChatParticipant> participantSet = conversation.getRecipients();
        // If there are no recipients but the conversation is not a placeholder, the loop below
        // adds nothing and the widget stays empty.
        if ((participantSet.size() == 0) &&
                conversation.isPlaceholderConversation()) {
            //No active participants...show a placeholder
            WebImage placeholderImage = createSingleImage(conversation, singleTextSize, avatarSize, isLoading);
            LayoutParams placeholderParams = new LayoutParams(avatarSize, avatarSize);
            placeholderParams.gravity = Gravity.CENTER;
            addView(placeholderImage, placeholderParams);
        } else {
            Iterator<ChatParticipant> iterator = participantSet.iterator();
            int i = 0;
            while ((i < 4) && iterator.hasNext()) {
                ChatParticipant participant = iterator.next();
                WebImage avatarImage = createAvatarImage(conversation, i);
                LayoutParams avatarParams =
                        createAvatarLayoutParams(i, participantSet.size(), avatarSize, avatarMidPoint, secondAvatarOffset);

                if (!TextUtils.isEmpty(participant.getAvatarUrl())) {
                    //Profile image
                    avatarImage.downloadImage(participant.getAvatarUrl());
                } else {
                    //Placeholder colored text image
                    String displayText;
                    // In the fourth slot, when there are more than four participants and no avatar
                    // URL, a "+" is shown instead of initials.
                    if ((i == 3) && (participantSet.size() > 4)) {
                        displayText = "+";
                    } else {
                        displayText = participant.getInitials();
                    }
                    if (displayText == null) displayText = "#";
                    PlaceholderDrawable placeholder =
                            new PlaceholderDrawable(displayText, singleTextSize,
                                    pickAvatarColor(participant), Color.WHITE, true);
                    avatarImage.setImageDrawable(placeholder);
                }

                addView(avatarImage, avatarParams);

                //Update sizing for the optional next image
                if (i == 0) {
                    //Rough measurements of the avatar drawings.
                    avatarSize = (int)(avatarSize / 2.5f);
                    // For example, a full size of 100 and text size 30 become 40, an offset of 20
                    // and a text size of 20 for every later avatar.
                    secondAvatarOffset = avatarSize / 2;
                    singleTextSize = (int)(singleTextSize / 1.5f);
                }
                i++;
            }
        }
    }

    /**
     * A loading state shows the loading drawable, and a placeholder conversation otherwise gets a
     * gray "+" drawn at the given text size.
     */
    private WebImage createSingleImage(ChatConversation conversation, int placeholderSize, int avatarSize, boolean isLoading) {
        WebImage placeholderImage = createAvatarImage(conversation, 0);
        if (isLoading) {
            placeholderImage.showLoadingDrawable();
        } else if (conversation.isPlaceholderConversation()) {
            //Put a default plus sign in.
            PlaceholderDrawable plusSignDrawable =
                    new PlaceholderDrawable("+", placeholderSize, Color.LTGRAY, Color.WHITE, true);
            placeholderImage.setImageDrawable(plusSignDrawable);
        }
        return placeholderImage;
    }

    /**
     * Later avatars overlap earlier ones, so they get a stroke border. Only the first avatar of a
     * preferred, non-placeholder conversation gets the star badge.
     */
    private WebImage createAvatarImage(ChatConversation conversation, int avatarIndex) {
        WebImage avatarImage = new WebImage(getContext());
        avatarImage.setHasRoundedBorder(true);
        avatarImage.setErrorDrawable(ContextCompat.getDrawable(getContext(), DrawableRes.ic_default_avatar));
        avatarImage.setLoadingDrawable(ContextCompat.getDrawable(getContext(), DrawableRes.bg_chat_avatar_loading));
        //Overlap border?  (ones on top have a border)
        if (avatarIndex > 0) {
            avatarImage.setStrokeBorderWidth(strokeWidth);
        } else if (conversation.isPreferred() && !conversation.isPlaceholderConversation()) {
            avatarImage.setBadgeOverlayLocation(DrawableUtil.Alignment.BOTTOM_LEFT);
            avatarImage.setBadgeOverlayShape(DrawableUtil.Shape.STAR);
        }
        return avatarImage;
    }

    /**
     * Index 0 is centered when there are fewer than two participants; otherwise it sits at the
     * start edge, centered vertically.
     */
    private LayoutParams createAvatarLayoutParams(int avatarIndex, int numberOfParticipants, int avatarSize, int avatarMidPoint, int avatarMargin) {
        LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize);
        //For multiple avatar views, slide them around; single ones are centered
        if (avatarIndex > 0) {
            avatarParams.gravity = Gravity.TOP|Gravity.END;
            avatarParams.topMargin = topMarginFor(avatarIndex, avatarMidPoint, avatarMargin);
            avatarParams.rightMargin = rightMarginFor(avatarIndex, avatarMargin);
        } else {
            if (numberOfParticipants < 2) {
                avatarParams.gravity = Gravity.CENTER;
            } else {
                //With multiple avatars, line this one up left and vertical center
                avatarParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            }
        }
        return avatarParams;
    }

    private int pickAvatarColor(ChatParticipant participant) {
        //Pick a color from the participant id
        String userId = participant.getUserId();
        int idLen = userId.length();
        int colorCode;
        if (idLen > 27) {
            //Use the last two characters as a hex number
            String colorHex = userId.substring(idLen - 2, idLen);
            // An id of 28 or more characters must end in two hex digits or Integer.valueOf throws;
            // an ending of "3f" gives 63 % 10 = 3.
            colorCode = Integer.valueOf(colorHex, 16).intValue() % 10;
        } else if (!TextUtils.isEmpty(participant.getPhoneNumber())) {
            //Parse out the digits
            String phoneDigits = participant.getPhoneNumber().replaceAll("\\D+", "");
            // Keeps only the last digit, so "555-0123" gives 3; a number with no digits gives 0.
            colorCode = phoneDigits.isEmpty() ? 0 : phoneDigits.charAt(phoneDigits.length() - 1) - '0';
        } else {
            //Standard avatar
            colorCode = 0;
        }
        if ((colorCode < 0) && (colorCode > avatarColors.length)) {
            //Something unexpected happened
            colorCode = (new Random()).nextInt(10);
        }
        return avatarColors[colorCode];
    }

    /**
     * Indexes 1 and 3 sit one offset in from the end edge, and index 2 sits flush against it.
     */
    private int rightMarginFor(int avatarIndex, int avatarMargin) {
        if (avatarIndex == 1) {
            return avatarMargin;
        } else if (avatarIndex == 2) {
            return 0;
        } else if (avatarIndex == 3) {
            return avatarMargin;
        }
        return 0;
    }

    /**
     * With midpoint 50 and offset 20, index 1 sits 60 down, index 2 sits 30 down and index 3 sits
     * at the top.
     */
    private int topMarginFor(int avatarIndex, int avatarMidPoint, int avatarMargin) {
        if (avatarIndex == 1) {
            return avatarMidPoint * 2 - (avatarMargin * 2);
        } else if (avatarIndex == 2) {
            return avatarMidPoint - avatarMargin;
        }
        return 0;
    }
}
