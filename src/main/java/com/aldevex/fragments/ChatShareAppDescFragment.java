/*
 * Shows a dialog with two ways to share the app, with title, text and icon chosen by whether the
 * user has the agent role. One button opens ChatContainerActivity flagged for sharing; the other
 * builds a ShareAppTask that loads ShareInfo and passes it to ShareUtil. The agent id and name are
 * read from preferences in onCreate for the task and the share call. The task field is used to
 * drop repeat clicks and is cancelled in onStop.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.models.ShareInfo;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareUtil;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

public class ChatShareAppDescFragment extends BaseDialogFragment {
    public static final String TAG = ChatShareAppDescFragment.class.getSimpleName();

    /**
     * agentId is null when the preference is missing; agentName defaults to an empty string.
     */
    protected String agentId;
    protected String agentName;
    protected ShareAppTask shareRequest;

    public static ChatShareAppDescFragment newInstance() {
        ChatShareAppDescFragment fragment = new ChatShareAppDescFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.user_account_fragment_container;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean showsActionBar() {
        return false;
    }

    public void dismissDialog() {
        // Removal by tag happens only in the alert-dialog form; otherwise this call does nothing.
        if (isAlertDialog()) {
            FragmentNavigator.removeFragmentByTag(getFragmentManager(), TAG);
        }
    }

    @Override
    public int getAlertThemeId() {
        return -9999;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.fragment_chat_share_app_desc, container, false);
        if (v != null) {
            boolean isAgent = AgentBranding.isAgentRole();
            TextView title = (TextView) v.findViewById(android.R.id.title);
            TextView message = (TextView) v.findViewById(android.R.id.message);
            if (isAgent) {
                title.setText(StringResources.share_app_desc_title_agent);
                message.setText(StringResources.share_app_selector_desc_agent);
            } else {
                title.setText(StringResources.share_app_desc_title_consumer);
                message.setText(StringResources.share_app_selector_desc_consumer);
            }

            WebImage icon = (WebImage) v.findViewById(android.R.id.icon);
            if (icon != null) {
                String agentPhoto = BaseApplication.getPreferences().getString("agentPhoto", "");
                // The icon is shown only for agents with a stored, non-empty photo value; in every
                // other case it is hidden.
                if (!TextUtils.isEmpty(agentPhoto) && isAgent) {
                    icon.downloadImage(agentPhoto);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            Button btnSPHome = (Button) v.findViewById(ViewIds.btn_share_homespotter);
            btnSPHome.setTypeface(btnSPHome.getTypeface(), Typeface.BOLD);
            btnSPHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), ChatContainerActivity.class);
                        intent.putExtra("isShareThisApp", true);
                        // Started from the host activity, so request code 101 is delivered to that
                        // activity's result handler; the dialog is dismissed even when no activity
                        // is attached.
                        getActivity().startActivityForResult(intent, 101);
                    }

                    dismissDialog();
                }
            });

            final ProgressButton btnPostOnline = (ProgressButton) v.findViewById(ViewIds.btn_post_online);
            btnPostOnline.setTypefaceForChildren(null, Typeface.BOLD);
            btnPostOnline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore clicks while a share request is still running
                    if (TaskUtils.cancelIfRunning(shareRequest, false)) {
                        return;
                    }

                    // When the share info loads, the share is launched, the loading state is
                    // cleared and the dialog is dismissed.
                    shareRequest = new ShareAppTask(agentId, new ShareAppTask.ShareAppListener() {
                        @Override
                        public void onLoaded(ShareInfo shareInfo) {
                            ShareUtil.shareApp(getContext(), shareInfo, agentId, agentName);
                            btnPostOnline.setIsLoading(false);
                            dismissDialog();
                        }
                    });

                    // The button switches to its loading state with the loading text only when
                    // shareAppWithTask returns false; onLoaded clears the loading state but does
                    // not restore the text.
                    if (!ShareUtil.shareAppWithTask(getContext(), shareRequest, agentId, agentName)) {
                        btnPostOnline.setIsLoading(true);
                        btnPostOnline.setText(getResourceString(StringResources.loading));
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = BaseApplication.getPreferences();

        // Read once per creation, so changes to these preferences afterwards are not seen by this
        // dialog.
        agentId = preferences.getString("agentId", null);
        agentName = preferences.getString("agentName", "");
    }

    @Override
    public void onStop() {
        super.onStop();
        // A share request still running when the fragment stops is cancelled here.
        TaskUtils.cancelIfRunning(shareRequest, true);
    }
}
