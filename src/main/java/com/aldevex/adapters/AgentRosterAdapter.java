/*
 * Shows a list of roster agents in a RecyclerView, one inflated agent-details row per agent, and
 * turns taps on those rows into app actions. onBindViewHolder fills each row from its RosterAgent.
 * It hides optional text views that have no data, shows a last-name initial header only where the
 * initial changes from the previous row, and fills up to ten key/value extra slots. Taps go back
 * through this adapter's own methods: a row tap posts the agent on PushEventBus, the listings
 * button posts a search event, and the set-as-agent button saves branding. A tapped extra opens a
 * web page, a phone dialog or an email composer, and each of these actions except the listings
 * button is reported to HsAnalytics.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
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
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.PlaceholderDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentRosterAdapter extends RecyclerView.Adapter<AgentViewHolder> {

    /**
     * Rows in display order. The list is held by reference, so the list passed to setAgents is the
     * one read here and later emptied by clearAgents.
     */
    protected List<RosterAgent> agents;
    protected LayoutInflater inflater;

    public AgentRosterAdapter(Context context) {
        initialize(context);
    }

    /**
     * Starts with an empty list, so getItemCount is 0 until setAgents is called.
     */
    private void initialize(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        agents = new ArrayList<>();
    }

    public List<RosterAgent> getAgents() {
        return agents;
    }

    /**
     * Posts the agent object itself on the event bus and logs the choice with the agent's
     * description as the label.
     */
    void selectAgent(RosterAgent agent) {
        PushEventBus.post(agent);
        HsAnalytics.trackCategoryActionLabel("agent roster", "select agent", AgentBranding.describeAgent(agent));
    }

    @Override
    public int getItemCount() {
        return agents.size();
    }

    /**
     * Wraps the preset search criteria for this agent's listings in an AnnotationEvent and posts
     * it; nothing is tracked here.
     */
    void showListingsForAgent(RosterAgent agent) {
        PushEventBus.post(new AnnotationEvent(SearchCriteriaPresets.agentListings(agent)));
    }

    @Override
    public AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(LayoutRes.list_agent_details_item, parent, false);
        return new AgentViewHolder(v);
    }

    /**
     * A null list keeps the current rows, but the full refresh still runs. The given list is
     * stored as is, not copied.
     */
    public void setAgents(List<RosterAgent> agents) {
        if (agents != null) {
            this.agents = agents;
        }

        notifyDataSetChanged();
    }

    /**
     * Empties the held list in place, which is also the caller's list when it came from setAgents.
     */
    public void clearAgents() {
        agents.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final AgentViewHolder holder, int pos) {
        // A null entry binds nothing, so that row keeps whatever a previous bind set on its views.
        final RosterAgent agent = agents.get(pos);

        if (agent != null) {
            holder.nameView.setText(agent.getName());

            // One placeholder with the agent's initials is used both while the photo downloads and
            // if the download fails.
            final PlaceholderDrawable placeholder = new PlaceholderDrawable(agent.getInitials());

            holder.photoView.setLoadingDrawable(placeholder);
            holder.photoView.setErrorDrawable(placeholder);
            holder.photoView.downloadImage(agent.getPhotoUrl());

            // Each optional text view may be absent from the layout. When present, it is shown
            // only with a non-empty value and set GONE otherwise, so a reused row does not show
            // another agent's text.
            if (holder.licenseView != null) {
                if (TextUtils.isEmpty(agent.getLicenseNumber())) {
                    holder.licenseView.setVisibility(View.GONE);
                } else {
                    holder.licenseView.setText(agent.getLicenseNumber());
                    holder.licenseView.setVisibility(View.VISIBLE);
                }
            }

            if (holder.locationView != null) {
                if (TextUtils.isEmpty(agent.getLocation())) {
                    holder.locationView.setVisibility(View.GONE);
                } else {
                    holder.locationView.setText(agent.getLocation());
                    holder.locationView.setVisibility(View.VISIBLE);
                }
            }

            if (holder.officeView != null) {
                if (TextUtils.isEmpty(agent.getOfficeName())) {
                    holder.officeView.setVisibility(View.GONE);
                } else {
                    holder.officeView.setText(agent.getOfficeName());
                    holder.officeView.setVisibility(View.VISIBLE);
                }
            }

            // The listener is replaced on every bind, so a tap acts on the agent bound now, not on
            // the row's earlier agent.
            if (holder.viewListingsButton != null) {
                holder.viewListingsButton.setVisibility(agent.isMyListingsEnabled() ? View.VISIBLE : View.GONE);
                holder.viewListingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showListingsForAgent(agent);
                    }
                });
            }

            if (holder.setAsAgentButton != null) {
                // The button is hidden when the user has the agent role, when this agent is
                // already the current branded agent, or when the agent does not allow branding.
                final boolean showSetAsAgentButton = !AgentBranding.isAgentRole() && !AgentBranding.isCurrentAgent(agent) && agent.isBrandingAllowed();
                holder.setAsAgentButton.setVisibility(showSetAsAgentButton ? View.VISIBLE : View.GONE);

                holder.setAsAgentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAsBrandedAgent(agent);
                        // Rebinding this row runs the visibility check above again against the
                        // newly saved branding. getAdapterPosition gives the row's current index,
                        // not the one captured at bind time.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            }

            if (holder.sectionHeader != null) {
                // Rows are grouped by the first letter of the last name, compared
                // case-insensitively. The first row, or a row whose previous agent is null or has
                // no last name, always shows its header. Example: Allen then adams share 'a', so
                // the second row hides its header, while Baker after adams shows B.
                if (!TextUtils.isEmpty(agent.getLastName())) {
                    boolean showHeader = true;
                    if (pos > 0) {
                        // check if this agent is from a different "section" than the previous agent
                        RosterAgent prevAgent = agents.get(pos - 1);
                        if (prevAgent != null && !TextUtils.isEmpty(prevAgent.getLastName())) {
                            if (agent.getLastName().substring(0, 1).equalsIgnoreCase(prevAgent.getLastName().substring(0, 1))) {
                                showHeader = false;
                            }
                        }
                    }

                    if (showHeader) {
                        holder.sectionHeader.setText(agent.getLastName().substring(0, 1));
                        holder.sectionHeader.setVisibility(View.VISIBLE);
                    } else {
                        holder.sectionHeader.setVisibility(View.GONE);
                    }
                } else {
                    holder.sectionHeader.setVisibility(View.GONE);
                }
            }

            // The row listener is attached only when the layout has a section header, which is
            // also the view handed to hideKeyboard.
            if (holder.sectionHeader != null) {
                // set click listener for row
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(holder.sectionHeader);
                        selectAgent(agent);
                    }
                });
            }

            // Exactly ten slots are filled, matching the holder's ten key/value pairs. Extras past
            // the tenth are not shown, and slots past the last extra are blanked.
            for (int i = 0; i < 10; i++) {
                RosterAgentExtra extra = null;
                if (i < agent.getExtras().size()) {
                    extra = (RosterAgentExtra) agent.getExtras().get(i);
                }

                TextView keyView = holder.getKeyView(i);
                if (keyView != null) {
                    if (extra != null) {
                        // Labels get a trailing colon, so a label of Phone shows as Phone:.
                        keyView.setText(String.format("%s:", extra.getLabel()));
                    } else {
                        keyView.setText("");
                    }
                }

                TextView valueView = holder.getValueView(i);
                if (valueView != null) {
                    if (extra != null) {
                        valueView.setText(extra.getValue());
                        // The tag carries the extra to onExtraClicked, which reads the action type
                        // and value from it.
                        valueView.setTag(extra);

                        // Phone extras get a click listener only when the device has phone
                        // service; every other action type gets one regardless.
                        if ((extra.getActionType() != RosterAgentExtra.Action.PHONE) || PhoneUtils.hasPhoneService()) {
                            valueView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onExtraClicked(agent, (TextView) v);
                                }
                            });
                        }

                        // Link extras are underlined over their whole text and drawn in the link
                        // color. The else branch sets the normal color back, so a reused view does
                        // not keep link styling.
                        if (extra.isLink()) {
                            final SpannableString ss = new SpannableString(extra.getValue());
                            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                            valueView.setText(ss);

                            valueView.setTextColor(ContextCompat.getColor(valueView.getContext(), ColorResources.default_link_text_color));
                        } else {
                            valueView.setTextColor(ContextCompat.getColor(valueView.getContext(), ColorResources.default_text_color));
                        }
                    } else {
                        valueView.setText("");
                    }
                }
            }

            // set visibility of key/value rows based on whether they contain any data
            for (int i = 0; i < 10; i++) {
                // Each key view's parent is taken as the row holding that pair. The row is hidden
                // only when none of its TextView children has text, so the slots blanked above
                // disappear.
                final View keyView = holder.getKeyView(i);
                if (keyView != null) {
                    ViewGroup row = (ViewGroup) keyView.getParent();
                    boolean shouldHideRow = true;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View child = row.getChildAt(j);
                        if (child instanceof TextView) {
                            if (((TextView) child).getText().length() > 0) {
                                // once we have found a child with content, we can stop looking
                                shouldHideRow = false;
                                break;
                            }
                        }
                    }

                    if (shouldHideRow) {
                        row.setVisibility(View.GONE);
                    } else {
                        row.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a view without a tagged extra. HTTP and HTTPS open WebActivity with the
     * action value under the com.aldevex.URL key; PHONE opens the call-or-text dialog; EMAIL opens
     * a composer; any other type is ignored.
     */
    void onExtraClicked(final RosterAgent agent, TextView v) {
        if (v.getTag() == null) {
            return;
        }

        RosterAgentExtra extra = (RosterAgentExtra) v.getTag();
        switch (extra.getActionType()) {
            case HTTP:
            case HTTPS:
                final Intent i = new Intent(v.getContext(), WebActivity.class);
                i.putExtra("com.aldevex.URL", extra.getActionValue());
                v.getContext().startActivity(i);
                break;
            case PHONE:
                // The same id and name map goes with whichever choice the dialog reports, so call
                // and text events carry the same parameters.
                final Map<String, String> valsPhone = new HashMap<>();
                valsPhone.put("Agent Id", agent.getAgentId());
                valsPhone.put("Agent Name", agent.getName());

                PhoneUtils.showCallOrTextDialog(v.getContext(), extra.getActionValue(), new PhoneUtils.CallOrTextListener() {
                    @Override
                    public void onCallChosen(String contactName) {
                        // Tracking happens only in these callbacks, once the dialog reports the
                        // user's choice.
                        HsAnalytics.trackWithParams("agent roster", "call agent", AgentBranding.describeAgent(agent), "CallAgentViaDirectory", valsPhone);
                    }

                    @Override
                    public void onSmsChosen(String contactName) {
                        HsAnalytics.trackWithParams("agent roster", "text agent", AgentBranding.describeAgent(agent), "TextAgentViaDirectory", valsPhone);
                    }
                });

                break;
            case EMAIL:
                EmailValidator.composeEmail(v.getContext(), extra.getActionValue());

                HsAnalytics.trackWithLabels("agent roster", "email agent", AgentBranding.describeAgent(agent), "EmailAgentViaDirectory");
                break;
            default:
                break;
        }
    }

    /**
     * Ignores null. Loads the agent by id and saves it as the branding, both with true as the
     * second argument, then logs the change.
     */
    void setAsBrandedAgent(RosterAgent selectedAgent) {
        if (selectedAgent != null) {
            AgentTask.loadAgent(selectedAgent.getAgentId(), true);
            AgentBranding.saveBranding(selectedAgent, true);
            HsAnalytics.trackWithLabels("agent branding", "set branded agent from directory", AgentBranding.describeAgent(selectedAgent), "AgentBrandingViaDirectory");
        }
    }
}
