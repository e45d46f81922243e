/*
 * Talks to the chat backend over HttpURLConnection and wraps each call's outcome in an
 * OperationResult that carries a value or an error instead of throwing. Requests are built as JSON
 * with Gson, sent through requestStream or the base class connection helpers, and read by
 * ResponseParser subclasses. Several calls also update shared ChatService state: the conversation
 * list, removed conversations or the signed-in participant. The service root, chat root and push
 * app id are static, so all instances share them and each construction may overwrite them. Most
 * calls retry once after an UnauthorizedException by signing in again with stored credentials,
 * while sendRequest runs the on-boarding flow with its own retry counter.
 */
package com.aldevex.chat;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.utils.ChatJsonParser;
import com.aldevex.chat.utils.ConversationListParser;
import com.aldevex.chat.utils.ConversationParser;
import com.aldevex.chat.utils.LoginResponseParser;
import com.aldevex.chat.utils.MessageResponseParser;
import com.aldevex.chat.utils.ResponseParser;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingResult;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.BaseResponse;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.NetworkUtils;
import com.aldevex.util.PhoneUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import logging.util.Logger;

/**
 * Provides the network interactions of the chat service.
 */
public class ChatApiClient extends BaseHttpService {

  /**
   * Root of the chat service. It is static and is replaced by the constructor when a root is
   * configured, so getBaseUrl reflects the last construction that found one.
   */
  private static String baseUrl = "https://chat.realty-service.example";

  /**
   * Derived once from the default root. The constructor recomputes it whenever it replaces
   * baseUrl, and every chat endpoint below is appended to it.
   */
  private static String chatUrl = baseUrl + "/chat";

  /**
   * Push application id sent by updatePushToken. Every construction sets it from the
   * "mraChatAppId" config key, or to a placeholder when the key is absent.
   */
  private static String appId;

  /**
   * Built once at class load from the brand short code, so a later change to that config value is
   * not picked up. trackEvent appends it to the analytics host.
   */
  private static final String analyticsPath = "/analytics/submit/"
      + BrandConfig.getInstance().getString("mraCustomerShortCode");

  static {
    // Sets the JVM-wide "http.maxConnections" property, which caps the keep-alive connections
    // HttpURLConnection pools, to 5 on API levels below 21. Newer levels keep the default.
    if(Build.VERSION.SDK_INT < 21) {
      System.setProperty("http.maxConnections", String.valueOf(5));
    }
  }

  /**
   * Base class hook for a connection: adds the stored session header and the brand short code
   * header to it.
   */
  @Override
  protected void configure(HttpURLConnection conn) {
    addSessionHeader(conn);
    conn.setRequestProperty("X-App-Short-Code", BrandConfig.getInstance().getString("mraCustomerShortCode"));
  }

  /**
   * Picks the chat root in this order: the app string resource when it is non-empty, then the
   * "mraChatRootUrl" config key, and otherwise the current static value stays. Both static URLs
   * are rewritten together, so chatUrl always equals baseUrl plus "/chat".
   */
  protected ChatApiClient(ContentType formType) {
    super(formType);
    final BrandConfig config = BrandConfig.getInstance();
    String chatRootUrl = BaseApplication.getApp().getString(StringResources.base_chat_url);
    if (!TextUtils.isEmpty(chatRootUrl)) {
      if (!TextUtils.isEmpty(chatRootUrl)) {
        ChatApiClient.baseUrl = chatRootUrl;
        ChatApiClient.chatUrl = ChatApiClient.baseUrl + "/chat";
      }
    } else {
      chatRootUrl = config.getString("mraChatRootUrl");
      if (!TextUtils.isEmpty(chatRootUrl)) {
        ChatApiClient.baseUrl = chatRootUrl;
        ChatApiClient.chatUrl = ChatApiClient.baseUrl + "/chat";
      }
    }
    ChatApiClient.appId = config.hasKey("mraChatAppId") ? config.getString("mraChatAppId")
        : "app:YOUR_CHAT_APP_ID";
  }

  public static ChatApiClient createForm() {
    return new ChatApiClient(ContentType.JSON);
  }

  public static String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Sends the saved "phpSessionId" preference as X-Session. When nothing is saved, the header is
   * still set, with an empty value.
   */
  private void addSessionHeader(HttpURLConnection urlConnection) {
    SharedPreferences prefs = BaseApplication.getPreferences();
    String savedEtag = prefs.getString("phpSessionId", "");
    urlConnection.setRequestProperty("X-Session", savedEtag);
  }

  public OperationResult<List<ChatConversation>> getRecentContacts() {
    return fetchRecentContacts(true);
  }

  /**
   * With retry true, an UnauthorizedException leads to one sign-in with stored credentials and one
   * more call with retry false, so at most two requests are made. If sign-in fails with a
   * ChatAuthenticationException, that error is returned. Any other sign-in outcome still triggers
   * the second attempt. All other failures are stored in the result and printed.
   */
  public OperationResult<List<ChatConversation>> fetchRecentContacts(boolean retry) {
    OperationResult<List<ChatConversation>> operation = new OperationResult<List<ChatConversation>>();
    try {
      ConversationListParser parser = new ConversationListParser();
      ApiTypeResultList<ChatConversation> contacts = getAndParse(chatUrl + "/contacts/recent", parser);
      operation.setValue(contacts.getResultList());
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        OperationResult<Boolean> reauthenticated = reauthenticate();
        if (reauthenticated.hasError()
            && (reauthenticated.getError() instanceof ChatAuthenticationException)) {
          operation.setError(reauthenticated.getError());
        } else {
          return fetchRecentContacts(false);
        }
      } else {
        operation.setError(e);
        e.printStackTrace();
      }
    }
    return operation;
  }

  public OperationResult<List<ChatConversation>> getConversationList() {
    return fetchConversationList(true);
  }

  /**
   * Posts the credentials to the login endpoint and returns the server's "success" flag, which
   * starts as false. Credentials go out only when a username is present and either a password is
   * present or the brand allows passwordless sign-in; otherwise the form is sent empty. Any
   * exception, including JSON errors, is caught into the result.
   */
  private OperationResult<Boolean> login(CharSequence username, CharSequence password) {
    OperationResult<Boolean> operation = new OperationResult<Boolean>(false);
    try {
      Map<String, String> params = new HashMap<String, String>();
      boolean passwordNotRequired = BrandConfig.getInstance().getBoolean("mraPasswordNotRequired");
      // Example: with "mraPasswordNotRequired" true, username "a@b" and an empty password, only
      // "email" is sent. With it false, the same input sends nothing.
      if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || passwordNotRequired)) {
        params.put("email", username.toString());
        if (!TextUtils.isEmpty(password)) {
          params.put("password", password.toString());
        }
      }
      String queryString = encodeParams(params);
      String loginUrl = chatUrl + "/login";
      JSONObject jsonResponse = postAndParse(loginUrl, queryString, new LoginResponseParser()).getJson();
      // A non-null script from the response becomes the stored error, with the response's "value"
      // object as its properties. Handling continues, so a present "success" still sets the value
      // and the result can hold both.
      OnBoardingAction changePasswordScript = ChatJsonParser.buildDefaultScript(jsonResponse);
      if (changePasswordScript != null) {
        JSONObject properties = jsonResponse.optJSONObject("value");
        ChatAuthenticationException exception = new ChatAuthenticationException(changePasswordScript, properties);
        operation.setError(exception);
      }
      // onLoggedIn runs before the value is set. A JSONException while parsing the participant
      // therefore leaves the value at false and replaces any stored error.
      if (jsonResponse != null && jsonResponse.has("success")) {
        onLoggedIn(jsonResponse);
        operation.setValue(jsonResponse.getBoolean("success"));
      }
    } catch (Exception e) {
      operation.setError(e);
    }
    return operation;
  }

  /**
   * Wraps the text as a single "text/plain" content part, which buildMessageContent always places
   * first.
   */
  private static JsonObject buildTextPart(String text) {
    JsonObject part = new JsonObject();
    part.addProperty("type", "text/plain");
    part.addProperty("text", text.replaceAll("\"", "\\\""));
    return part;
  }

  public OperationResult<Boolean> registerPushToken(String pushToken) {
    return updatePushToken(pushToken, HttpMethod.POST);
  }

  /**
   * Uses the same single-retry scheme as fetchRecentContacts. On success, the list is also pushed
   * into ChatService as the cached conversations.
   */
  public OperationResult<List<ChatConversation>> fetchConversationList(boolean retry) {
    OperationResult<List<ChatConversation>> operation = new OperationResult<List<ChatConversation>>();
    try {
      ConversationListParser parser = new ConversationListParser();
      ApiTypeResultList<ChatConversation> conversations = getAndParse(chatUrl + "/conversation/list",
          parser);
      operation.setValue(conversations.getResultList());
      // The cache is updated only after the parse succeeded, so a failed call leaves the previous
      // list in ChatService.
      ChatService.getInstance().setConversations(conversations.getResultList());
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        OperationResult<Boolean> reauthenticated = reauthenticate();
        if (reauthenticated.hasError()
            && (reauthenticated.getError() instanceof ChatAuthenticationException)) {
          operation.setError(reauthenticated.getError());
        } else {
          return fetchConversationList(false);
        }
      } else {
        operation.setError(e);
        e.printStackTrace();
      }
    }
    return operation;
  }

  /**
   * Null or empty params send no query string at all. Otherwise they are form-encoded, and
   * requestStream appends them after "?" because the method is GET.
   */
  public InputStream openStream(String address, Map<String, String> params)
      throws IOException, AldeVexException {
    String query = null;
    if (params != null && !params.isEmpty()) {
      query = encodeParams(params, ContentType.FORM_URL_ENCODED);
    }
    InputStream stream = requestStream(address, query, HttpMethod.GET);
    return stream;
  }

  /**
   * Builds "key=value" pairs for every participant except the current user. For example, two
   * others with a valid phone and a valid email give "sms=<normalized phone>&email=<encoded
   * email>". Participants without a usable contact are skipped, and a null conversation or no
   * matches give an empty string.
   */
  private String buildParticipantQuery(ChatConversation conversation) {
    StringBuilder contactParams = new StringBuilder();
    if (conversation != null) {
      Set<ChatParticipant> participants = conversation.getParticipants();
      ChatParticipant currentUser = ChatService.getInstance().getCurrentParticipant();
      for (ChatParticipant p : participants) {
        if (!p.equals(currentUser)) {
          Pair<String, String> contact = getContactPair(p);
          if (contact != null) {
            contactParams.append(contact.first);
            contactParams.append("=");
            contactParams.append(Uri.encode(contact.second));
            contactParams.append("&");
          }
        }
      }
      // Values pass through Uri.encode, which encodes '&'. Any '&' still present is therefore a
      // separator, and deleting the last character drops the trailing one.
      if (contactParams.lastIndexOf("&") != -1) {
        contactParams.deleteCharAt(contactParams.length() - 1);
      }
    }
    return contactParams.toString();
  }

  public OperationResult<Boolean> unregisterPushToken(String token) {
    return updatePushToken(token, HttpMethod.DELETE);
  }

  /**
   * Posts {"event": name, "parameters": {...}} to the analytics host. Success means only that the
   * request completed without an exception; the returned stream is not read here.
   */
  public OperationResult<Boolean> trackEvent(String eventName, Map<String, String> params) {
    OperationResult<Boolean> operation = new OperationResult<Boolean>();
    try {
      JsonObject data = new JsonObject();
      data.addProperty("event", eventName);

      JsonObject paramsJson = new JsonObject();
      for (Map.Entry<String, String> entry : params.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Entries with an empty key or value are dropped and the rest are trimmed, so {" a ":" 1
        // ", "b":""} becomes {"a":"1"}.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
          paramsJson.addProperty(entry.getKey().trim(), entry.getValue().trim());
        }
      }

      data.add("parameters", paramsJson);
      String analyticsUrl = "https://analytics.realty-service.example" + analyticsPath;
      requestStream(analyticsUrl, data.toString(), HttpMethod.POST);
      operation.setValue(true);
    } catch (AldeVexException | IOException e) {
      operation.setError(e);
    }
    return operation;
  }

  /**
   * Sends the given value as "token" to the verify endpoint. Any request that completes counts as
   * verified.
   */
  public OperationResult<Boolean> verifyAddress(String address) {
    OperationResult<Boolean> result = new OperationResult<Boolean>();
    try {
      JsonObject jsonAddress = new JsonObject();
      jsonAddress.addProperty("token", address);
      requestStream(chatUrl + "/profile/me/address/verify", jsonAddress.toString(), HttpMethod.POST);
      result.setValue(true);
    } catch (AldeVexException | IOException e) {
      e.printStackTrace();
      result.setError(e);
    }
    return result;
  }

  /**
   * Produces {"content":[text part, image parts...],"recipients":[...],"tags":{...}}. "tags" is
   * left out when the message has neither a property nor the share-app flag.
   */
  public static String buildMessageJson(ChatMessage message, ChatParticipant... recipients) {
    JsonObject root = new JsonObject();
    JsonArray content = buildMessageContent(message.getText(), message.getProperty());
    root.add("content", content);
    JsonArray arrayArray = buildRecipients(recipients);
    root.add("recipients", arrayArray);
    JsonObject messageTags = buildMessageTags(message);
    if (messageTags != null) {
      root.add("tags", messageTags);
    }
    return root.toString();
  }

  public OperationResult<ChatMessage> sendMessage(ChatMessage message, ChatParticipant... toParticipants) {
    String messageData = buildMessageJson(message, toParticipants);
    Logger.log("Json: " + messageData);
    // Posting starts with retry true, so an expired session gets one sign-in and one more attempt.
    return postMessage(messageData, true);
  }

  /**
   * Unlike the list calls, the sign-in result is ignored here. After any UnauthorizedException the
   * post is repeated once with retry false, even if sign-in failed.
   */
  private OperationResult<ChatMessage> postMessage(String data, boolean retry) {
    OperationResult<ChatMessage> operation = new OperationResult<ChatMessage>();
    try {
      ChatMessage response = postAndParse(chatUrl + "/message", data,
          new MessageResponseParser(true));
      // The message the server returns is flagged as read before it is handed back.
      response.setHasBeenRead(true);
      operation.setValue(response);
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        reauthenticate();
        return postMessage(data, false);
      } else {
        operation.setError(e);
      }
    }
    return operation;
  }

  /**
   * A listing property takes precedence over the share-app flag, so a message with a property only
   * ever gets "listings". A message with neither gets null, which makes buildMessageJson omit
   * "tags".
   */
  private static JsonObject buildMessageTags(ChatMessage message) {
    JsonObject tagsJson = new JsonObject();
    if (message.hasProperty()) {
      JsonArray listings = new JsonArray();
      JsonObject propertyJson = buildPropertyJson(message.getProperty());
      listings.add(propertyJson);
      tagsJson.add("listings", listings);
    } else if (message.isShareAppMessage()) {
      tagsJson.addProperty("invite", true);
    } else {
      tagsJson = null;
    }
    return tagsJson;
  }

  /**
   * Reads the stored "username" and "password" preferences, which default to empty, and passes
   * them to login. With an empty username, login posts an empty form.
   */
  public OperationResult<Boolean> reauthenticate() {
    SharedPreferences accountPrefs = BaseApplication.getPreferences();
    String username = accountPrefs.getString("username", "");
    String password = accountPrefs.getString("password", "");
    Logger.log("Trying to re-authenticate: " + username);
    return login(username, password);
  }

  /**
   * Whether the chat session is (still) signed in: false without a chat user, else the result of
   * signing in again with the stored credentials. The value is never null.
   */
  public OperationResult<Boolean> getLoginState() {
    OperationResult<Boolean> state = ChatService.isUserLoggedIn() ? reauthenticate() : new OperationResult<Boolean>(false);
    if (state.getValue() == null) {
      state.setValue(false);
    }
    return state;
  }

  /**
   * Asks the server who the numbers of the given contacts belong to: POST {chat}/contacts/verify
   * {"contacts":[{"sms","name"}]}, answered by {"results":[{"status","first_name","last_name"}]}.
   */
  public OperationResult<List<ContactVerification>> verifyContacts(List<ChatParticipant> participants) {
    OperationResult<List<ContactVerification>> operation = new OperationResult<List<ContactVerification>>();
    try {
      JsonArray contacts = new JsonArray();
      for (ChatParticipant p : participants) {
        JsonObject contact = new JsonObject();
        // The phone is normalized by PhoneUtils before sending, so the server sees the same format
        // buildRecipients uses for "sms".
        contact.addProperty("sms", PhoneUtils.normalizePhoneNumber(p.getPhoneNumber()));
        contact.addProperty("name", p.getFullName());
        contacts.add(contact);
      }
      JsonObject root = new JsonObject();
      root.add("contacts", contacts);
      JSONObject response = ResponseParser.parseJson(requestStream(chatUrl + "/contacts/verify", root.toString(), HttpMethod.POST));
      List<ContactVerification> verifications = new ArrayList<ContactVerification>();
      // A null parse or a response without "results" yields an empty list rather than an error.
      if (response != null && response.has("results")) {
        Gson gson = new Gson();
        // The org.json array is turned back into text and re-read by Gson, so each element can be
        // mapped onto ContactVerification by field name.
        for (JsonElement result : JsonParser.parseString(response.getJSONArray("results").toString()).getAsJsonArray()) {
          verifications.add(gson.fromJson(result, ContactVerification.class));
        }
      }
      operation.setValue(verifications);
    } catch (AldeVexException | IOException | JSONException e) {
      operation.setError(e);
    }
    return operation;
  }

  public OperationResult<ChatMessage> markAsRead(ChatMessage message) {
    return markAsRead(message, true);
  }

  /**
   * Fails without a request when the message has no id. Otherwise it posts an empty body to that
   * message's read endpoint, and on success marks the passed message as read and returns that same
   * object. Like postMessage, it retries once after an UnauthorizedException whatever the sign-in
   * result.
   */
  private OperationResult<ChatMessage> markAsRead(ChatMessage message, boolean retry) {
    OperationResult<ChatMessage> operation = new OperationResult<ChatMessage>();
    String messageId = message.getMessageId();
    if (TextUtils.isEmpty(messageId)) {
      operation.setError(new AldeVexException(
          "No message id was found; cannot set message to read without a valid id!"));
      return operation;
    }
    String address = chatUrl + "/message/" + messageId + "/read";
    try {
      requestStream(address, (String) null, HttpMethod.POST);
      message.setHasBeenRead(true);
      operation.setValue(message);
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        reauthenticate();
        return markAsRead(message, false);
      } else {
        operation.setError(e);
      }
    }
    return operation;
  }

  /**
   * Listing fields are sent with fixed prefixes. For example, address "12 Main" becomes "l:12
   * Main" and listing id 42 becomes "mls:42". The price is always sent as a string, and "agent" is
   * added only when the agent id is non-null.
   */
  private static JsonObject buildPropertyJson(ChatProperty property) {
    JsonObject propertyJson = new JsonObject();
    propertyJson.addProperty("listing", "l:" + property.getAddress());
    propertyJson.addProperty("mls", "mls:" + property.getListingId());
    propertyJson.addProperty("price", "" + property.getPrice());
    propertyJson.addProperty("beds", property.getBedrooms());
    propertyJson.addProperty("baths", property.getRating());
    propertyJson.addProperty("square-feet", property.getSquareFootage());
    propertyJson.addProperty("city", property.getCity());
    propertyJson.addProperty("state", property.getState());
    propertyJson.addProperty("address", property.getStreetAddress());
    propertyJson.addProperty("shortcode", property.getListingKey());
    if (property.getAgentId() != null) {
      propertyJson.addProperty("agent", property.getAgentId());
    }
    return propertyJson;
  }

  public OperationResult<Boolean> deleteConversations(ChatConversation... conversations) {
    return deleteConversations(true, conversations);
  }

  /**
   * The ids of all given conversations are posted as {"conversations":[...]}; null or no
   * conversations still send an empty array. The retry follows the same one-time sign-in scheme as
   * the fetch calls.
   */
  private OperationResult<Boolean> deleteConversations(boolean retry, ChatConversation... conversations) {
    OperationResult<Boolean> operation = new OperationResult<Boolean>();
    try {
      JsonArray conversationIds = new JsonArray();
      if (conversations != null && conversations.length > 0) {
        for (ChatConversation conversation : conversations) {
          conversationIds.add(conversation.getId());
        }
      }

      JsonObject root = new JsonObject();
      root.add("conversations", conversationIds);

      String json = root.toString();
      requestStream(chatUrl + "/conversation-delete", json, HttpMethod.POST);
      operation.setValue(true);
      // Conversations are removed from ChatService only after the request completed, so a failed
      // delete keeps them cached.
      ChatService.getInstance().removeConversations(conversations);
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        OperationResult<Boolean> reauthenticated = reauthenticate();
        if (reauthenticated.hasError()
            && (reauthenticated.getError() instanceof ChatAuthenticationException)) {
          operation.setError(reauthenticated.getError());
        } else {
          return deleteConversations(false, conversations);
        }
      } else {
        operation.setError(e);
        e.printStackTrace();
      }
    }
    return operation;
  }

  public OperationResult<ChatConversation> fetchOlderMessages(ChatConversation conversation, int minMessages) {
    return fetchOlderMessages(conversation, minMessages, true);
  }

  /**
   * Asks for a page of 25 messages. The "before" bound, the first loaded message's time in
   * milliseconds, is added only when minMessages is positive, and then getFirstMessageTime must be
   * non-null; 0 sends no bound. Example: id "c1", minMessages 10 and a first message at 1000 ms
   * give ".../conversation/c1?size=25&before=1000". Without an id, the conversation is addressed
   * by its participants' contact pairs instead.
   */
  public OperationResult<ChatConversation> fetchOlderMessages(ChatConversation conversation, int minMessages,
      boolean retry) {
    OperationResult<ChatConversation> operation = new OperationResult<ChatConversation>();
    try {
      String address = chatUrl + "/conversation";
      String query = "?size=25";
      if (minMessages > 0) {
        query += "&before=" + conversation.getFirstMessageTime().getTime();
      }
      if (!TextUtils.isEmpty(conversation.getId())) {
        address += "/" + conversation.getId();
      } else {
        query += "&" + buildParticipantQuery(conversation);
      }
      String conversationUrl = address + query;
      operation.setValue(getAndParse(conversationUrl, new ConversationParser(conversation, false)));
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        OperationResult<Boolean> reauthenticated = reauthenticate();
        if (reauthenticated.hasError()
            && (reauthenticated.getError() instanceof ChatAuthenticationException)) {
          operation.setError(reauthenticated.getError());
        } else {
          return fetchOlderMessages(conversation, minMessages, false);
        }
      } else {
        operation.setError(e);
        e.printStackTrace();
      }
    }
    return operation;
  }

  public OperationResult<ChatConversation> fetchNewMessages(ChatConversation conversation) {
    return fetchNewMessages(conversation, true);
  }

  /**
   * Asks only for messages after the conversation's last-read time in milliseconds, so
   * getLastMessageReadAt must be non-null. The id path or participant query is chosen as in
   * fetchOlderMessages; the parser gets true here and false there. Unlike fetchOlderMessages,
   * failures are not printed.
   */
  public OperationResult<ChatConversation> fetchNewMessages(ChatConversation conversation, boolean retry) {
    OperationResult<ChatConversation> operation = new OperationResult<ChatConversation>();
    try {
      String address = chatUrl + "/conversation";
      String query = "?after=" + conversation.getLastMessageReadAt().getTime();
      if (!TextUtils.isEmpty(conversation.getId())) {
        address += "/" + conversation.getId();
      } else {
        query += "&" + buildParticipantQuery(conversation);
      }
      String conversationUrl = address + query;
      operation.setValue(getAndParse(conversationUrl, new ConversationParser(conversation, true)));
    } catch (AldeVexException | IOException e) {
      if (retry && (e instanceof UnauthorizedException)) {
        // Retry if session has expired
        OperationResult<Boolean> reauthenticated = reauthenticate();
        if (reauthenticated.hasError()
            && (reauthenticated.getError() instanceof ChatAuthenticationException)) {
          operation.setError(reauthenticated.getError());
        } else {
          return fetchNewMessages(conversation, false);
        }
      } else {
        operation.setError(e);
      }
    }
    return operation;
  }

  /**
   * Runs one on-boarding request and wraps the outcome in an OnBoardingResult. failureCount counts
   * earlier attempts: once it exceeds 5 the call fails without a request, so a caller starting at
   * 0 gets at most six attempts. Without a network it fails at once with NoNetworkException, and a
   * null endpoint means "/profile". Each attempt opens its own connection and always disconnects
   * it.
   */
  @SuppressWarnings("deprecation")
  public OperationResult<OnBoardingResult> sendRequest(String apiEndpoint, HttpMethod method, JsonElement params,
      boolean canEscape, OnBoardingAction currentScript, int failureCount, String username, String password) {
    OperationResult<OnBoardingResult> operation = new OperationResult<OnBoardingResult>();
    if (failureCount > 5) {
      operation.setError(new AldeVexException(BaseApplication.getApp()
          .getString(StringResources.error_server_code_1)));
      return operation;
    }
    if (!NetworkUtils.isConnected()) {
      operation.setError(new NoNetworkException(BaseApplication.getApp().getString(
          StringResources.no_internet_connection)));
      return operation;
    }
    if (apiEndpoint == null) {
      apiEndpoint = "/profile";
    }
    boolean reauthenticateIfFound = false;
    HttpURLConnection conn = null;
    OnBoardingAction script = currentScript;
    try {
      URL apiUrl;
      // For GET, params are never put into the URL; the query comes from encodeParams with a null
      // map. params are used only as a body, for POST or DELETE, and only when they are a JSON
      // object.
      if (method.equals(HttpMethod.GET)) {
        String queryString = encodeParams(null, ContentType.FORM_URL_ENCODED);
        apiUrl = new URL(chatUrl + apiEndpoint + "?" + queryString);
      } else {
        apiUrl = new URL(chatUrl + apiEndpoint);
      }
      conn = openConnection(apiUrl, method);
      InputStream responseStream = null;
      int errorStatus = 0;
      boolean requestFailed = false;
      try {
        switch (method) {
          case POST:
          case DELETE:
            if (params != null && params.isJsonObject()) {
              writeBody(conn, params.toString());
            }
            break;
          default:
            break;
        }
        // The status is read before checkResponse, so the catch below already has it if that check
        // throws.
        errorStatus = conn.getResponseCode();
        checkResponse(conn);
        responseStream = HttpUtils.readAllBytes(conn.getInputStream());
      } catch (EOFException e) {
        Logger.logError(e);
        reauthenticateIfFound = true;
      } catch (AldeVexException | IOException e) {
        // On other failures the error body is read, so a JSON error response can still be handled
        // below. A status of 0 means the failure came before getResponseCode, so the status is
        // read again.
        responseStream = HttpUtils.readAllBytes(conn.getErrorStream());
        if (errorStatus == 0) {
          errorStatus = conn.getResponseCode();
        }
        if (errorStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
          // Invalid session! Re-authenticate, then re-try
          login(username, password);
          reauthenticateIfFound = true;
        }
        // A 422 response is not treated as an error; its body is handled below
        if (errorStatus != 422) {
          operation.setError(e);
          requestFailed = true;
        }
        Logger.logError(e);
      }
      // When there is no body at all, from success or error, the value is null and any stored
      // error stays.
      if (responseStream != null) {
        Logger.log("Response Url: " + conn.getURL().toString() + " (" + errorStatus + ")");
        JSONObject responseJson = ResponseParser.parseJson(responseStream);
        if (responseJson != null) {
          // Cookies are stored for every parseable JSON body, whether the request failed or not.
          storeCookies(conn);
          // A login endpoint answer with "success" sets the current participant. A parse failure
          // there is swallowed, so the rest of the response handling still runs.
          if (apiEndpoint.contains("/login") && responseJson.has("success")) {
            try {
              onLoggedIn(responseJson);
              storeCookies(conn);
            } catch (JSONException e) {
              // Ignored; the response is still handled below
            }
          }
          // Endpoints containing "/profile" or "/login" save the session from the response's
          // "value" object.
          if (apiEndpoint.contains("/profile") && responseJson.has("value")) {
            ChatJsonParser.saveSessionFromJson(responseJson.getJSONObject("value"));
          } else if (apiEndpoint.contains("/login") && responseJson.has("value")) {
            ChatJsonParser.saveSessionFromJson(responseJson.getJSONObject("value"));
          }
          // Success path: responseValue is the "value" object, or an empty object when it is
          // missing. A next script is built only when canEscape is true, starting from
          // currentScript or a new OnBoardingTerminator when there is none. Otherwise nextScript
          // stays null.
          if (!requestFailed) {
            JsonElement responseValue;
            if (responseJson.has("value")) {
              responseValue = new JsonParser().parse(responseJson.getJSONObject("value").toString());
            } else {
              responseValue = new JsonObject();
            }
            OnBoardingAction nextScript = null;
            if (canEscape) {
              if (currentScript == null) {
                script = new OnBoardingTerminator();
              } else {
                script = currentScript;
              }
              nextScript = ChatJsonParser.buildScript(responseJson, script);
            }
            operation.setValue(new OnBoardingResult(nextScript, responseValue, false));
          } else {
            // Failure path: if the body yields a next script, the failure becomes a result flagged
            // true and the error is cleared. Otherwise the error is replaced by the one
            // ChatJsonParser derives from the body.
            if (currentScript == null) {
              script = new OnBoardingTerminator();
            } else {
              script = currentScript;
            }
            OnBoardingAction nextScript = ChatJsonParser.buildScript(responseJson, script);
            if (nextScript != null) {
              JsonElement responseValue = (responseJson.has("value")) ? new JsonParser().parse(responseJson
                      .getJSONObject("value").toString()) : new JsonObject();
              operation.setValue(new OnBoardingResult(nextScript, responseValue, true));
              operation.setError(null);
            } else {
              AldeVexException error = ChatJsonParser.buildErrorException(responseJson);
              operation.setError(error);
              if (operation.getError() != null) {
                Logger.logError(operation.getError());
              }
            }
          }
        } else {
          operation.setValue(null);
        }
      } else {
        operation.setValue(null);
      }
    } catch (IOException | JSONException e) {
      // Failures in building the URL or connection, or in reading the JSON, are stored here
      // instead of being thrown.
      operation.setError(e);
      Logger.logError(e);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    // A 401 or an EOF retries with failureCount plus one and the script last chosen; the finished
    // attempt's result is discarded. Example: a caller starting at 4 gets attempts at 4 and 5, and
    // the third call, at 6, returns the server error message.
    if (reauthenticateIfFound) {
      failureCount++;
      Logger.log("Increasing failure count to " + failureCount + ". Retrying...");
      return sendRequest(apiEndpoint, method, params, canEscape, script, failureCount, username, password);
    }
    return operation;
  }

  /**
   * Both register and unregister send a POST with
   * {"push":{"app":appId,"platform":"android","token":...}}. The DELETE method only selects the
   * ".../push/delete" path.
   */
  private OperationResult<Boolean> updatePushToken(String pushToken, HttpMethod method) {
    OperationResult<Boolean> operation = new OperationResult<Boolean>();
    try {
      String address = method == HttpMethod.DELETE ? chatUrl + "/profile/me/address/push/delete"
          : chatUrl + "/profile/me/address/push";
      JsonObject data = new JsonObject();
      data.addProperty("app", appId);
      data.addProperty("platform", "android");
      data.addProperty("token", pushToken);

      JsonObject root = new JsonObject();
      root.add("push", data);
      String json = root.toString();

      requestStream(address, json, HttpMethod.POST);
      operation.setValue(true);
    } catch (AldeVexException | IOException e) {
      operation.setError(e);
    }
    return operation;
  }

  /**
   * For GET, a non-empty body becomes the query string; for POST it is written as the request
   * body; for any other method it is not sent. The connection is then handed to readResponse,
   * whose stream is returned.
   */
  private InputStream requestStream(String address, String requestBody, HttpMethod method)
      throws IOException, AldeVexException {
    String url = address;
    if (method == HttpMethod.GET && !TextUtils.isEmpty(requestBody)) {
      url += "?" + requestBody;
    }
    HttpURLConnection urlConnection = openConnection(new URL(url), method);
    if (method == HttpMethod.POST && !TextUtils.isEmpty(requestBody)) {
      writeBody(urlConnection, requestBody);
    }
    return readResponse(urlConnection);
  }

  /**
   * Sends params as the raw POST body and lets the parser turn the response stream into its result
   * type.
   */
  protected <T extends BaseResponse> T postAndParse(String apiEndpoint, String params, ResponseParser<T> parser)
      throws IOException, AldeVexException {
    InputStream response = requestStream(apiEndpoint, params, HttpMethod.POST);
    return parser.parse(response);
  }

  /**
   * Always a GET with no added query, so any parameters must already be in apiEndpoint, as
   * fetchOlderMessages builds them.
   */
  protected <T extends BaseResponse> T getAndParse(String apiEndpoint, ResponseParser<T> parser)
      throws IOException, AldeVexException {
    InputStream response = openStream(apiEndpoint, new HashMap<String, String>());
    return parser.parse(response);
  }

  /**
   * Parses the participant from the login answer, makes it ChatService's current participant, then
   * refreshes analytics. A JSONException is thrown to the caller before any state changes.
   */
  private void onLoggedIn(JSONObject responseJson) throws JSONException {
    ChatParticipant me = ChatJsonParser.parseParticipant(responseJson);
    ChatService.getInstance().setCurrentParticipant(me);
    HsAnalytics.updateProfileType();
    HsAnalytics.updateSegmentIdentity();
  }

  /**
   * Picks one contact key per participant. A valid phone wins as a normalized "sms", then a valid
   * "email", then a non-empty "profile" id. A null or excluded participant, or one with none of
   * these, gives null.
   */
  private Pair<String, String> getContactPair(ChatParticipant participant) {
    Pair<String, String> pair = null;
    if (participant != null && !participant.isExcluded()) {
      String phone = participant.getPhoneNumber();
      if (PhoneUtils.isValidPhoneNumber(phone, true)) {
        pair = new Pair<String, String>("sms", PhoneUtils.normalizePhoneNumber(phone));
      } else {
        String email = participant.getEmail();
        if (EmailValidator.isValid(email)) {
          pair = new Pair<String, String>("email", email);
        } else {
          String profile = participant.getProfileId();
          if (!TextUtils.isEmpty(profile)) {
            pair = new Pair<String, String>("profile", profile);
          }
        }
      }
    }
    return pair;
  }

  private static JsonArray buildMessageContent(String messageText, ChatProperty property) {
    JsonArray contentArray = new JsonArray();
    JsonObject textPart = ChatApiClient.buildTextPart(messageText);
    contentArray.add(textPart);
    // Image parts follow the text part only when a property is attached.
    if (property != null) {
      JsonArray imageParts = buildImageParts(property);
      contentArray.addAll(imageParts);
    }
    return contentArray;
  }

  /**
   * Adds one "image/jpg" part per photo string, in the property's order. A property with no photos
   * adds nothing.
   */
  private static JsonArray buildImageParts(ChatProperty property) {
    JsonArray imageJson = new JsonArray();
    for (String photo : property.getPhotos()) {
      JsonObject imageObject = new JsonObject();
      imageObject.addProperty("type", "image/jpg");
      imageObject.addProperty("image", photo);
      imageJson.add(imageObject);
    }
    return imageJson;
  }

  /**
   * Each recipient's contact address is checked as an email first, then as a phone sent as a
   * normalized "sms"; anything else is sent as "profile". This is the reverse of getContactPair's
   * phone-first order.
   */
  private static JsonArray buildRecipients(ChatParticipant... recipients) {
    JsonArray recipientArray = new JsonArray();
    for (ChatParticipant p : recipients) {
      JsonObject recipientJson = new JsonObject();
      String recipient = p.getContactAddress();
      if (EmailValidator.isValid(recipient)) {
        recipientJson.addProperty("email", recipient);
      } else if (PhoneUtils.isValidPhoneNumber(recipient, true)) {
        recipientJson.addProperty("sms", PhoneUtils.normalizePhoneNumber(recipient));
      } else {
        recipientJson.addProperty("profile", recipient);
      }
      // A display name is sent only for invitees whose name is non-empty.
      if (p.isInvitee() && p.hasDisplayName() && !TextUtils.isEmpty(p.getDisplayName())) {
        recipientJson.addProperty("displayname", p.getDisplayName());
      }
      // "context" is added when either MLS id is set. Both keys are always written, so a missing
      // one goes out as JSON null.
      if (!TextUtils.isEmpty(p.getAgentMlsId()) || !TextUtils.isEmpty(p.getMlsId())) {
        JsonObject contextJson = new JsonObject();
        contextJson.addProperty("agent_mls_id", p.getAgentMlsId());
        contextJson.addProperty("mls_id", p.getMlsId());
        recipientJson.add("context", contextJson);
      }
      recipientArray.add(recipientJson);
    }
    return recipientArray;
  }
}
