/*
 * Holds the app's chat state in one lazily created instance: the conversation list, the signed-in
 * participant and an optional home annotation. The participant is cached in memory and mirrored as
 * JSON under the "currentUser" preference, so getCurrentParticipant can restore it after a
 * restart, and reset clears it again. Conversations live in a list that keeps itself sorted on
 * insert. updateConversation, addConversation and setConversations change that list and then post
 * a ChatUpdateEvent through PushEventBus so listeners can refresh. When the chat_server_enabled
 * resource is false, the first getInstance call fills the service with a generated sample user and
 * conversations, and getContacts returns a fixed sample list.
 */
package com.aldevex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.AppConfigResources;
import com.aldevex.BaseApplication;
import com.aldevex.DrawableRes;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.utils.ChatJsonParser;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ChatService {
    /**
     * Created by the first getInstance call; the private constructor keeps other code from making
     * a second one.
     */
    private static ChatService instance;
    /**
     * Read once at class load and negated, so true means the chat_server_enabled resource is
     * false; true selects the sample-data paths in getInstance and getContacts.
     */
    private static final boolean serverDisabled = !BaseApplication.getAppResources().getBoolean(AppConfigResources.chat_server_enabled);
    /**
     * getConversations returns this list object itself, so callers see later changes and can
     * change it directly.
     */
    private List<ChatConversation> conversations;
    /**
     * Set only by setConversations and cleared by reset; updateConversation and addConversation
     * leave it unchanged.
     */
    private boolean conversationsLoaded;
    /**
     * In-memory cache of the participant stored under the "currentUser" preference; null means it
     * is not loaded yet or there is no user.
     */
    private ChatParticipant currentParticipant;
    private HomeAnnotation homeAnnotation;
    /**
     * Fixed participant for the guide conversation. hasUnreadMessages ignores conversations that
     * include it, and getOrCreateOnBoardingConversation pairs it with the current user.
     */
    private static final ChatParticipant onBoardingParticipant = new ChatParticipant("homespotter", "Chat Guide", null, DrawableRes.avatar_on_boarding);

    /**
     * Builds a new list of four sample contacts on each call. Each contact's phone number serves
     * both as the first constructor argument and as its phone number.
     */
    public static List<ChatParticipant> getSampleParticipants() {
        List<ChatParticipant> participants = new ArrayList<>();
        ChatParticipant participant;

        participant = new ChatParticipant("(555) 010-0001", "Alex Carter", "https://avatars.example/u/1001?s=80");
        participant.setPhoneNumber("(555) 010-0001");
        participants.add(participant);

        participant = new ChatParticipant("(555) 010-0002", "Sam Rivera", "https://avatars.example/u/1002?s=80");
        participant.setPhoneNumber("(555) 010-0002");
        participants.add(participant);

        participant = new ChatParticipant("(555) 010-0003", "Jordan Lee", "https://avatars.example/u/1003?v=3&s=80");
        participant.setPhoneNumber("(555) 010-0003");
        participants.add(participant);

        participant = new ChatParticipant("(555) 010-0004", "Casey Morgan", "https://avatars.example/u/1004?v=3&s=80");
        participant.setPhoneNumber("(555) 010-0004");
        participants.add(participant);

        return participants;
    }

    /**
     * Assigning instance before initSampleData runs means any getInstance call made while the
     * sample data loads returns this same object rather than creating another.
     */
    public static ChatService getInstance() {
        if(instance == null) {
            ChatService service = new ChatService();
            instance = service;

            // In sample mode the sample user and conversations are installed once, when the
            // instance is created, and never again.
            if(serverDisabled) {
                ChatService.initSampleData(service);
            }
        }

        return instance;
    }

    public static ChatParticipant getOnBoardingParticipant() {
        return onBoardingParticipant;
    }

    /**
     *
     * @return boolean indicating whether a user is logged in and exists
     *  in the local data store
     */
    public static boolean isUserLoggedIn() {
        // getCurrentParticipant may load the user from preferences, so this also works right after
        // a restart. A user whose id is "on-boarding" counts as not logged in.
        ChatParticipant currentParticipant = ChatService.getInstance().getCurrentParticipant();
        return currentParticipant != null && !"on-boarding".equals(currentParticipant.getUserId());
    }

    /**
     * Removes all persisted user data and clears the cache for the current user
     */
    private void clearCurrentUser() {
        // Removes the persisted JSON with an asynchronous apply and drops the cache. The next
        // getCurrentParticipant then finds nothing and returns null until setCurrentParticipant is
        // called again.
        SharedPreferences prefs = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentUser");
        editor.apply();
        this.currentParticipant = null;
    }

    /**
     * Empty marker event posted by postConversationsChanged. It carries no payload, so listeners
     * re-read getConversations. As a non-static inner class, each instance holds a reference to
     * this service.
     */
    public class ChatUpdateEvent {

    }

    /**
     * Private, so getInstance is the only way to create the service.
     */
    private ChatService() {
        // The list keeps itself sorted by ChatConversation's natural order: add() inserts at the
        // binary-search position instead of appending. Only add() is overridden, so this invariant
        // depends on every insertion going through it, so setConversations adds items one by one.
        this.conversations = new ArrayList<ChatConversation>() {
            @Override
            public boolean add(ChatConversation object) {
                // Insert sorted
                int insertIndex = Collections.binarySearch(this, object);
                if(insertIndex < 0){
                    // A miss returns -(insertionPoint) - 1, and ~x equals -x - 1, so ~ recovers
                    // the insertion point; for example, -3 becomes 2. A hit inserts at the found
                    // index, so items that compare as equal end up next to each other.
                    insertIndex = ~insertIndex;
                }

                super.add(insertIndex, object);

                // Always reports a change because the list has no uniqueness check;
                // addConversation does the duplicate test with contains.
                return true;
            }
        };
    }

    public void setHomeAnnotation(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    /**
     * Merges an incoming conversation into the list. An equal listed item takes the new data
     * through update and stays the stored object; otherwise the incoming one is inserted. Null is
     * ignored.
     */
    public void updateConversation(ChatConversation conversation) {
        if(conversation == null) {
            return;
        }

        // Don't add conversations that just have an empty property to the list
        if(conversation.getMessages().size() > 1 || !conversation.hasPendingPropertyDraft()) {
            for(ChatConversation item : this.conversations) {
                if(item.equals(conversation)) {
                    item.update(conversation);
                    // Switching to the stored item makes addConversation find it with contains and
                    // re-sort the list instead of inserting a second copy; the update may have
                    // changed its sort position.
                    conversation = item;
                    break;
                }
            }

            this.addConversation(conversation);
        }
    }

    /**
     *
     * @return the current home annotation, or null if none is set
     */
    public HomeAnnotation getHomeAnnotation() {
        return this.homeAnnotation;
    }

    /**
     *
     * @return a list of {@link ChatConversation} models
     */
    public List<ChatConversation> getConversations() {
        return this.conversations;
    }

    /**
     * Lazily restores the user from the "currentUser" preference; an empty or missing value leaves
     * the result null. The restore goes through setCurrentParticipant, which writes the same JSON
     * back.
     */
    public ChatParticipant getCurrentParticipant() {
        if(this.currentParticipant == null) {
            SharedPreferences prefs = BaseApplication.getPreferences();

            String currentUserJson = prefs.getString("currentUser", "");

            if(!TextUtils.isEmpty(currentUserJson)) {
                setCurrentParticipant(ChatParticipant.fromJson(currentUserJson));
            }
        }

        return this.currentParticipant;
    }

    public String getCurrentUserId() {
        // Reads only the cached field, so it returns "" until getCurrentParticipant or
        // setCurrentParticipant has filled the cache.
        return this.currentParticipant != null ? this.currentParticipant.getUserId() : "";
    }

    public List<ChatParticipant> getContacts() {
        // With the server enabled this is a new empty list on every call; in sample mode it is a
        // new copy of the sample contacts.
        return !serverDisabled ? new ArrayList<ChatParticipant>() : getSampleParticipants();
    }

    /**
     * Looks for a listed conversation whose participants are exactly the guide and the cached
     * current user. If none exists, it returns a new conversation with those two, which is not
     * added to the list.
     */
    public ChatConversation getOrCreateOnBoardingConversation() {
        // A set, so findConversationWithParticipants can match on size plus containsAll regardless
        // of order.
        Set<ChatParticipant> participants = new HashSet<>();
        participants.add(ChatService.getOnBoardingParticipant());
        participants.add(this.currentParticipant);

        ChatConversation conversation = findConversationWithParticipants(participants);

        if(conversation == null) {
            conversation = new ChatConversation();
            conversation.setParticipants(participants);
        }

        return conversation;
    }

    /**
     * Determines if there are any unread messages from the current conversation list last scan.
     * @return
     */
    public boolean hasUnreadMessages() {
        // Guide conversations are skipped, so the guide's messages alone never report unread. If
        // no other conversation has unread messages, pending push notifications decide the result.
        for(ChatConversation conversation : this.conversations) {
            if(conversation.hasUnreadMessages() && !conversation.getParticipants().contains(getOnBoardingParticipant())) {
                return true;
            }
        }
        return PushPreferences.hasCurrentNotifications();
    }

    public boolean isConversationsLoaded() {
        return this.conversationsLoaded;
    }

    public boolean isChatServerDisabled() {
        return serverDisabled;
    }

    public void postConversationsChanged() {
        PushEventBus.post(new ChatUpdateEvent());
    }

    /**
     * Signs the user out locally by clearing the stored user, the list, the annotation and the
     * loaded flag. No ChatUpdateEvent is posted, so listeners are not told that the list is now
     * empty.
     */
    public void reset() {
        this.clearCurrentUser();
        this.conversations.clear();
        this.homeAnnotation = null;
        this.conversationsLoaded = false;
    }

    public void addConversation(ChatConversation conversation) {
        // contains uses ChatConversation.equals. An equal item already in the list is not
        // replaced, but the list is re-sorted because its order may have changed after an update.
        // In both cases a ChatUpdateEvent is posted.
        if(!this.conversations.contains(conversation)) {
            this.conversations.add(conversation);
        }
        else {
            // Collections.sort writes back through the list iterator rather than add, so it
            // restores the order without inserting anything.
            Collections.sort(this.conversations);
        }
        this.postConversationsChanged();
    }

    /**
     * Turns a chat extra into a conversation. Null or "newConversation" gives the new-conversation
     * placeholder. Any other value is parsed as contacts and yields the current user plus those
     * contacts, or null when no user is logged in or the parse finds no participants. The result
     * is not added to the list.
     */
    public static ChatConversation loadConversation(String chatExtra) {
        ChatConversation conversation = null;

        if (chatExtra != null && !chatExtra.equals("newConversation")) {

            if(ChatService.isUserLoggedIn()) {
                // Only the text before the first '?' is parsed; for example, "abc?x=1" parses
                // "abc", and a value with no '?' is parsed whole.
                Set<ChatParticipant> participants = ChatJsonParser.parseContacts(chatExtra.substring(0, chatExtra.contains("?") ? chatExtra.indexOf("?") : chatExtra.length()));

                if (participants != null && participants.size() > 0) {
                    conversation = new ChatConversation();
                    // The user takes part too, so the conversation can be found by its participants
                    conversation.addParticipant(ChatService.getInstance().getCurrentParticipant());
                    for (ChatParticipant participant : participants) {
                        conversation.addParticipant(participant);
                    }
                }
            }
        } else {
            conversation = ChatConversation.getNewConversationPlaceholder();
        }

        return conversation;
    }

    /**
     * Replaces the contents but not the list object, so references from getConversations stay
     * valid and see the new items. It then sets the loaded flag and posts one ChatUpdateEvent.
     */
    public void setConversations(List<ChatConversation> conversations) {
        this.conversations.clear();
        for(ChatConversation conversation : conversations) {
            this.conversations.add(conversation);
        }
        this.conversationsLoaded = true;
        this.postConversationsChanged();
    }

    /**
     * Removes each given conversation by equals and ignores ones that are not listed. No event is
     * posted; callers invoke postConversationsChanged themselves if listeners need to know.
     */
    public void removeConversations(ChatConversation... conversations) {
        if(conversations != null && conversations.length > 0) {
            for(ChatConversation conversation : conversations) {
                this.conversations.remove(conversation);
            }
        }
    }

    public void clearConversations() {
        // Empties the list without resetting the loaded flag or posting an event, unlike reset and
        // setConversations.
        this.conversations.clear();
    }

    /**
     * Linear scan that returns the first match or null. getId() must be non-null for every listed
     * conversation, since equals is called on it.
     */
    public ChatConversation getConversationById(String conversationId) {
        for(ChatConversation conversation : this.conversations) {
            if(conversation.getId().equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Matches sets exactly: equal sizes plus containsAll. For example, {user, guide} matches a
     * conversation of those two but not one with a third member. Returns the first match in list
     * order, or null.
     */
    public ChatConversation findConversationWithParticipants(Set<ChatParticipant> participants) {
        for(ChatConversation conversation : this.conversations) {
            if(conversation.getParticipants().size() == participants.size() && participants.containsAll(conversation.getParticipants())) {
                // We found a conversation, get out of here!
                return conversation;
            }
        }
        return null;
    }

    /**
     * @return true if the current participant has a name otherwise false
     */
    public boolean hasCurrentParticipantName() {
        // Goes through getCurrentParticipant, so it may load the user from preferences first.
        ChatParticipant participant = getCurrentParticipant();
        return participant != null && !TextUtils.isEmpty(participant.getName());
    }

    /**
     * Builds five sample conversations with random UUID hashes and message ids. A null currentUser
     * is replaced by a new "me" participant, which is made current and therefore persisted.
     */
    public static List<ChatConversation> createSampleConversations(ChatParticipant currentUser) {
        if(currentUser == null) {
            currentUser = new ChatParticipant("me", "");
            ChatService.getInstance().setCurrentParticipant(currentUser);
        }

        List<ChatConversation> conversations = new ArrayList<>();

        // Participants
        ChatParticipant participant2 = new ChatParticipant("2", "Taylor Brooks", "https://avatars.example/u/1005?v=3&s=120");
        ChatParticipant participant3 = new ChatParticipant("3", "Jordan Lee", "https://avatars.example/u/1003?v=3&s=120");
        ChatParticipant participant4 = new ChatParticipant("4", "Sam Rivera", "https://avatars.example/u/1002?v=3&s=120");
        ChatParticipant participant5 = new ChatParticipant("5", "Casey Morgan", "https://avatars.example/u/1004?v=3&s=120");

        // Properties
        ChatProperty home1 = new ChatProperty();
        home1.setListingId(4580247);
        home1.setPrice(269900);
        home1.setAddress("100 Example Street, Springfield");
        home1.setBedrooms(3);
        home1.setRating(2d);
        home1.setSquareFootage(2040);
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-3.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-4.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-5.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-6.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-7.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-8.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-9.jpg");
        home1.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-10.jpg");

        ChatProperty home2 = new ChatProperty();
        home2.setListingId(4580247);
        home2.setPrice(269900);
        home2.setAddress("200 Example Street, Springfield");
        home2.setBedrooms(3);
        home2.setRating(2d);
        home2.setSquareFootage(2040);
        home2.setFavorite(true);
        home2.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-1.jpg");
        home2.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-2.jpg");
        home2.addPhoto("https://listing-photos.example/1/l2x/5606/5606742-3.jpg");

        // Conversation 1
        ChatConversation conversation = new ChatConversation();
        conversation.setHash(UUID.randomUUID().toString());
        conversation.addParticipant(currentUser);
        conversation.addParticipant(participant2);

        // One Calendar serves all the conversations. The first uses the current time; later ones
        // set fixed fields on it, so unset fields such as seconds carry over from now.
        Calendar calendar = Calendar.getInstance();
        // Message times step by 1 ms from the base time, giving each message a distinct,
        // increasing time.
        conversation.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it and maybe go look at it!", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation.addMessage(new ChatMessage(participant2, "Yeah it looks really good. We should plan to check it outsoon if we can.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation.addMessage(new ChatMessage(currentUser, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));
        conversation.addMessage(new ChatMessage(currentUser, "Might be a fixer-upper", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 3)));
        conversation.addMessage(new ChatMessage(participant2, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime(), new Date(calendar.getTimeInMillis() + 4)));
        conversation.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 5)));
        conversation.addMessage(new ChatMessage(currentUser, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 6)));
        conversation.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 7)));

        // A message carrying the first sample property instead of text; its sent time is set
        // separately so it follows the text messages.
        ChatMessage propertyDraftMessage = new ChatMessage(participant2, UUID.randomUUID().toString(), home1);
        propertyDraftMessage.setSentTime(new Date(calendar.getTimeInMillis() + 8));
        conversation.addMessage(propertyDraftMessage);

        // Conversation 2
        ChatConversation conversation2 = new ChatConversation();
        conversation2.setHash(UUID.randomUUID().toString());

        conversation2.addParticipant(currentUser);
        conversation2.addParticipant(participant3);
        conversation2.addParticipant(participant4);

        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.JULY);
        calendar.set(Calendar.DATE, 11);
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 49);

        conversation2.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation2.addMessage(new ChatMessage(participant3, "Cool, let's go look at it.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation2.addMessage(new ChatMessage(participant4, "I hate it. It looks really dumb.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));

        propertyDraftMessage = new ChatMessage(currentUser, UUID.randomUUID().toString(), home2);
        propertyDraftMessage.setSentTime(new Date(calendar.getTimeInMillis() + 3));
        conversation2.addMessage(propertyDraftMessage);

        // Conversation 3
        ChatConversation conversation3 = new ChatConversation();
        conversation3.setHash(UUID.randomUUID().toString());

        conversation3.addParticipant(currentUser);
        conversation3.addParticipant(participant2);
        conversation3.addParticipant(participant4);

        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 21);
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 37);

        conversation3.addMessage(new ChatMessage(participant2, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation3.addMessage(new ChatMessage(participant4, "Cool, let's go look at it and decide once we get there.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));
        conversation3.addMessage(new ChatMessage(currentUser, "Sounds good to me. Let's make it happen asap", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 2)));

        // Conversation 4
        ChatConversation conversation4 = new ChatConversation();
        conversation4.setHash(UUID.randomUUID().toString());

        conversation4.addParticipant(currentUser);
        conversation4.addParticipant(participant2);
        conversation4.addParticipant(participant3);
        conversation4.addParticipant(participant4);

        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DATE, 26);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);

        conversation4.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis())));
        conversation4.addMessage(new ChatMessage(participant3, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), new Date(calendar.getTimeInMillis() + 1)));

        // Conversation 5
        ChatConversation conversation5 = new ChatConversation();
        conversation5.setHash(UUID.randomUUID().toString());

        conversation5.addParticipant(currentUser);
        conversation5.addParticipant(participant2);
        conversation5.addParticipant(participant3);
        conversation5.addParticipant(participant4);
        conversation5.addParticipant(participant5);

        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DATE, 27);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 55);

        // Fifty passes of 24 messages give 1200 messages, all with the same timestamp, to fill one
        // long conversation.
        for(int i = 0; i < 50; i++) {
            conversation5.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "Hey! I found this awesome house. Let's chat about it", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "The house is awesome. If we want we can look for a certain price range that will make it a little easier to find things for.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant5, "Might be a fixer-upper", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant4, "Cool, let's go look at it. If I keep adding text here we can make it really long and then it will wrap the text hopefully. We should asl have an ellipsize at the end of the really long message.", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant3, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies. Nec ac fermentum conubia urna, tellus etiam justo tortor mauris", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(currentUser, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi", UUID.randomUUID().toString(), calendar.getTime()));
            conversation5.addMessage(new ChatMessage(participant2, "Lorem ipsum dolor sit amet, pellentesque laoreet pulvinar mi volutpat auctor morbi, egestas tristique id risus, rutrum id non expedita metus, et a morbi ultricies.", UUID.randomUUID().toString(), calendar.getTime()));
        }

        // Added in build order to a plain list; setConversations later inserts them one at a time
        // into the sorted list.
        conversations.add(conversation);
        conversations.add(conversation2);
        conversations.add(conversation3);
        conversations.add(conversation4);
        conversations.add(conversation5);

        return conversations;
    }

    /**
     * Caches the participant and, when it is not null, writes its JSON to the "currentUser"
     * preference with apply, which saves in the background. Passing null clears only the cache;
     * the stored value stays, and getCurrentParticipant reloads it on the next call.
     */
    public void setCurrentParticipant(ChatParticipant participant) {
        this.currentParticipant = participant;

        if(this.currentParticipant != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentUser", ChatParticipant.toJson(this.currentParticipant));
            editor.apply();
        }
    }

    /**
     * Opens the onboarding screen with the action and state carried by the authentication
     * exception, which must not be null. The result returns to the activity's onActivityResult
     * with request code 99.
     */
    public static void startOnboarding(Activity activity, ChatAuthenticationException exception, boolean allowCancel) {
        Intent intent = new Intent(activity, ChatOnBoardingActivity.class);
        intent.putExtras(ChatOnBoardingActivity.createArguments(exception.getAction(), exception.getState(), allowCancel));
        activity.startActivityForResult(intent, 99);
    }

    /**
     * Sample-mode setup called from getInstance. It sets the sample user first so the generated
     * conversations use it, then loads them, which marks the conversations as loaded and posts an
     * update.
     */
    private static void initSampleData(ChatService service) {
        ChatParticipant currentUser = new ChatParticipant("1", "Alex Carter", "https://avatars.example/u/1001?v=3&s=120");
        service.setCurrentParticipant(currentUser);
        service.setConversations(ChatService.createSampleConversations(currentUser));
    }
}
