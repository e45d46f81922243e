/*
 * Reads the install referrer once the connection is set up and, when the referrer names an agent,
 * brands the app for that agent and records an analytics event. BaseApplication starts this only
 * while no launch has been counted. The referrer is parsed as &-separated key=value pairs. The sui
 * value, if present, is saved as branded_app_link whether or not an agent is found. Errors
 * anywhere in this handling are logged at debug level and otherwise ignored.
 */
package com.aldevex

import android.text.TextUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.aldevex.agent.AgentBranding
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.models.Agent
import timber.log.Timber
import java.util.LinkedHashMap

internal class InstallReferrerListener(private val referrerClient: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    val response = referrerClient.installReferrer
                    val referrerString = response.installReferrer
                    if (referrerString != null) {
                        Timber.i("AgentBranding ReferrerString: " + referrerString)
                        // For example, "a=1&b&c=2=3" keeps only a=1, because "b" has one part and
                        // "c=2=3" has three. A pair such as "k=" also drops out, because its
                        // trailing empty part is removed.
                        val qs = referrerString.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        val dict = HashMap<String, String>()
                        for (pair in qs) {
                            val keyValue = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (keyValue.size == 2) {
                                dict[keyValue[0]] = keyValue[1]
                            }
                        }
                        val editor = BaseApplication.getPreferences().edit()
                        val sui = dict["sui"]
                        if (sui != null) {
                            Timber.i("AgentBranding sui: " + sui)
                            editor.putString("branded_app_link", sui)
                        }
                        val value = dict["agent[agent_id]"]

                        // An absent agent id, or "0", means no branding; the editor is still
                        // applied on that path so the sui value is saved.
                        if (value != null && "0" != value) {
                            val agent = Agent(dict)
                            if(!TextUtils.isEmpty(value)){
                                editor.putString("agentMessageId", "1")
                            }
                            editor.apply()
                            AgentBranding.updateBranding(agent, false)
                            val props = LinkedHashMap<String, String>()
                            // The event properties hold the agent id, then the first and last name
                            // joined by one space.
                            props["Agent Id"] = value
                            props["Agent Name"] = String.format("%s %s", agent.firstName, agent.lastName)
                            HsAnalytics.trackWithAnnotation(
                                AnalyticEvent.AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK
                                , AgentBranding.describeAgent(agent)
                                , "AgentBrandingViaDownload"
                                , props
                            )
                            referrerClient.endConnection()
                        } else {
                            Timber.d("AgentBranding: Referral string found, but there was no agent number")
                            editor.apply()
                        }
                    }
                }
                // When the referrer service is unsupported or unavailable, only an error is
                // logged; no branding happens and nothing here retries.
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> Timber.e("AgentBranding InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> Timber.e("AgentBranding InstallReferrerResponse.SERVICE_UNAVAILABLE")
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

    }

    override fun onInstallReferrerServiceDisconnected() {

    }

}
