/*
 * Loads an agent by id in the background, asks MlsApiService for a search context for that agent,
 * and hands both to a listener. doInBackground stores the agent in a field so that onPostExecute
 * can pass it along with the returned string on the main thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.agent.AgentBranding;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Agent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Asynchronously retrieves information for an agent, given an agent id.
 */
public class AgentInfoTask extends AsyncTask<String, Void, String> {

    public interface AgentInfoListener {
        void onInfoLoaded(Agent agent, String searchContext);
        void onError();
    }

    /**
     * Held weakly so the task does not keep the listener alive; once it is collected, the result
     * is dropped without any callback.
     */
    private WeakReference<AgentInfoListener> listenerRef;
    private Agent agent;

    public AgentInfoTask(AgentInfoListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(String... params) {
        String agentId = params[0];
        try {
            agent = AgentBranding.fetchAgent(agentId, false);
            MlsApiService service = MlsApiService.getInstance();
            return service.fetchSearchContext(agent);
        } catch(AldeVexException | IOException | JSONException ex) {}
        return null;
    }

    @Override
    protected void onPostExecute(String searchContext) {
        if (listenerRef != null && listenerRef.get() != null) {
            // A null or empty search context counts as failure even when the agent itself loaded.
            if (!TextUtils.isEmpty(searchContext)) {
                listenerRef.get().onInfoLoaded(agent, searchContext);
            } else {
                listenerRef.get().onError();
            }
        }
    }
}
