/*
 * Runs app startup work on a background thread and posts status, errors and server messages to
 * PushEventBus. Unless the intent says the user has already seen a server message, onHandleIntent
 * first runs performStartupChecks and opens the property database; a true result or any failure
 * ends the run early. It then posts status 0 and queues the property update job. Next it refreshes
 * agent branding, the interest rate, analytics and crash-reporting data, requests push
 * registration when chat is enabled, and posts status 2. On Android O and later the service runs
 * in the foreground with a notification.
 */
package com.aldevex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.aldevex.account.AccountState;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.apis.mra.model.BrandedAgentCheck;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AlertInfo;
import com.aldevex.events.MessageQueue;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.StatusEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginWebService;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;
import com.aldevex.tasks.AgentTask;
import com.aldevex.util.BrokerLogoProvider;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.MortgageCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupService extends IntentService {

    /**
     * startForeground and the cancel in onDestroy both use this id, so both act on the same
     * notification.
     */
    private int notificationId = 42;

    public StartupService() {
        super("StartupService");
    }

    public static void start(Context context, boolean userHasSeenServerMessage) {
        Intent intent = new Intent(context, StartupService.class);
        intent.putExtra("userHasSeenServerMessage", userHasSeenServerMessage);
        context.startService(intent);
    }

    /**
     * Returns true only when the response holds a non-empty messages array; the messages are then
     * posted as one MessageQueue. An empty array returns false, so startup continues. Empty
     * content and any HTTP, JSON or app exception all end as an IOException with a fixed user
     * message.
     */
    private boolean fetchServerMessages(String url) throws IOException {
        try {
            BaseHttpService httpService = BaseHttpService.createForm();
            InputStream connection = httpService.get(url);
            String content = MraApiRouter.readStream(connection);
            if (TextUtils.isEmpty(content)) {
                throw new IOException("");
            }
            JSONObject root = new JSONObject(content);
            // getJSONArray throws JSONException when "messages" is missing or is not an array, and
            // that case also ends in the IOException below.
            JSONArray serverMessages = root.getJSONArray("messages");
            if (serverMessages.length() > 0) {
                MessageQueue messages = new MessageQueue();
                for (int i = 0; i < serverMessages.length(); i++) {
                    JSONObject msg = serverMessages.optJSONObject(i);
                    // optJSONObject returns null for an entry that is not an object, so such
                    // entries are skipped without failing the whole list.
                    if (msg == null) {
                        continue;
                    }
                    // isNull is true for a missing key or for JSON null, so either case is
                    // enqueued as Java null rather than as a string.
                    String title = msg.isNull("title") ? null : msg.optString("title");
                    String message = msg.isNull("message") ? null : msg.optString("message");
                    String okurl = msg.isNull("okurl") ? null : msg.optString("okurl");
                    String okbtn = msg.isNull("okbutton") ? null : msg.optString("okbutton");
                    String cancelbtn = msg.isNull("cancelbutton") ? null : msg.optString("cancelbutton");
                    messages.enqueue(title, message, okurl, okbtn, cancelbtn);
                }
                // If every entry was skipped, an empty queue is still posted and the method
                // returns true.
                reportMessages(messages);
                return true;
            }
        } catch (AldeVexException | IOException | JSONException e) {
            e.printStackTrace();
            throw new IOException("There was an issue trying to retrieve information required to use the app. Please try again.");
        }
        return false;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26. Creating a channel whose id already exists
        // updates that channel, so this can run on every service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(StringResources.notification_channel_name_general);
            String channelDescription = getString(StringResources.notification_channel_description_general);
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("notification_channel_general", channelName, channelImportance);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification must use the channel id created just before this point, or it has no
        // channel on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_channel_general");
            builder.setContentTitle(getString(StringResources.notification_startup_title));
            builder.setContentText(getString(StringResources.notification_startup_text));
            builder.setSmallIcon(DrawableRes.logo_notification);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            startForeground(notificationId, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BrandConfig config = BrandConfig.getInstance();
        SharedPreferences settings = BaseApplication.getPreferences();
        boolean userHasSeenServerMessage = false;
        // IntentService can pass a null intent; that case is treated as the user not having seen
        // the message, so the full checks run.
        if (intent != null) {
            userHasSeenServerMessage = intent.getBooleanExtra("userHasSeenServerMessage", false);
        }
        // When the message has been seen, the checks and the database opening are skipped, and
        // startup resumes at status 0.
        if (!userHasSeenServerMessage) {
            try {
                // A true result stops startup here: either the agent lookup took over and posted
                // status 1, or server messages were posted for the user.
                if (performStartupChecks(config, settings)) {
                    return;
                }
                ensurePropertyData();
            } catch (AldeVexException | IOException | Resources.NotFoundException e) {
                e.printStackTrace();
                reportError(6, "Error", e.getMessage());
                return;
            }
        }
        reportStatus(0);
        PropertyDatabaseUpdateService.startUpdate(this);
        // get current agent branding (if applicable)
        String brandingAgentId = settings.getString("agentId", null);
        if (brandingAgentId != null) {
            updateAgent(brandingAgentId);
        }
        // fetch the current interest rate for mortgage calculations
        MortgageCalculator.fetchCurrentInterestRate();
        // update analytics mls data
        HsAnalytics.updateMls();

        // update crash reporting
        String username = settings.getString("username", null);
        // The crash reports get a username key only when reporting is enabled and a username is
        // saved.
        if (BaseApplication.getCRASH_REPORTING_ENABLED() &&
                (username != null)) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", username);
        }

        // Initialize push notifications
        if (config.getBoolean("mraEnableChat")) {
            Boolean chatChatTokenResponse = (Boolean) ChatApiClient.createForm().getLoginState().getValue();
            if (chatChatTokenResponse) {
                FcmRegisterDeviceTask.registerDevice(new FcmRegisterDeviceTask.RegisterDeviceCallback() {
                    @Override
                    public void onResult(FcmRegisterDeviceTask.Result result, String instanceId) {
                        Logger.log("Push registration result: " + result.toString());
                        Logger.log("Push token set? " + PushPreferences.isTokenSentToServer());
                        Logger.log("Push token instance id: " + instanceId);
                        Logger.log("Push registration id: " + PushPreferences.getValidGcmRegistrationId());
                    }
                });
            } else {
                Logger.warn("Skipping register device for push notifications since there is not a valid chat login.");
            }
        }
        reportStatus(2);
    }

    /**
     * Returns true when startup should stop. If chat onboarding is required and the user has no
     * chat login, the agent lookup runs and the method returns true at once. A logged-in user
     * instead gets a new random appSession id and a login retry. If that retry fails, the agent
     * lookup runs, but the checks carry on. Without onboarding, the regular login runs unless the
     * brand allows agent access only.
     */
    protected boolean performStartupChecks(BrandConfig config, SharedPreferences settings) throws AldeVexException, IOException {
        // attempt to lookup the agent as needed
        if (config.getBoolean("mraEnableChat") && config.getBoolean("mraChatOnBoardingRequired")) {
            if (!hasChatCredentials()) {
                lookupAgent(settings);
                return true;
            } else {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("appSession", UUID.randomUUID().toString());
                editor.apply();

                if (hasChatCredentials()) {
                    try {
                        String username = settings.getString("username", "");
                        String password = settings.getString("password", "");
                        AccountState.getInstance().login(username, password);
                    } catch (AldeVexException e) {
                        e.printStackTrace();
                        // A failed chat login falls back to the agent lookup. Unlike the first
                        // branch, it does not return, so the checks continue.
                        lookupAgent(settings);
                    }
                }
            }
        } else if (!config.getBoolean("mraAgentAccessOnly")) {
            // handle regular login
            loginSavedUser(settings);
        }
        // check for dynamic search URL context
        if (config.getBoolean("mraDynamicSearchContext")) {
            String searchContext = settings.getString("searchContext", null);
            // The cast requires the app's Application class to be a BaseApplication.
            BaseApplication baseApp = (BaseApplication)this.getApplicationContext();
            baseApp.processPropertySearchConfiguration(searchContext, false);
        }

        // load local broker logo data
        BrokerLogoProvider.getInstance().refreshMlsInfo();

        // load the MLS switching options
        if (config.getBoolean("mraMlsSwitchingEnabled")) {
            MlsSwitchHelper.initializeSwitcher();
        }
        // A null or empty URL skips the message check. A fetch that posts messages returns true,
        // which stops startup.
        String messageCheck = config.getString("mraCheckForMessagesUrl");
        if (!TextUtils.isEmpty(messageCheck)) {
            if (fetchServerMessages(messageCheck)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasChatCredentials() {
        return AccountState.isLoggedIn();
    }

    /**
     * Logs in only when a username is saved, and still sends an empty password if none is stored.
     * A "success" status saves the session. Any other result, including a null Login or a null
     * status, logs the user out.
     */
    public static void loginSavedUser(SharedPreferences settings) throws AldeVexException, IOException {
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        if (!TextUtils.isEmpty(username)) {
            LoginWebService service = new LoginWebService();
            Login login = service.login(username, password);
            if (login != null && (login.getStatus() != null) && "success".equals(login.getStatus())) {
                SessionManager.saveSession(username, password, login, false);
            } else {
                SessionManager.logout();
            }
        }
    }

    /**
     * Codes posted by this class: 0 once the checks pass, 1 after the agent lookup, and 2 when
     * startup finishes.
     */
    protected void reportStatus(int code) {
        StatusEvent status = new StatusEvent(code);
        PushEventBus.post(status);
    }

    protected void reportError(int code, String title, String message) {
        PushEventBus.post(new AlertInfo(code, title, message));
    }

    protected void reportMessages(MessageQueue queue) {
        PushEventBus.post(queue);
    }

    /**
     * Opening the listing database is the whole check. Its own error text is replaced by a fixed
     * message, which onHandleIntent shows under alert code 6.
     */
    protected void ensurePropertyData() throws IOException {
        try {
            BaseApplication.getListingDatabase().openDatabase();
        } catch (IOException e) {
            throw new IOException("There was a problem while trying to access the property data. Please try again later.");
        }
    }

    /**
     * Runs the branded-agent check only while no agentMessageId is stored. The check sends the
     * device's line number and the OS release. A successful result stores agentId, which
     * updateAgent reads on later starts, and agentMessageId, which skips this lookup once it is
     * set. Status 1 is posted in every case.
     */
    private void lookupAgent(SharedPreferences settings) {
        String message = settings.getString("agentMessageId", null);
        if (message == null) {
            String androidOSVersion = Build.VERSION.RELEASE;
            String mobileNumber = "";
            try {
                TelephonyManager tMgr =(TelephonyManager)BaseApplication.getAppSystemService(Context.TELEPHONY_SERVICE);
                // A SecurityException leaves the number as an empty string, and the check still
                // runs.
                mobileNumber = tMgr.getLine1Number();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            BrandedAgentCheck agentCheck = MlsApiService.getInstance().checkBrandedAgent(mobileNumber, androidOSVersion);
            if (agentCheck != null) {
                if (agentCheck.isSuccess()) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("agentId", agentCheck.getAgentId());
                    editor.putString("agentMessageId", agentCheck.getAgentMessageId());
                    editor.apply();
                }
            }
        }
        reportStatus(1);
    }

    /**
     * An id of "0" is ignored. shouldTrack is false when AgentBranding.isCurrentAgent reports that
     * this agent is already the current one. A null fetch leaves the existing branding untouched.
     */
    protected void updateAgent(String id) {
        if ("0".equals(id)) {
            return;
        }
        Agent agent = AgentTask.fetchAgent(id);
        if (agent != null) {
            boolean shouldTrack = !AgentBranding.isCurrentAgent(agent);
            AgentBranding.saveBranding(agent, shouldTrack);
        }
    }
}
