package com.aldevex.agent

import android.text.TextUtils
import com.aldevex.BaseApplication
import com.aldevex.analytics.HsAnalytics
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.AgentHttpApi
import com.aldevex.models.Agent
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The agent the app is branded to, kept in the "APP_PREFS" preferences (agentId, agentName,
 * agentPhoto...), and the user's role ("agent" for an agent using the app).
 */
object AgentBranding {

    /** Told the agent that fetchAgent loaded, or null. */
    interface AgentCallback {
        fun onAgentReceived(agent: Agent?)
    }

    private const val KEY_AGENT_ID = "agentId"
    private const val KEY_IS_OFFICE = "agentIsOffice"
    private const val KEY_LAST_UPDATE_CHECK = "agentLastUpdateCheck"
    private val UPDATE_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1)

    private val prefs
        get() = BaseApplication.getPreferences()

    /** True when the app is branded to an agent (a stored agent id other than "0"). */
    @JvmStatic
    val isAppBranded: Boolean
        get() {
            val agentId = prefs.getString(KEY_AGENT_ID, null)
            return !TextUtils.isEmpty(agentId) && "0" != agentId
        }

    /** True when the user of the app is an agent. */
    @JvmStatic
    val isAgentRole: Boolean
        get() = "agent" == prefs.getString("role", "")

    /** True when the branding is an office rather than a single agent. */
    @JvmStatic
    val isOffice: Boolean
        get() = prefs.getBoolean(KEY_IS_OFFICE, false)

    @JvmStatic
    fun isCurrentAgent(agent: Agent?): Boolean {
        return agent != null && agent.agentId != null && agent.agentId == prefs.getString(KEY_AGENT_ID, null)
    }

    /** The agent as analytics describe it: "id - first last". */
    @JvmStatic
    fun describeAgent(agent: Agent?): String? {
        if (agent == null) {
            return null
        }
        return String.format("%s - %s %s", agent.agentId, agent.firstName, agent.lastName)
    }

    @JvmStatic
    fun describeCurrentAgent(): String? {
        val agentId = prefs.getString(KEY_AGENT_ID, null) ?: return null
        return String.format("%s - %s %s", agentId, prefs.getString("agentFirstName", ""), prefs.getString("agentLastName", ""))
    }

    /** Brands the app to the agent; track reports it to analytics. */
    @JvmStatic
    fun saveBranding(agent: Agent?, track: Boolean) {
        if (agent == null) {
            return
        }
        prefs.edit()
            .putString(KEY_AGENT_ID, agent.agentId)
            .putString("agentName", agent.displayName)
            .putString("agentFirstName", agent.firstName)
            .putString("agentLastName", agent.lastName)
            .putString("agentEmail", agent.email)
            .putString("agentPhoneNumber", agent.phoneNumber)
            .putString("agentCellPhone", agent.cellPhone)
            .putString("agentPhoto", agent.photoUrl)
            .putString("agentLogo", agent.logoUrl)
            .putString("agentMlsLogo", agent.mlsLogoUrl)
            .putString("agentOfficeName", agent.officeName)
            .putString("agentLicenseNumber", agent.licenseNumber)
            .putString("agentHostName", agent.hostName)
            .putBoolean(KEY_IS_OFFICE, agent.isOffice)
            .apply()
        markUpdateChecked()
        if (track) {
            HsAnalytics.trackCategoryActionLabel("agent branding", "set branded agent", describeAgent(agent))
        }
    }

    /** Brands the app to the agent when it is not the current one; no agent removes the branding. */
    @JvmStatic
    fun updateBranding(agent: Agent?, track: Boolean) {
        if (agent == null) {
            clearBranding(track)
        } else if (!isCurrentAgent(agent)) {
            saveBranding(agent, track)
        }
    }

    /** Removes the branding; track reports it to analytics. */
    @JvmStatic
    fun clearBranding(track: Boolean) {
        if (track) {
            HsAnalytics.trackCategoryActionLabel("agent branding", "remove branded agent", describeCurrentAgent())
        }
        prefs.edit()
            .remove(KEY_AGENT_ID)
            .remove("agentName")
            .remove("agentFirstName")
            .remove("agentLastName")
            .remove("agentEmail")
            .remove("agentPhoneNumber")
            .remove("agentCellPhone")
            .remove("agentPhoto")
            .remove("agentLogo")
            .remove("agentMlsLogo")
            .remove("agentOfficeName")
            .remove("agentLicenseNumber")
            .remove("agentHostName")
            .remove("agentMessageId")
            .remove(KEY_IS_OFFICE)
            .apply()
    }

    /**
     * The role that goes with a search context, for users who are not agents: the shared feed
     * (search0) is listHubMember, any other context idxMember.
     */
    @JvmStatic
    fun applyRole(searchContext: String?) {
        if (!isAgentRole) {
            val role = if ("search0" == searchContext) "listHubMember" else "idxMember"
            prefs.edit().putString("role", role).apply()
        }
    }

    /** The stored agent is refreshed from the server at most once a day. */
    @JvmStatic
    fun isUpdateCheckDue(): Boolean {
        return System.currentTimeMillis() - prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L) > UPDATE_CHECK_INTERVAL
    }

    @JvmStatic
    fun markUpdateChecked() {
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply()
    }

    /** Loads the agent from the server; brand also brands the app to it. */
    @JvmStatic
    @Throws(IOException::class, AldeVexException::class)
    fun fetchAgent(agentId: String, brand: Boolean): Agent? {
        val agent = AgentHttpApi().getAgent(agentId)
        if (brand) {
            saveBranding(agent, false)
        }
        return agent
    }

    @JvmStatic
    @Throws(IOException::class, AldeVexException::class)
    fun fetchAgent(agentId: String, brand: Boolean, callback: AgentCallback?) {
        val agent = fetchAgent(agentId, brand)
        callback?.onAgentReceived(agent)
    }
}
