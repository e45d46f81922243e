/*
 * Shows the branded agent's profile as a dialog and fills its views from values in the app's
 * shared preferences: name, office, photo, phone, email, license number and MLS logo.
 * createDialogView inflates the layout into rootView, places the logo and photo, then calls
 * updateAgentInfo, which also runs updatePhoneNumber, updateEmail and updateInlineMessage. Those
 * helpers all read rootView, so they only work after inflation. The remove-preferred-agent,
 * remove-branded-agent and edit-profile buttons are shown or hidden by the agent role and brand
 * config flags. Their clicks open a prompt dialog, clear the branding, or open EditProfileFragment
 * with shared-element transitions, and each action is logged through HsAnalytics.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.TransitionResourceIds;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.WebImage;

public class AgentProfileFragment extends BaseDialogFragment {

    /**
     * The inflated layout, assigned in createDialogView and null before that. updateAgentInfo does
     * nothing while it is null, but updateEmail, updatePhoneNumber and updateInlineMessage call
     * findViewById on it directly, so they must run after inflation.
     */
    private View rootView;

    public static final String TAG = AgentProfileFragment.class.getSimpleName();

    /**
     * The arguments bundle stays empty because every displayed value is read from shared
     * preferences when the view is built.
     */
    public static AgentProfileFragment newInstance() {
        AgentProfileFragment fragment = new AgentProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        // The title depends on the current role: agents get the self-profile title and everyone
        // else gets the branded-agent title.
        return AgentBranding.isAgentRole() ? StringResources.agent_profile_self_title : StringResources.agent_profile_branded_title;
    }

    /**
     * Reachable only from the button that createDialogView shows to non-agents, and it does
     * nothing when the fragment has no activity. It opens BrandPromptDialogFragment as an alert
     * with a null first argument. When the user accepts, this profile dismisses itself if it is
     * being shown as an alert dialog; the decline callback does nothing here.
     */
    void onRemovePreferredAgentClicked() {
        if (getActivity() != null) {
            HsAnalytics.trackEvent("agent branding","tap remove branded agent", AgentBranding.describeCurrentAgent());
            final BrandPromptDialogFragment brandPrompt = BrandPromptDialogFragment.newInstance(null,  new BrandPromptDialogFragment.PromptListener() {
                @Override
                public void onAccepted() {
                    if(isAlertDialog()) {
                        dismissDialog();
                    }
                }
                @Override
                public void onDeclined() {
                }
            });

            brandPrompt.setAlertDialog(true);
            brandPrompt.show(getFragmentManager(), BrandPromptDialogFragment.class.getSimpleName());
        }
    }


    /**
     * Clears the branded agent. If the brand config flag mraAgentRemovalConfirmationDialog is
     * true, the user first confirms in a dialog that names the stored agentName; otherwise the
     * branding is cleared at once. Both paths end with clearBranding(true) followed by
     * onErrorDismissed. Cancel only logs a decline event and clears nothing.
     */
    void onRemoveBrandedAgentClicked() {
        HsAnalytics.trackEvent("agent branding", "tap remove branded agent", AgentBranding.describeCurrentAgent());

        BrandConfig config = BrandConfig.getInstance();
        if (config.getBoolean("mraAgentRemovalConfirmationDialog")) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            String agentName = prefs.getString("agentName", "");

            AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity());
            removeDialog.setTitle("Remove Agent?")
                    .setMessage("Do you want to remove " + agentName + " as your preferred agent?")
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AgentBranding.clearBranding(true);
                            onErrorDismissed();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //-- clicking Cancel in the confirmation dialog translates to not wanting to remove the agent
                            //-- log an analytics for this and allow the dialog to dismiss.
                            HsAnalytics.trackEvent("agent branding", "decline remove branded agent", AgentBranding.describeCurrentAgent());
                        }
                    });
            removeDialog.create();
            removeDialog.show();
        } else {
            AgentBranding.clearBranding(true);
            onErrorDismissed();
        }
    }

    /**
     * Copies the stored agent fields into whichever views the layout contains, null-checking each
     * lookup. The office and license rows are hidden when their stored value is empty; for
     * example, agentLicenseNumber "" sets that view to GONE, while any non-empty text makes it
     * visible and shows the text. The phone, email and inline-message sections are delegated to
     * their own update methods.
     */
    public void updateAgentInfo() {
        if (rootView != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();

            TextView name = (TextView) rootView.findViewById(ViewIds.agent_name);
            if (name != null) {
                name.setText(prefs.getString("agentName", ""));
            }

            TextView office = (TextView) rootView.findViewById(ViewIds.agent_broker_name);
            if (office != null) {
                String officeName = prefs.getString("agentOfficeName", "");
                office.setText(officeName);
                office.setVisibility(TextUtils.isEmpty(officeName) ? View.GONE : View.VISIBLE);
            }

            String photoUrl = prefs.getString("agentPhoto", "");
            WebImage photo = (WebImage) rootView.findViewById(ViewIds.agent_photo);
            if (photo != null) {
                photo.downloadImage(photoUrl);
            }

            updatePhoneNumber();

            updateEmail();

            updateInlineMessage();

            TextView licenseNumber = (TextView) rootView.findViewById(ViewIds.agent_license_number);
            if (licenseNumber != null) {
                String licNumber = prefs.getString("agentLicenseNumber", "");
                if (!TextUtils.isEmpty(licNumber)) {
                    licenseNumber.setVisibility(View.VISIBLE);
                    licenseNumber.setText(licNumber);
                } else {
                    licenseNumber.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the email value, its divider and its container together, only when agentEmail is
     * non-empty. The click listener captures eml as it is at this call, so a changed stored email
     * reaches the tap handler only after updateEmail runs again. A tap sends mail through
     * EmailValidator.sendEmail and logs the event.
     */
    void updateEmail() {
        TextView email = (TextView) this.rootView.findViewById(ViewIds.email_value);
        if (email != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            final String eml = prefs.getString("agentEmail", "") ;
            boolean hasEmail = !TextUtils.isEmpty(eml);
            email.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
            email.setText(eml);

            View emailContainer = this.rootView.findViewById(ViewIds.agent_email_container);
            if (emailContainer != null) {
                View emailDivider = this.rootView.findViewById(ViewIds.email_container_divider);
                if (emailDivider != null) {
                    emailDivider.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
                }

                emailContainer.setVisibility(hasEmail ? View.VISIBLE : View.GONE);

                emailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmailValidator.sendEmail(getActivity(), eml);

                        HsAnalytics.trackEvent("agent branding", "email branded agent",
                                AgentBranding.describeCurrentAgent(), "EmailBrandedAgent");
                    }
                });

            }

        }
    }

    /**
     * Starts a recipient lookup on the InlineMessageView using the stored agentId and mlsAgentId.
     * The message container becomes visible only when the callback reports visible as true; until
     * then it keeps its layout visibility. The send-to hint is the stored agent name, analytics
     * for sends are filed under "chat", and send-complete callbacks are ignored.
     */
    void updateInlineMessage() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        final String agentId = prefs.getString("agentId", "");
        final String mlsAgentId = prefs.getString("mlsAgentId", "");

        final InlineMessageView messageView = (InlineMessageView)rootView.findViewById(ViewIds.agent_inline_message);
        if (messageView != null && agentId != null && mlsAgentId != null) {
            final View messageContainer = rootView.findViewById(ViewIds.agent_message_container);
            messageView.startRecipientLookup(agentId, mlsAgentId, new InlineMessageView.StatusListener() {
                @Override
                public void onRecipientResolved(boolean visible) {
                    messageContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onSendComplete(boolean isSending) {

                }
            });
            messageView.setSendToHint(prefs.getString("agentName", ""));
            messageView.setAnalyticsInfo("chat", "send from agent profile", AgentBranding.describeAgent(null));
        }
    }

    /**
     * Follows the same pattern as updateEmail, with one difference: the click listener is attached
     * only when PhoneUtils.hasPhoneService() is true. Without phone service the row still shows
     * the number but taps do nothing. A tap opens a call-or-text choice, and each choice logs its
     * own analytics event for the number captured at this call.
     */
    void updatePhoneNumber() {
        TextView phoneNumber = (TextView) this.rootView.findViewById(ViewIds.phone_number_value);
        if (phoneNumber != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            final String phone = prefs.getString("agentPhoneNumber", "");
            boolean hasPhone = !TextUtils.isEmpty(phone);
            phoneNumber.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            phoneNumber.setText(phone);

            View phoneContainer = this.rootView.findViewById(ViewIds.agent_phone_number_container);
            if (phoneContainer != null) {
                phoneContainer.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                if (PhoneUtils.hasPhoneService()) {
                    phoneContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneUtils.showCallOrTextDialog(getActivity(), phone, new PhoneUtils.CallOrTextListener() {
                                @Override
                                public void onCallChosen(String number) {
                                    HsAnalytics.trackEvent("agent branding", "call branded agent", AgentBranding.describeCurrentAgent(), "CallBrandedAgent");
                                }

                                @Override
                                public void onSmsChosen(String number) {
                                    HsAnalytics.trackEvent("agent branding", "text branded agent", AgentBranding.describeCurrentAgent(), "TextBrandedAgent");
                                }
                            });
                        }
                    });
                }

                View phoneDivider = this.rootView.findViewById(ViewIds.phone_container_divider);
                if (phoneDivider != null) {
                    phoneDivider.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The MLS logo is handled first because showMlsLogo decides how the photo is positioned
		// below. The logo is downloaded and shown only when a logo URL is stored and the user has
		// the agent role.
		rootView = inflater.inflate(LayoutRes.fragment_agent_profile, container, false);
        if (rootView != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();

            boolean showMlsLogo = false;

            WebImage mlsLogo = (WebImage)rootView.findViewById(ViewIds.agent_mls_logo);
            if (mlsLogo != null) {
                String logoUrl = prefs.getString("agentMlsLogo", "");
                showMlsLogo = !TextUtils.isEmpty(logoUrl) && AgentBranding.isAgentRole();
                if (showMlsLogo) {
                    mlsLogo.downloadImage(logoUrl);
                }
                mlsLogo.setVisibility(showMlsLogo ? View.VISIBLE : View.GONE);
            }

            WebImage photo = (WebImage) rootView.findViewById(ViewIds.agent_photo);
            if(photo != null) {
                String photoUrl = prefs.getString("agentPhoto", "");
                photo.downloadImage(photoUrl);

                // Without the MLS logo the photo is centered on its own
                if(!showMlsLogo) {
                    // Only RelativeLayout parameters are adjusted. Passing anchor 0 to LEFT_OF
                    // removes that rule, and the right margin is zeroed so that no earlier
                    // anchoring or spacing pulls the centered photo off center.
                    if (photo.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photo.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        lp.addRule(RelativeLayout.LEFT_OF, 0);
                        lp.rightMargin = 0;
                        photo.setLayoutParams(lp);
                    }
                }
            }

            // Runs after rootView is assigned, because it and the helpers it calls look views up
            // in rootView.
            updateAgentInfo();

            // isAgent is set only when the remove-preferred-agent button exists. The edit-profile
            // check below depends on it, so the edit button is wired only when that button is in
            // the layout and the role is agent.
            boolean isAgent = false;
            View removePreferredAgent = rootView.findViewById(ViewIds.btn_remove_preferred_agent);
            if (removePreferredAgent != null) {
                isAgent = AgentBranding.isAgentRole();
                // Agents do not get the option to drop a preferred agent from their own profile,
                // so the button is hidden for them.
                removePreferredAgent.setVisibility(isAgent ? View.GONE : View.VISIBLE);
                removePreferredAgent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemovePreferredAgentClicked();
                    }
                });

            }
            View removeBrandedAgent = rootView.findViewById(ViewIds.btn_remove_branded_agent);
            if (removeBrandedAgent != null) {
                removeBrandedAgent.setVisibility(View.VISIBLE);
                removeBrandedAgent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemoveBrandedAgentClicked();
                    }
                });

                //-- Some brand configs may not allow the removal of an embedded branded agent
                if (!BrandConfig.getInstance().getBoolean("mraRemoveAgentBranding")) {
                    removeBrandedAgent.setVisibility(View.GONE);
                }
            }

            View editProfileButton = rootView.findViewById(ViewIds.btn_edit_profile);
            // This is the only place the edit button is made visible; in every other case it keeps
            // the visibility set in the layout.
            if (editProfileButton != null && isAgent && AgentBranding.isAgentRole()) {
                editProfileButton.setVisibility(View.VISIBLE);
                editProfileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditProfile(v);
                    }
                });
            }
        }
		
		return rootView;
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

    /**
     * Opens EditProfileFragment. With an attached activity on Lollipop or later, the tapped button
     * and the agent photo are passed as shared elements named "actionButton" and "agentImage".
     * They use the bounds-change transition for both enter and return, and the other views fade.
     * On older versions both pairs stay null and the fragment opens without shared elements.
     */
    void showEditProfile(View v) {
        EditProfileFragment fragment = EditProfileFragment.newInstance();

        Pair<View, String> actionButtonPair = null;
        Pair<View, String> imagePair = null;

        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(getActivity())
                    .inflateTransition(TransitionResourceIds.bounds_change_transition);

            // The shared elements use the bounds transition, everything else fades
            fragment.setSharedElementEnterTransition(transition);
            fragment.setEnterTransition(new Fade());

            // Fades this fragment's own content out while the edit fragment enters.
            setExitTransition(new Fade());

            fragment.setSharedElementReturnTransition(transition);

            View img = rootView.findViewById(ViewIds.agent_photo);
            actionButtonPair = Pair.create(v, "actionButton");
            imagePair = Pair.create(img, "agentImage");
        }
        FragmentNavigator.showDialogWithTransition(getFragmentManager(), fragment, actionButtonPair, imagePair);
        HsAnalytics.trackEvent("agent branding", "edit my profile", AgentBranding.describeCurrentAgent());
    }


    @Override
    public int getDefaultThemeId() {
        return -9999;
    }
}
