/*
 * Hosts a contact form: it inflates its layout, wires a submit button that validates the email and
 * message fields and then hands the three field texts to a registered listener, and wires a reset
 * button that clears them. Validation stops at the first bad field and shows an error on its input
 * layout; the name field is never checked. Footer question text and the phone number are written
 * into views of the inflated layout.
 */
package com.aldevex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;

public class ContactFormView extends RelativeLayout {

    private TextInputLayout nameLayout;

    private TextInputLayout emailLayout;
    private TextInputLayout messageLayout;
    /**
     * Null until setContactFormListener is called; a submit that passes validation then does
     * nothing.
     */
    private ContactFormView.OnSubmitListener contactListener;

    /**
     * Receives the name, email and message texts; each is an empty string, never null, when its
     * field or edit text is absent.
     */
    public interface OnSubmitListener {
        void onSubmit(String nameAddress, String emailAddress, String message);
    }

    public ContactFormView(Context context) {
        super(context);

        init(context);
    }

    public ContactFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ContactFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        inflate(context, LayoutRes.view_contact_form, this);

        // In the layout editor the lookups and click wiring are skipped, so the layout fields stay
        // null, which the methods below tolerate.
        if (isInEditMode()) {
            return;
        }

        nameLayout = (TextInputLayout) findViewById(ViewIds.name_text_wrapper);
        emailLayout = (TextInputLayout) findViewById(ViewIds.email_address_wrapper);
        messageLayout = (TextInputLayout) findViewById(ViewIds.message_text_wrapper);

        View submit = findViewById(ViewIds.submit_button);
        if (submit != null) {
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!validateForm()) {
                        return;
                    }

                    if (contactListener != null) {
                        contactListener.onSubmit(getFieldText(nameLayout), getFieldText(emailLayout), getFieldText(messageLayout));
                    }
                }
            });
        }

        View reset = findViewById(ViewIds.reset_button);
        if (reset != null) {
            reset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetForm();
                }
            });
        }
    }

    /**
     * Checks the email first and returns at the first failure, so a message error only appears
     * once the email passes. A passing field has any earlier error turned off, and a missing
     * layout counts as passing.
     */
    private boolean validateForm() {
        if (emailLayout != null) {
            String strEmail = getFieldText(emailLayout);
            if (!EmailValidator.isValidEmail(strEmail)) {
                ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Email, emailLayout);
                emailLayout.setError("Please enter a valid email address");
                return false;
            }
            else {
                emailLayout.setErrorEnabled(false);
            }
        }

        if (messageLayout != null) {
            String strMessage = getFieldText(messageLayout);
            if (TextUtils.isEmpty(strMessage)) {
                ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, messageLayout);
                messageLayout.setError("Please ask us a question");
                return false;
            }
            else {
                messageLayout.setErrorEnabled(false);
            }
        }

        return true;
    }

    /**
     * Clears only the text of each field; it does not call setErrorEnabled.
     */
    public void resetForm() {
        clearField(emailLayout);
        clearField(messageLayout);
        clearField(nameLayout);
    }

    public void setContactFormListener(ContactFormView.OnSubmitListener listener) {
        contactListener = listener;
    }

    /**
     * Writes the same phone view that setPhoneNumber writes; either view is skipped if it is
     * absent from the layout.
     */
    public void setFooterText(String question, String phoneNumber) {
        TextView quest = (TextView) findViewById(ViewIds.have_questions_text);
        if (quest != null) {
            quest.setText(question);
        }

        TextView phone = (TextView) findViewById(ViewIds.phone_number);
        if (phone != null) {
            phone.setText(phoneNumber);
        }
    }

    public void setPhoneNumber(String number) {
        TextView phone = (TextView) findViewById(ViewIds.phone_number);
        if (phone != null) {
            phone.setText(number);
        }
    }

    /**
     * Empty text gives an empty string, which the message check rejects through TextUtils.isEmpty.
     */
    private String getFieldText(TextInputLayout field) {
        String text = "";
        if (field != null) {
            EditText editText = field.getEditText();
            if (editText != null) {
                text = editText.getText().toString();
            }
        }

        return text;
    }

    private void clearField(TextInputLayout field) {
        if (field != null) {
            EditText editText = field.getEditText();
            if (editText != null) {
                editText.setText("");
            }
        }
    }
}
