/*
 * Combines an action text field, a send button and a toggle icon into a chat input row. Sending
 * through the button or the keyboard's send action passes the field's text to the listener, but
 * only when the text is non-empty or the row is in remove mode. The toggle flips remove mode,
 * which recolours the send button and swaps the toggle icon; it notifies the listener only when
 * leaving remove mode. setKeyboardType adjusts the field's input type to the kind of answer
 * expected.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;

public class ChatEditText extends LinearLayout {

    ActionEditText actionEditText;
    ChatEditTextListener listener;
    /**
     * Shared by the toggle, setRemoveMode and sendText; while it is true, empty text can still be
     * sent.
     */
    boolean removeMode;

    public ChatEditText(Context context) {
        super(context);
        initView(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Forwards the listener to the inner field rather than to this container. Before the field
        // is found, the call is ignored.
        if (actionEditText != null) {
            actionEditText.setOnFocusChangeListener(listener);
        }
    }

    public void setText(CharSequence text) {
        actionEditText.setText(text);
    }

    /**
     * The NAME cases use the text class with word capitalisation.
     */
    public void setKeyboardType(OnBoardingUserInput.KeyboardType keyboardType, boolean mask) {
        // The mask flag adds a password variation only for NAME, NUMBER and STANDARD; EMAIL and
        // PHONE ignore it. Any value not handled here leaves the input type unchanged.
        switch(keyboardType) {
            case EMAIL:
                this.actionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case NAME:
                if (mask) {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
                break;
            case NUMBER:
                if (mask) {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                break;
            case PHONE:
                this.actionEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case STANDARD:
                if(mask) {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    this.actionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
        }
    }

    public CharSequence getMessage() {
        // Returns the field's live text, or null if the layout had no such field.
        if (actionEditText == null) {
            return null;
        }

        return actionEditText.getText();
    }



    public boolean isValid() {
        return true;
    }

    public void setChatEditTextListener(ChatEditTextListener editTextListener) {
        listener = editTextListener;
    }

    public void setHint(String hint) {
        actionEditText.setHint(hint);
    }

    public void setValidation(String dataType) {

    }

    public void hideToggle() {
        findViewById(ViewIds.toggle_property).setVisibility(GONE);
    }

    /**
     * Both views must exist in the layout, since they are used without null checks. On Lollipop
     * and later the remove icon is used as loaded; on earlier versions it is tinted with the
     * primary colour by hand.
     */
    public void setRemoveMode(boolean enable) {
        TextView sendView = (TextView) findViewById(ViewIds.send_button);
        ImageView imageView = (ImageView) findViewById(ViewIds.toggle_property);

        removeMode = enable;
        if (enable) {
            sendView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.primary_color));
            Drawable drawable = AppCompatResources.getDrawable(getContext(), DrawableRes.icv_chat_listing_remove);
            if (drawable != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable.setColorFilter(ContextCompat.getColor(getContext(), ColorResources.primary_color), PorterDuff.Mode.SRC_IN);
            }
            imageView.setImageDrawable(drawable);
        } else {
            sendView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.chat_send_button_text));
            imageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableRes.icv_chat_listing_add));
        }
    }

    private void initView(Context context) {
        inflate(context, LayoutRes.widget_chat_edit_text, this);

        actionEditText = (ActionEditText) findViewById(ViewIds.action_edit_text);
        if(actionEditText != null) {
            // The keyboard shows a send action. A null event (from the soft keyboard) or a key-up
            // sends, so one hardware key press sends once.
            actionEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            actionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event == null ||
                            event.getAction() == KeyEvent.ACTION_UP ) {
                        sendText(v);
                        return true;
                    }

                    return false;
                }
            });
        }
        View sendButton = findViewById(ViewIds.send_button);
        if (sendButton != null) {
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendText(actionEditText);
                }
            });
        }

        View toggleView = findViewById(ViewIds.toggle_property);
        if(toggleView != null) {
            toggleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: from normal mode, a tap only enters remove mode. From remove mode,
                    // a tap first notifies the listener and then returns to normal mode.
                    if(removeMode && listener != null) {
                        listener.onToggleClicked();
                    }
                    setRemoveMode(!removeMode);
                }
            });
        }
    }

    /**
     * Always reports the text with isText set to true and never clears the field. With an empty
     * field it reports only in remove mode.
     */
    void sendText(TextView actionEditView) {
        if(actionEditView != null) {
            CharSequence text = actionEditView.getText();
            if(!TextUtils.isEmpty(text) || removeMode) {
                if(listener != null) {
                    listener.submitInput(text, true);
                }
            }
        }
    }

    /**
     * Implemented by the host to receive submitted text and the toggle presses that leave remove
     * mode.
     */
    public interface ChatEditTextListener {
        void submitInput(CharSequence text, boolean isText);

        void onToggleClicked();
    }
}
