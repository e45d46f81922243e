/*
 * Provides a recipient bar for composing a chat: a text field where a phone number is typed, a row
 * of removable contact chips, an add-contact button and a disabled-state label. Typed text flows
 * to the listener as search text. When the field gains or loses focus, or its done action fires,
 * the text is checked as a phone number and turned into a participant that is handed to the
 * listener. Chips are built from participants passed back in through addParticipant or
 * setParticipants, and closing a chip reports the participant's id. Read-only mode hides the
 * field, the "to" view and the add button, and locks the chips.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatMarker;
import com.aldevex.chat.ContactsHelper;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;

import java.util.Set;

public class ChatContactBar extends RelativeLayout implements ChatMarker, BackKeyEditText.BackKeyListener, ContactChip.ChipListener {
    /**
     * Receives the bar's user-facing events; each call site checks it for null, so events are
     * dropped while it is unset.
     */
    ContactBarListener listener;

    TextView disabledText;
    BackKeyEditText editText;
    FlowLayout chipContainer;

    public ChatContactBar(Context context) {
        this(context, null);
    }

    public ChatContactBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatContactBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates the layout into this view itself, so the findViewById calls below search the
        // inflated children.
        inflate(context, LayoutRes.widget_chat_contact_bar, this);

        // The add button is optional in the layout. When present it gets the primary colour tint,
        // and a click notifies the listener, hides the soft keyboard and logs an analytics event.
        final ImageView addContactButton = (ImageView) findViewById(ViewIds.btn_add_contact);
        if (addContactButton != null) {
            addContactButton.setImageDrawable(DrawableUtil.getTintedDrawable(getContext(), DrawableRes.ic_add_contact, ContextCompat.getColor(getContext(), ColorResources.primary_color)));
            addContactButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddContactClicked();
                    }

                    KeyboardUtils.hideKeyboard(v);
                    HsAnalytics.trackCategoryAction("chat", "find contact");
                }
            });
        }

        editText = (BackKeyEditText) findViewById(ViewIds.back_key_edit_text);
        editText.setListener(this);

        if (editText != null) {
            // Fires on both gaining and losing focus, so every focus change tries to submit
            // whatever is typed.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    submitEditText();
                }
            });

            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A null event means the soft keyboard's action button was used. With a
                    // hardware key only the key-up submits, so one press submits once. Returning
                    // true consumes the action.
                    if (event == null ||
                            event.getAction() == KeyEvent.ACTION_UP ) {
                        submitEditText();
                        return true;
                    }

                    return false;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(listener == null) {
                        return;
                    }

                    // Only the text after the last comma is used as the search text
                    String text = s.toString();
                    // Example: "Ann, 555" gives lastIndex 4, which is below the length of 8, so
                    // the search text is "555". With no comma lastIndex is 0 and the whole
                    // untrimmed text is passed. With a trailing comma, as in "Ann,", lastIndex
                    // equals the length and the text is passed unchanged.
                    int lastIndex = text.lastIndexOf(",") + 1;
                    if(lastIndex > 0 && lastIndex < text.length()) {
                        text = text.substring(lastIndex, text.length()).trim();
                    }

                    listener.onSearchTextChanged(text);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        disabledText = (TextView) findViewById(ViewIds.disabled_contact_text_view);
        chipContainer = (FlowLayout) findViewById(ViewIds.contact_chip_container);
    }

    private void updateChipVisibility() {
        // The container is shown only while it holds at least one chip.
        boolean hasContactChips = chipContainer.getChildCount() > 0;
        chipContainer.setVisibility(hasContactChips ? VISIBLE : GONE);
    }

    /**
     * Returns true only when the text formed a valid phone number and a listener received the new
     * participant. The field is not cleared here.
     */
    public boolean submitEditText() {
        Editable text = editText.getText();
        if(text != null) {
            return submitContact(text);
        }

        return false;
    }

    /**
     * setReadOnlyMode runs last and makes the chip container visible, so in the disabled state the
     * container shows even when it holds no chips.
     */
    public void showDisabled() {
        editText.setVisibility(GONE);
        disabledText.setVisibility(VISIBLE);
        findViewById(ViewIds.btn_add_contact).setVisibility(GONE);
        updateChipVisibility();
        setReadOnlyMode(true);
    }

    /**
     * Order matters here: setReadOnlyMode(false) hides the chip container, and the
     * updateChipVisibility call after it shows the container again when chips exist.
     */
    public void showEnabled() {
        editText.setVisibility(VISIBLE);
        disabledText.setVisibility(GONE);
        findViewById(ViewIds.btn_add_contact).setVisibility(VISIBLE);
        setReadOnlyMode(false);
        updateChipVisibility();
    }

    public void focusEditText() {
        editText.requestFocus();
        KeyboardUtils.showKeyboard(editText);
    }

    public void moveFocusToContent() {
        View top = findViewById(android.R.id.content);
        if(top != null) {
            top.requestFocus();
        }
    }

    public void setContactBarListener(ContactBarListener contactBarListener) {
        listener = contactBarListener;
    }

    /**
     * A conversation that already has an id is treated as read-only. The conversation must be
     * non-null.
     */
    public void setReadOnlyMode(ChatConversation conversation) {
        setReadOnlyMode(conversation.getId() != null);
    }

    /**
     * Each view is null-checked, so missing views are skipped. The chip container is shown in
     * read-only mode and hidden otherwise, whatever its child count.
     */
    public void setReadOnlyMode(boolean isReadOnly) {
        if(editText != null) {
            editText.setVisibility(isReadOnly ? GONE : VISIBLE);
        }
        if(chipContainer != null) {
            int count = chipContainer.getChildCount();
            for(int i = 0; i < count; i++) {
                View v = chipContainer.getChildAt(i);
                if(v instanceof ContactChip) {
                    ((ContactChip)v).setIsReadOnly(isReadOnly);
                }
            }

            chipContainer.setVisibility(isReadOnly ? VISIBLE : GONE);
        }

        View toView = findViewById(ViewIds.to);
        if(toView != null) {
            toView.setVisibility(isReadOnly ? GONE : VISIBLE);
        }

        View addContactButton = findViewById(ViewIds.btn_add_contact);
        if(addContactButton != null) {
            addContactButton.setVisibility(isReadOnly ? GONE : VISIBLE);
        }
    }

    /**
     * Needs both a valid phone number and a listener; otherwise it returns false and nothing is
     * created. The normalized number fills the first and fifth constructor arguments, and the
     * display name comes from a contacts lookup on the raw text.
     */
    protected boolean submitContact(CharSequence contactInfo) {
        if(PhoneUtils.isValidPhoneNumber(contactInfo.toString(), true) && listener != null) {
            String displayName = ContactsHelper.lookupDisplayName(getContext(), contactInfo.toString());
            String phoneNumber = PhoneUtils.normalizePhoneNumber(contactInfo.toString());
            ChatParticipant participant = new ChatParticipant(phoneNumber, "", "", "", phoneNumber, "");
            participant.setDisplayName(displayName);
            listener.onParticipantAdded(participant);

            return true;
        }

        return false;
    }

    public void addParticipant(ChatParticipant participant, ChatParticipant userParticipant) {
        // Skips null input, the current user and the empty placeholder participant, then adds an
        // editable chip. Clearing the field afterwards fires onTextChanged, so the listener
        // receives an empty search text.
        ChatParticipant emptyParticipant = ChatParticipant.empty();
        if(participant != null &&
                !participant.equals(userParticipant) &&
                !participant.equals(emptyParticipant)) {
            addChip(participant, false);
            editText.setText("");
        }
    }

    /**
     * Replaces every chip. Existing chips and typed text are cleared first, which also sends an
     * empty search text. Each participant that passes the same three filters as addParticipant
     * then gets a read-only chip, in the set's iteration order.
     */
    public void setParticipants(Set<ChatParticipant> participants, ChatParticipant userParticipant) {
        ChatParticipant emptyParticipant = ChatParticipant.empty();

        chipContainer.removeAllViews();
        editText.setText("");

        if (participants != null) {
            for (final ChatParticipant participant : participants) {
                if (participant != null &&
                        !participant.equals(userParticipant) &&
                        !participant.equals(emptyParticipant)) {
                    addChip(participant, true);
                }
            }
        }
    }

    private void addChip(ChatParticipant participant, boolean isReadOnly) {
        final ContactChip chip = new ContactChip(getContext());
        chip.setChipListener(this);
        // The tag carries the participant, so onChipClosed can recover it when the chip's close
        // button is pressed.
        chip.setTag(participant);
        chip.setIsReadOnly(isReadOnly);

        String displayName = participant.getDisplayName();
        // Falls back to the phone number when the display name is null or empty.
        if (!TextUtils.isEmpty(displayName)) {
            chip.setText(displayName);
        } else {
            chip.setText(participant.getPhoneNumber());
        }

        FlowLayout.LayoutParams params = chipContainer.generateDefaultLayoutParams();
        // Each chip gets the small padding dimension as its horizontal spacing in the flow layout.
        params.horizontalSpacing = getResources().getDimensionPixelSize(DimenRes.x_small_padding);
        chipContainer.addView(chip, params);
        updateChipVisibility();
    }

    /**
     * The chip is removed locally before the listener is told, and the listener receives only the
     * participant id.
     */
    private void removeChip(ContactChip chip, ChatParticipant participant) {
        if(chipContainer != null) {
            chipContainer.removeView(chip);
            updateChipVisibility();
        }

        if(listener != null) {
            listener.onParticipantRemoved(participant.getId());
        }
    }

    @Override
    public void onChipClosed(ContactChip chip) {
        // A chip without a participant tag is ignored.
        ChatParticipant participant = (ChatParticipant) chip.getTag();
        if (participant != null) {
            removeChip(chip, participant);
        }
    }

    @Override
    public void onBackKey() {
        // Notifies the listener that entry is done, then moves focus to the content view. If that
        // view is found and takes focus, the field's focus listener then tries to submit the typed
        // text.
        if(listener != null) {
            listener.onDone();
        }
        moveFocusToContent();
    }

    /**
     * Callbacks for the host: add-contact clicks, search text changes, participants created from
     * typed numbers, ids of participants whose chips were closed, and the done signal from the
     * back key.
     */
    public interface ContactBarListener {
        void onAddContactClicked();
        void onSearchTextChanged(CharSequence searchText);
        void onParticipantAdded(ChatParticipant participant);
        void onParticipantRemoved(String participantId);
        void onDone();
    }
}
