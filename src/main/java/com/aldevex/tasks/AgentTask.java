/*
 * Fetches an agent by id off the main thread and sends the result down one of two paths chosen by
 * the constructor. The listener constructor leaves showBranding false, and the boolean constructor
 * leaves listener null. The listener path reports onLoaded or onFailure, while the branding path
 * saves the agent's branding and posts an AgentEvent. loadAgent starts the branding path, and
 * fetchAgent can also be called directly from a background thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.agent.AgentBranding;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentHttpApi;
import com.aldevex.models.Agent;

import java.io.IOException;
import timber.log.Timber;

public class AgentTask extends AsyncTask<String, Void, Agent> {

    private boolean showBranding;
    private AgentListener listener;

    public AgentTask(boolean displayBranding) {
        showBranding = displayBranding;
    }

    @Override
    protected Agent doInBackground(String... params) {
        Agent agent;
        // Calling execute() without an id logs an error and yields null, which a listener receives
        // as onFailure.
        if (params.length != 0) {
            agent = fetchAgent(params[0]);
        } else {
            Timber.e("No agent id specified! Make sure to pass an agent id when calling 'execute(...)'");
            agent = null;
        }
        return agent;
    }

    public AgentTask(AgentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(Agent result) {
        // The listener takes priority. Without a listener and without showBranding, a loaded agent
        // is discarded.
        if (listener != null) {
            if (result != null) {
                AgentBranding.markUpdateChecked();
                listener.onLoaded(result);
            } else {
                listener.onFailure();
            }
        } else if (showBranding) {
            if (result != null) {
                AgentBranding.saveBranding(result, false);
                PushEventBus.post(new AgentEvent(result, AgentEvent.Type.BRANDED, false));
            }
        }
    }

    public static void loadAgent(String agentId, boolean displayBranding) {
        // A null or empty id starts no task, so nothing is saved or posted.
        if (!TextUtils.isEmpty(agentId)) {
            AgentTask task = new AgentTask(displayBranding);
            task.execute(agentId);
        }
    }

    public static Agent fetchAgent(String agentId) {
        Agent agent;

        if (TextUtils.isEmpty(agentId)) {
            agent = null;
        } else {
            try {
                AgentHttpApi api = new AgentHttpApi();
                agent = api.getAgent(agentId);
            } catch(IOException | AldeVexException ex) {
                Timber.e(ex, "Loading agent details failed!");
                agent = null;
            }
        }

        return agent;
    }

    public interface AgentListener {
        void onLoaded(Agent agent);
        void onFailure();
    }
}
