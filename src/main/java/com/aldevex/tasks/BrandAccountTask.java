/*
 * Sends a request that links the stored account to an agent for branding. brandAccount checks the
 * current thread. On the main thread it runs an AsyncTask so the network call happens in the
 * background. On any other thread it sends the request synchronously. Both routes end in
 * sendBrandRequest.
 */
package com.aldevex.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BrandAccountTask extends AsyncTask<String, Void, Void> {

    /**
     * Computed once when the class loads.
     */
    protected static final String baseUrl =
            BaseApplication.getBaseMraUrl();

    protected BrandAccountTask() {
    }

    public static void brandAccount(String agentId) {
        boolean onMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (onMainThread) {
            BrandAccountTask task = new BrandAccountTask();
            task.execute(agentId);
        } else {
            sendBrandRequest(agentId);
        }
    }

    private static void sendBrandRequest(String agentId) {
        SharedPreferences prefs = BaseApplication.getPreferences();
        String email = prefs.getString("email", "");
        String password = prefs.getString("password", "");
        // The request goes out only when both stored credentials are non-empty, or when config
        // says no password is needed. In that case empty strings may be sent.
        if ((!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) ||
            BrandConfig.getInstance().getBoolean("mraPasswordNotRequired")) {
            String shortCode = BrandConfig.getInstance().getString("mraCustomerShortCode");
            String url = baseUrl + "/account/brand/" + shortCode;
            Map<String, String> params = new HashMap<>();
            params.put("email_address", email);
            params.put("password", password);
            // A null agent id is sent as an empty string.
            params.put("agent_id", agentId == null ? "" : agentId);
            try {
                BaseHttpService service = BaseHttpService.createForm();
                service.get(url, params);
            } catch (IOException | AldeVexException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    protected Void doInBackground(String... params) {
        // brand account in background
        String agentId = params[0];

        // Needs one argument; brandAccount always supplies exactly one.
        sendBrandRequest(agentId);

        return null;
    }
}
