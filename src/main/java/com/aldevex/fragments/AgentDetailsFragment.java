/*
 * Dialog that shows one roster agent's profile: photo, name, license, location, office, a button
 * to make the agent the branded agent or to view their listings, an inline message box, and a
 * variable list of extra fields. newInstance puts the agent in the arguments, onCreate reads it
 * back, and createDialogView fills the layout and hides empty text fields. Each extra field maps
 * by its index onto views whose ids are looked up by name, and clicks on them go to
 * handleExtraAction, which emails, offers call or text, or opens a link in WebActivity.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.WebActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentExtra;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.tasks.AgentTask;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Map;

public class AgentDetailsFragment extends BaseDialogFragment {

	// -------[public constants]-------//
	public final static String TAG = AgentDetailsFragment.class.getSimpleName();

	// -------[private properties]-------//
	RosterAgent agent;

	// -------[public static methods]-------//

	public static AgentDetailsFragment newInstance(RosterAgent agent) {

		AgentDetailsFragment frag = new AgentDetailsFragment();

		Bundle args = new Bundle();

		args.putParcelable("agent", agent);

		frag.setArguments(args);

		return frag;
	}

	// -------[private functions]-------//

	private int getViewId(String idName) {
		// Resolves an id from its resource name at runtime, so names like "agent_key_2" can be
		// built in the loop; getIdentifier returns 0 when the package has no id with that name.
		return getResources().getIdentifier(idName, "id", getContext().getPackageName());
	}

	// -------[public methods]-------//

	@Override
	public int getTitleResId() {
		return StringResources.agent_details;
	}

	// -------[overrides]-------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the agent stored by newInstance; createDialogView and the click handlers use it
		// without null checks.
		agent = getArguments().getParcelable("agent");
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Becomes true only when the branding button exists and gets hidden; it then decides
		// whether the listings button is shown.
		boolean hideBranding = false;

		View v = inflater.inflate(LayoutRes.fragment_agent_details, container, false);

		WebImage photoImage = (WebImage) v.findViewById(ViewIds.agent_photo);

		/*
		 * build and apply placeholder drawable and image url
		 */
		if (photoImage != null) {
			// One placeholder built from the agent's initials serves as both the loading image and
			// the error image.
			PlaceholderDrawable placeholder = new PlaceholderDrawable(agent.getInitials(), getResources().getDimensionPixelSize(DimenRes.placeholder_large_text_size));

			photoImage.setLoadingDrawable(placeholder);
			photoImage.setErrorDrawable(placeholder);

			photoImage.downloadImage(agent.getPhotoUrl());
		}

		/*
		 * set agent text fields
		 */
		TextView name = (TextView) v.findViewById(ViewIds.agent_name);

		if (name != null) {
			name.setText(agent.getName());

			/*
			 * hide name view if empty
			 */
			if (TextUtils.isEmpty(agent.getName())) {
				name.setVisibility(View.GONE);
			}
		}

		TextView licenseText = (TextView) v.findViewById(ViewIds.agent_license_number);

		if (licenseText != null) {
			licenseText.setText(agent.getLicenseNumber());

			/*
			 * hide if empty
			 */
			if (TextUtils.isEmpty(agent.getLicenseNumber())) {
				licenseText.setVisibility(View.GONE);
			}
		}

		TextView location = (TextView) v.findViewById(ViewIds.agent_location);

		if (location != null) {
			location.setText(agent.getLocation());

			/*
			 * hide if empty
			 */
			if (TextUtils.isEmpty(agent.getLocation())) {
				location.setVisibility(View.GONE);
			}
		}

		TextView officeText = (TextView) v.findViewById(ViewIds.agent_office_name);

		if (officeText != null) {
			officeText.setText(agent.getOfficeName());

			/*
			 * hide if empty
			 */
			if (TextUtils.isEmpty(agent.getOfficeName())) {
				officeText.setVisibility(View.GONE);
			}
		}

		/*
		 * setup button for 'set as my agent' behavior
		 */
		Button setBranding = (Button) v.findViewById(ViewIds.btn_set_as_agent);

		if (setBranding != null) {

			setBranding.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The agent is loaded and saved as the branded agent before the dialog closes;
					// the dialog only dismisses itself when isAlertDialog returns true.
					AgentTask.loadAgent(agent.getAgentId(), true);
					AgentBranding.saveBranding(agent, true);

					if (isAlertDialog()) {
						dismissDialog();
					}

					// track set branding
					HsAnalytics.trackWithLabels("agent branding", "set branded agent from directory",
							AgentBranding.describeAgent(agent), "AgentBrandingViaDirectory");
				}
			});

			/*
			 * show button only if user isn't an agent, agent isn't the current branded agent, and branding is allowed
			 */
			if (!AgentBranding.isAgentRole() && !AgentBranding.isCurrentAgent(agent) && agent.isBrandingAllowed()) {
				hideBranding = false;
			} else {
				setBranding.setVisibility(View.GONE);
				hideBranding = true;
			}
		}

		Button viewListings = (Button) v.findViewById(ViewIds.btn_view_listings);

		/*
		 * show listings button only when the branding button was hidden and the agent has listings enabled
		 */
		if (viewListings != null) {
			// If the branding button is missing from the layout, hideBranding stays false and this
			// button is never shown; a user with the agent role viewing an agent with listings
			// enabled hides branding and so sees this button.
			if (hideBranding && agent.isMyListingsEnabled()) {
				viewListings.setVisibility(View.VISIBLE);

				viewListings.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						FilterCriteria criteria = SearchCriteriaPresets.agentListings(agent);

						// Posted as sticky, so a subscriber that registers after the click still
						// receives the agent-listings criteria.
						PushEventBus.postSticky(new AnnotationEvent(criteria));
					}

				});
			}
		}

		InlineMessageView inlineMsgView = (InlineMessageView) v.findViewById(ViewIds.agent_inline_message);

		if (inlineMsgView != null) {

			// Declared final so the anonymous listener below can use it.
			final View titleView = (View) v.findViewById(ViewIds.agent_inline_message_title);

			inlineMsgView.startRecipientLookup(agent.getHsAgentId(), agent.getMlsAgentId(), new InlineMessageView.StatusListener() {

				@Override
				public void onSendComplete(boolean sending) {
				}

				@Override
				public void onRecipientResolved(boolean result) {

					// Overrides the initial visibility that titleView copies from inlineMsgView
					// further down.
					titleView.setVisibility(result ? View.VISIBLE : View.GONE);
				}

			});

			/*
			 * use agent first name as send-to hint
			 */
			inlineMsgView.setSendToHint(agent.getFirstName());

			/*
			 * set tracking info
			 */
			inlineMsgView.setAnalyticsInfo("chat", "send from agent roster", AgentBranding.describeAgent(agent));

			if (titleView != null) {
				// Mirrors the message view's current visibility until onRecipientResolved sets it
				// from the lookup result.
				titleView.setVisibility(inlineMsgView.getVisibility());
			}
		}

		/*
		 * iterate on extras dynamically and hide/show fields with data
		 */
		for (int i = 0; agent.getExtras() != null && i < agent.getExtras().size(); i++) {

			// The index i names this extra's views, so slot i is tied to the extra's position in
			// the list, and skipped extras count too.
			final RosterAgentExtra extra = (RosterAgentExtra) agent.getExtras().get(i);

			/*
			 * skip location and office fields since they are handled above
			 */
			if (extra.getLabel().equals("Location") || extra.getLabel().equals("Office")) {
				// Skipping still uses up index i, so with extras Phone, Location, Email the phone
				// fills slot 0, slot 1 is left as the layout defines it, and the email fills slot
				// 2.
				continue;
			}

			/*
			 * optional action
			 */
			View actionContainer = (View) v.findViewById(getViewId("agent_field_container_" + i));

			// An extra whose index has no container view gets no click handler, though its key and
			// value text still fill in if those views exist.
			if (actionContainer != null) {
				/*
				 * bind action unless it's a phone action on a device without phone service
				 */
				if (extra.getActionType() != RosterAgentExtra.Action.PHONE || PhoneUtils.hasPhoneService()) {

					// Extras of any other action type are bound as well, including types that
					// handleExtraAction does nothing for.
					actionContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							handleExtraAction(extra);
						}
					});
				}
			}

			/*
			 * key
			 */
			TextView keyText = (TextView) v.findViewById(getViewId("agent_key_" + i));

			if (keyText != null) {
				keyText.setText(extra.getLabel());
				keyText.setVisibility(View.VISIBLE);
			}

			/*
			 * value
			 */
			TextView valueText = (TextView) v.findViewById(getViewId("agent_value_" + i));

			if (valueText != null) {
				valueText.setText(extra.getValue());
				valueText.setVisibility(View.VISIBLE);

				/*
				 * special case for links: underline and use the link text color
				 */
				if (extra.isLink()) {
					SpannableString content = new SpannableString(extra.getValue());
					// The underline spans the whole value, from index 0 to its length.
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					valueText.setText(content);

					valueText.setTextColor(ContextCompat.getColor(valueText.getContext(), ColorResources.default_link_text_color));
				}
			}

			/*
			 * show icon only for email and phone actions
			 */
			if (extra.getActionType() == RosterAgentExtra.Action.PHONE || extra.getActionType() == RosterAgentExtra.Action.EMAIL) {
				ImageView icon = (ImageView) v.findViewById(getViewId("agent_icon_" + i));

				if (icon != null) {
					icon.setVisibility(View.VISIBLE);

					// Only EMAIL and PHONE extras reach this switch, so the default branch is not
					// taken.
					switch (extra.getActionType()) {
						case EMAIL:
							icon.setImageResource(DrawableRes.ic_agent_email);
							break;
						case PHONE:
							icon.setImageResource(DrawableRes.ic_agent_phone);
							break;
						default:
							break;
					}
				}
			}

			/*
			 * divider
			 */
			View divider = v.findViewById(getViewId("agent_divider_" + i));

			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}

	/**
	 * handles the extra's action: email, call or text, or opening the link in WebActivity
	 * 
	 * @param extra
	 */
	void handleExtraAction(RosterAgentExtra extra) {

		switch (extra.getActionType()) {

			case EMAIL:
				EmailValidator.sendEmail(getActivity(), extra.getActionValue());

				HsAnalytics.trackWithLabels("agent roster", "email agent",
						AgentBranding.describeAgent(agent), "EmailAgentViaDirectory");

				break;
			case PHONE:

				// One map holding the agent id and name is shared by both callbacks, so call and
				// text tracking carry the same attributes.
				final Map params = new HashMap<>();

				params.put("Agent Id", agent.getAgentId());
				params.put("Agent Name", agent.getName());

				// Tracking happens only after the user picks call or text in the dialog.
				PhoneUtils.showCallOrTextDialog(getActivity(), extra.getActionValue(), new PhoneUtils.CallOrTextListener() {

					@Override
					public void onSmsChosen(String phoneNumber) {

						HsAnalytics.trackWithParams("agent roster",
								"text agent", AgentBranding.describeAgent(agent), "TextAgentViaDirectory", params);

					}

					@Override
					public void onCallChosen(String phoneNumber) {

						HsAnalytics.trackWithParams("agent roster", "call agent",
								AgentBranding.describeAgent(agent), "CallAgentViaDirectory", params);

					}
				});
				break;
			case HTTP:
			case HTTPS:
				Intent webIntent = new Intent(getActivity(), WebActivity.class);
				// The link is passed under the "com.aldevex.URL" extra key.
				webIntent.putExtra("com.aldevex.URL", extra.getActionValue());
				startActivity(webIntent);
				break;
			// Any other action type does nothing.
			default:
				break;
		}

	}

	@Override
	public int getDefaultThemeId() {
		return -9999;
	}

}
