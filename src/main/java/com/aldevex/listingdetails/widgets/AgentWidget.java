/*
 * Shows an agent contact card on the listing-details screen: name, office, license, a photo or
 * initials, up to two phone rows, an email button and an inline chat box. initFromJson copies
 * string fields from JSON. writeToParcel and the Parcel constructor carry those fields plus the
 * messageSent flag in one fixed order. createView binds them to the inflated layout and hides
 * views whose data is missing. The widget also acts as the PhoneUtils call-or-text listener, and
 * calls, texts, emails and messages are reported through HsAnalytics using analyticType,
 * analyticLabel and the stored annotation.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.DottedUnderlineSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.viewmodel.AskForReviewPreferences;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

public class AgentWidget extends ListingDetailsWidget implements PhoneUtils.CallOrTextListener {

    String name;
    String initials;
    String photoUrl;
    String office;
    String license;
    String phoneOneLabel;
    String phoneOneDisplay;
    String phoneOneAction;
    boolean phoneOneSms;
    String phoneTwoLabel;
    String phoneTwoDisplay;
    String phoneTwoAction;
    boolean phoneTwoSms;
    String email;
    String chatRecipientId;

    /**
     * Set when the inline chat reports a send result, and parceled so a recreated view can show
     * the sent state again.
     */
    boolean messageSent;

    String analyticType;
    String analyticLabel;
    HomeAnnotation annotation;

    public AgentWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
    }

    /**
     * Splits on single spaces, upper-cases the first letter of each word and lower-cases the rest,
     * then joins the words with no separator, so "listing agent" becomes "ListingAgent". Empty
     * pieces from repeated spaces are skipped, and null input returns null.
     */
    static String toTitleCase(String text) {
        if (text == null)
            return null;

        StringBuilder result = new StringBuilder(text.length());
        String[] words = text.split(" ");
        for (String word : words) {
            if (word.isEmpty())
                continue;

            result.append(word.substring(0, 1).toUpperCase());
            result.append(word.substring(1).toLowerCase());
        }

        return result.toString();
    }

    @Override
    public void initFromJson(JsonObject values, HomeAnnotation annotation) {
        name = getJsonString(values, "name");
        initials = getJsonString(values, "initials");
        photoUrl = getJsonString(values, "photo");
        office = getJsonString(values, "office");
        license = getJsonString(values, "license");

        phoneOneLabel = getJsonString(values, "phone1_label");
        phoneOneDisplay = getJsonString(values, "phone1_display");
        phoneOneAction = getJsonString(values, "phone1_action");
        // True only when the key is present and its value reads as boolean true; an absent key
        // leaves SMS off, so a tap on that number dials directly.
        phoneOneSms = values.has("phone1_sms") && values.get("phone1_sms").getAsBoolean();

        phoneTwoLabel = getJsonString(values, "phone2_label");
        phoneTwoDisplay = getJsonString(values, "phone2_display");
        phoneTwoAction = getJsonString(values, "phone2_action");
        phoneTwoSms = values.has("phone2_sms") && values.get("phone2_sms").getAsBoolean();

        email = getJsonString(values, "email");

        chatRecipientId = getJsonString(values, "chat_recipient_id");

        analyticType = getJsonString(values,"analytic_type");
        analyticLabel = getJsonString(values,"analytic_label");
        // Kept for the analytics calls, the email intent and as the attachment for the inline
        // chat.
        this.annotation = annotation;
    }

    @Override
    public void onCallChosen(String phoneNumber) {
        // Called by the call-or-text dialog and directly after a plain dial; the event name is
        // "Call" followed by the title-cased analytic type, for example "CallListingAgent".
        HsAnalytics.trackWithAnnotation("ldp","call " + analyticType,analyticLabel,"Call" + toTitleCase(analyticType),null,annotation);
    }

    @Override
    public void onSmsChosen(String phoneNumber) {
        // Reached through the call-or-text dialog, which createView shows for numbers flagged as
        // SMS-capable.
        HsAnalytics.trackWithAnnotation("ldp","text " + analyticType,analyticLabel,"Text" + toTitleCase(analyticType),null,annotation);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Agent;
    }

    @Override
    public boolean hasContent() {
        // The card counts as having content only when both a title and an agent name are present.
        return title != null && name != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor read for read; booleans travel as a
        // single byte, 1 for true.
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.initials);
        dest.writeString(this.photoUrl);
        dest.writeString(this.office);
        dest.writeString(this.license);
        dest.writeString(this.phoneOneLabel);
        dest.writeString(this.phoneOneDisplay);
        dest.writeString(this.phoneOneAction);
        dest.writeByte(this.phoneOneSms ? (byte) 1 : (byte) 0);
        dest.writeString(this.phoneTwoLabel);
        dest.writeString(this.phoneTwoDisplay);
        dest.writeString(this.phoneTwoAction);
        dest.writeByte(this.phoneTwoSms ? (byte) 1 : (byte) 0);
        dest.writeString(this.email);
        dest.writeString(this.chatRecipientId);
        dest.writeByte(this.messageSent ? (byte) 1 : (byte) 0);
        dest.writeString(this.analyticType);
        dest.writeString(this.analyticLabel);
        dest.writeParcelable(this.annotation, flags);
    }

    protected AgentWidget(Parcel in) {
        super(in);
        this.name = in.readString();
        this.initials = in.readString();
        this.photoUrl = in.readString();
        this.office = in.readString();
        this.license = in.readString();
        this.phoneOneLabel = in.readString();
        this.phoneOneDisplay = in.readString();
        this.phoneOneAction = in.readString();
        this.phoneOneSms = in.readByte() == 1;
        this.phoneTwoLabel = in.readString();
        this.phoneTwoDisplay = in.readString();
        this.phoneTwoAction = in.readString();
        this.phoneTwoSms = in.readByte() == 1;
        this.email = in.readString();
        this.chatRecipientId = in.readString();
        // The sent state survives the parcel round trip so createView can restore it on the chat
        // box.
        this.messageSent = in.readByte() == 1;
        this.analyticType = in.readString();
        this.analyticLabel = in.readString();
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AgentWidget>() {
        @Override
        public AgentWidget createFromParcel(Parcel source) {
            return new AgentWidget(source);
        }

        @Override
        public AgentWidget[] newArray(int size) {
            return new AgentWidget[size];
        }
    };

    @Override
    public View createView(LayoutInflater inflater) {

        View v = inflater.inflate(LayoutRes.view_detail_widget_agent,null,false);

        applyTitle((TextView) v.findViewById(ViewIds.widget_title));

        TextView textView = (TextView) v.findViewById(ViewIds.agent_name);
        if (textView != null) {
            textView.setText(name);
        }
        textView = (TextView) v.findViewById(ViewIds.agent_office);
        if (textView != null) {
            if (office != null) {
                textView.setText(office);
            } else {
                // A missing office hides the text but keeps its space in the layout, unlike the
                // license and phone rows, which are removed with GONE.
                textView.setVisibility(View.INVISIBLE);
            }
        }
        WebImage img = (WebImage) v.findViewById(ViewIds.agent_photo);
        if (img != null) {
            // A photo URL takes priority. Without one, the initials are drawn as a placeholder
            // with a fixed blue background and white text. With neither, the image is left as
            // inflated.
            if (photoUrl != null) {
                img.forceDownloadImage(photoUrl,true);
            } else if (initials != null) {
                int textSize = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.normal_text_size);
                img.setImageDrawable(new PlaceholderDrawable(initials,textSize, 0xff42a5f5, 0xffffffff,true));
            }
        }

        textView = (TextView) v.findViewById(ViewIds.agent_license);
        if (textView != null) {
            if (license != null) {
                textView.setText(license);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) v.findViewById(ViewIds.agent_phone_one);
        if (textView != null) {
            // A phone row appears only when label, display text and action number are all present;
            // otherwise it is removed from the layout.
            if (phoneOneLabel != null && phoneOneDisplay != null && phoneOneAction != null) {
                textView.setText(buildPhoneSpan(phoneOneLabel,phoneOneDisplay));
                textView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SMS-capable numbers open a dialog that reports the choice back through
                        // onCallChosen or onSmsChosen; other numbers dial at once and call
                        // onCallChosen themselves, so both paths record the same call event.
                        if (phoneOneSms) {
                            PhoneUtils.showCallOrTextDialog(v.getContext(), phoneOneAction, AgentWidget.this);
                        } else {
                            PhoneUtils.dialPhone(v.getContext(), phoneOneAction);
                            onCallChosen(phoneOneAction);
                        }
                    }
                });
            } else
                textView.setVisibility(View.GONE);
        }
        textView = (TextView) v.findViewById(ViewIds.agent_phone_two);
        if (textView != null) {
            // Same rules as the first phone row, using the second set of phone fields and its own
            // SMS flag.
            if (phoneTwoLabel != null && phoneTwoDisplay != null && phoneTwoAction != null) {
                textView.setText(buildPhoneSpan(phoneTwoLabel,phoneTwoDisplay));
                textView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (phoneTwoSms) {
                            PhoneUtils.showCallOrTextDialog(v.getContext(), phoneTwoAction, AgentWidget.this);
                        } else {
                            PhoneUtils.dialPhone(v.getContext(), phoneTwoAction);
                            onCallChosen(phoneTwoAction);
                        }
                    }
                });
            } else
                textView.setVisibility(View.GONE);
        }
        View button = v.findViewById(ViewIds.agent_email);
        if (button != null) {
            if (email != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Builds the email intent from the annotation and address, starts it, then
                        // logs an "Email" event named the same way as the call events.
                        Intent intent = ListingUtils.buildEmailIntent(annotation, email, false);
                        v.getContext().startActivity(intent);

                        HsAnalytics.trackWithAnnotation("ldp","email " + analyticType,analyticLabel,"Email" + toTitleCase(analyticType),null,annotation);
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }
        final InlineMessageView inlineMessage = (InlineMessageView) v.findViewById(ViewIds.agent_inline_message);
        if (inlineMessage != null) {
            inlineMessage.showConversation(chatRecipientId);
            inlineMessage.setHomeAnnotationToAttach(annotation);
            // Only the text before the first space is used as the send-to hint, so "First Last"
            // shows "First"; a name with no space, or one starting with a space, is used whole.
            int spaceIndex = name.indexOf(" ");
            if (spaceIndex > 0 && spaceIndex < name.length()) {
                inlineMessage.setSendToHint(name.substring(0,spaceIndex));
            } else {
                inlineMessage.setSendToHint(name);
            }
            inlineMessage.setStatusListener(new InlineMessageView.StatusListener() {
                @Override
                public void onSendComplete(boolean hasSent) {
                    // Records the reported result, then logs a message event and marks a positive
                    // action for the review prompt, whether hasSent is true or false.
                    messageSent = hasSent;
                    HsAnalytics.trackWithAnnotation("ldp","message " + analyticType,analyticLabel,null,null,annotation);
                    if (inlineMessage.getContext() != null) {
                        AskForReviewPreferences.setPositiveActionTaken(inlineMessage.getContext());
                    }
                }

                @Override
                public void onRecipientResolved(boolean available) {

                }
            });
            // Restores the sent state when the view is rebuilt, for example from a parceled
            // widget.
            if (messageSent) {
                inlineMessage.setSentState(true);
            }
            inlineMessage.setAnalyticsInfo("chat","send from ldp widget", analyticLabel);
        }
        return v;
    }

    /**
     * Joins label and number as "label: number" and puts the dotted span from just after ": " to
     * one character before the end. For "Cell" and "555", the text is "Cell: 555", start is 6 and
     * end is 8. With an empty number, start 6 would pass end 5, so start is pulled back to end,
     * because setSpan rejects a start after its end.
     */
    private Spannable buildPhoneSpan(String label, String number) {
        String text = label + ": " + number;
        DottedUnderlineSpan dotted = new DottedUnderlineSpan(text);
        Spannable spannable = new SpannableString(text);
        int start = label.length() + 2;
        int end = spannable.length() - 1;
        if (start > end) {
            start = end;
        }
        spannable.setSpan(dotted,start,end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }
}
