/*
 * Walks a list of chat participants one at a time and asks the user to confirm or enter the full
 * name behind each phone number, in a dialog that cannot be cancelled. showNextParticipant moves
 * participants that need no input straight to the verified list and stops at the first one that
 * does. Submit or skip then moves that participant across and animates to the next. In plain mode
 * a participant passes only if already verified; in server-check mode server verification or a
 * matching stored verification decides. Once none are pending, the target fragment's listener
 * receives the verified list.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactVerificationFragment extends BaseDialogFragment {
    public static final String TAG = ContactVerificationFragment.class.getSimpleName();
    /**
     * Implemented by the target fragment; the flag it receives is true in server-check mode or
     * when the most recent button press was skip.
     */
    public interface VerificationListener {
        void onVerificationComplete(List<ChatParticipant> participants, boolean serverCheck);
    }

    View rootView;
    /**
     * Cast from the target fragment in onCreate; when it is null, completion is never reported.
     */
    ContactVerificationFragment.VerificationListener listener;
    /**
     * Participants still to check, read from the arguments; index 0 is the one on screen.
     */
    List<ChatParticipant> pendingParticipants;
    /**
     * Stored verifications from the arguments; only present, and only read, in server-check mode.
     */
    List<ContactVerification> existingVerifications;
    /**
     * Participants in the order they were accepted, whether automatically or by submit or skip.
     */
    List<ChatParticipant> verifiedParticipants;
    boolean serverCheck;
    /**
     * Set by the last button press: true for skip, false for submit, and false if no button was
     * pressed.
     */
    boolean skipped;

    /**
     * Plain mode stores no verifications; the target must be a Fragment that also implements the
     * listener.
     */
    public static <F extends Fragment & ContactVerificationFragment.VerificationListener> ContactVerificationFragment newInstance(List<ChatParticipant> participants, F target) {
        ContactVerificationFragment fragment = new ContactVerificationFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("participants", new ArrayList<Parcelable>(participants));
        args.putBoolean("serverCheck", false);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }
    /**
     * Server-check mode also stores the verifications under the "contactVerfication" key that
     * onCreate reads.
     */
    public static <F extends Fragment & ContactVerificationFragment.VerificationListener> ContactVerificationFragment newInstanceWithServerCheck(List<ChatParticipant> participants, List<ContactVerification> existingVerifications, F target) {
        ContactVerificationFragment fragment = new ContactVerificationFragment();
        Bundle args = new Bundle();
        args.putBoolean("serverCheck", true);
        args.putParcelableArrayList("participants", new ArrayList<Parcelable>(participants));
        args.putParcelableArrayList("contactVerfication", new ArrayList<Parcelable>(existingVerifications));
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Animates the dialog dismissing, then shows the next participant being verified
     */
    void animateDismiss() {
        if (getDialog() == null) {
            return; // we can't do anything if there's no dialog yet
        }

        if (getDialog().getWindow() != null) {
            // Fade the whole window out, then slide it back in from the right
            final View root = getDialog().getWindow().getDecorView();

            // Create an animator set, so that the fade and the slide run one after the other
            final AnimatorSet animatorSet = new AnimatorSet();

            // The fade lasts 100 ms, and the slide in from one window width to the right lasts
            // another 100 ms and starts only after it.
            ObjectAnimator fadeoutAnimator = ObjectAnimator.ofFloat(root, "alpha", 1, 0).setDuration(100);

            fadeoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Alpha is restored before the next participant is bound so the slide shows an
                    // opaque window; when none remain, the set is cancelled and the slide never
                    // runs.
                    root.setAlpha(1);
                    if (!showNextParticipant()) {
                        animatorSet.cancel();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            animatorSet.playSequentially(
                    fadeoutAnimator,
                    ObjectAnimator.ofFloat(root, "translationX", root.getWidth(), 0).setDuration(100));
            animatorSet.start();
        }

    }

    /**
     * Shows the next participant to be verified by setting up the views.
     *
     * @return True if there are participants remaining to be verified, and they haven't been auto-verified via client rules
     */
    boolean showNextParticipant() {
        ContactVerification.VerificationStatus status = ContactVerification.VerificationStatus.OK;
        // Starting at OK runs at least one check whenever someone is pending; an OK result has
        // already removed the head, so the loop stops at the first participant needing input or
        // when the list is empty.
        while(pendingParticipants.size() > 0 && status == ContactVerification.VerificationStatus.OK) {
            // Plain-mode example with A verified and B not: A is moved and returns OK, B returns
            // REJECT and stays at the head, so B is shown.
            if(!serverCheck){
                status = checkParticipant(pendingParticipants.get(0));
                continue;
            }

            status = checkAgainstServer(pendingParticipants.get(0));

        }
        // The keyboard is hidden and the submit button shows a loading state before the listener
        // is called; false is returned whether or not a listener exists.
        if (pendingParticipants.size() == 0) {
            if (listener != null) {
                KeyboardUtils.hideKeyboard(rootView);
                ProgressButton submitButton = (ProgressButton)rootView.findViewById(ViewIds.btn_submit);

                submitButton.setIsLoading(true);
                submitButton.setText(getResourceString(StringResources.submitting));

                listener.onVerificationComplete(verifiedParticipants, serverCheck|skipped);
            }
            return false;
        }


        ChatParticipant participant = pendingParticipants.get(0);

        TextView phoneNumberTextView = (TextView) rootView.findViewById(ViewIds.phone_number);
        phoneNumberTextView.setText(String.format("%s?", participant.getPhoneNumber()));

        EditText fullNameEditText = (EditText) rootView.findViewById(ViewIds.contact_full_name);
        // Only a VERIFY status prefills the stored name for the user to confirm; any other status
        // clears the field.
        if(status == ContactVerification.VerificationStatus.VERIFY){
            fullNameEditText.setText(participant.getFullName());
        }
        else{
            fullNameEditText.setText("");
        }

        TextView phoneNumberSubHeader = (TextView) rootView.findViewById(ViewIds.contact_verification_question);

        // Server mode asks for the actual name when confirming and for the full name otherwise,
        // while plain mode asks whose number it is.
        if(serverCheck){
            if(status == ContactVerification.VerificationStatus.VERIFY) {
                phoneNumberSubHeader.setText(StringResources.actual_first_and_last_name);
            }
            else{
                phoneNumberSubHeader.setText(StringResources.whats_the_full_name);
            }
        }
        else{
            phoneNumberSubHeader.setText(StringResources.whos_number);
        }
        return true;
    }

    /**
     * In plain mode a participant already marked verified is accepted; the rest return REJECT and
     * stay pending.
     */
    ContactVerification.VerificationStatus checkParticipant(ChatParticipant p) {
        // If the participant doesn't specify that they need verification, they're good to go - just move to verified list
        if (p.isVerified()) {
            moveToVerified(p);
            return ContactVerification.VerificationStatus.OK;
        } else {
            return ContactVerification.VerificationStatus.REJECT;
        }
    }
    ContactVerification.VerificationStatus checkAgainstServer(ChatParticipant p) {
        // If the participant doesn't specify that they need verification, they're good to go - just move to verified list
        String contactName = p.getFullName();
        // A server-verified participant is accepted at once; otherwise the first stored
        // verification with an equal full name decides, and no match counts as OK.
        ContactVerification.VerificationStatus defaultStatus = p.isServerVerified() ? ContactVerification.VerificationStatus.OK : null;
        if(defaultStatus != ContactVerification.VerificationStatus.OK){
            for(ContactVerification verification: existingVerifications){
                if(contactName.equals(verification.getFullName())){
                    defaultStatus = verification.getStatus();
                    break;
                }
            }
        }
        if (defaultStatus==null) {
            defaultStatus = ContactVerification.VerificationStatus.OK;
        }
        // Only OK moves the participant; VERIFY, REJECT or any other status leaves it at the head
        // for the user.
        if (defaultStatus == ContactVerification.VerificationStatus.OK) {
            moveToVerified(p);
        }

        return defaultStatus;
    }

    /**
     * Removal uses the list's equality rules, and appending keeps the verified list in acceptance
     * order.
     */
    void moveToVerified(ChatParticipant p) {
        pendingParticipants.remove(p);
        verifiedParticipants.add(p);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        listener = (ContactVerificationFragment.VerificationListener) getTargetFragment();
        serverCheck = args.getBoolean("serverCheck");
        pendingParticipants = args.getParcelableArrayList("participants");
        existingVerifications = args.getParcelableArrayList("contactVerfication");
        verifiedParticipants = new ArrayList<ChatParticipant>();
        // Back presses and outside taps do not dismiss the dialog.
        setCancelable(false);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getAlertThemeId() {
        return -9999;
    }


    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_contact_verification, container, false);
        if(rootView!=null) {
            final EditText nameField = (EditText) rootView.findViewById(ViewIds.contact_full_name);
            final ProgressButton button = (ProgressButton) rootView.findViewById(ViewIds.btn_submit);
            // Submit starts disabled until the name check below passes.
            button.setEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit stores the typed name, marks the head as user-verified and moves it;
                    // the field is cleared and the animation runs even if nobody was pending.
                    if (pendingParticipants.size() > 0) {
                        skipped = false;
                        String fullName = nameField.getEditableText().toString();

                        ChatParticipant p = pendingParticipants.get(0);
                        p.setFullName(fullName);
                        p.setUserVerified(true);
                        moveToVerified(p);
                    }
                    nameField.setText("");
                    animateDismiss();
                }
            });
            Button btnSkip = (Button) rootView.findViewById(ViewIds.btn_skip);
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip moves the head without changing its name and marks it not
                    // user-verified.
                    if (pendingParticipants.size() > 0) {
                        skipped = true;
                        ChatParticipant p = pendingParticipants.get(0);
                        p.setUserVerified(false);
                        moveToVerified(p);
                    }
                    nameField.setText("");
                    animateDismiss();
                }
            });
            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    String fullName = charSequence.toString().trim();
                    // After trimming, the name needs at least four characters and a space: "Al B"
                    // enables submit, "Bob" and "AlBert" do not; a prefilled name is checked the
                    // same way.
                    button.setEnabled(fullName.length()>=4 && fullName.contains(" "));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            TextView rationale = (TextView) rootView.findViewById(ViewIds.rationale);
            // Agent-role users see the agent rationale, everyone else the IDX one.
            if(AgentBranding.isAgentRole()){
                rationale.setText(StringResources.contact_verification_rationale_agent);
            }
            else{
                rationale.setText(StringResources.contact_verification_rationale_idx);
            }
            // Binds the first participant who needs input, or calls the listener at once if every
            // participant passed automatically.
            showNextParticipant();
        }
        return rootView;
    }
}
