/*
 * Turns server JSON into chat objects: a participant from a profile payload, a set of contacts
 * from a URL-encoded string, an error message from an "errors" array, and onboarding scripts from
 * a "script" array. A script is built from its end backwards: each action array, whose first
 * element names its type, becomes an OnBoardingAction that holds the action after it, and the
 * chain ends in an OnBoardingTerminator by default. buildAction and buildActionsBlock call each
 * other, so nested "actions" arrays are spliced into the same chain. Session ids are written to
 * the app preferences under "phpSessionId". Most failures are caught and become null, an empty set
 * or an empty message.
 */
package com.aldevex.chat.utils

import android.text.TextUtils

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.aldevex.BaseApplication
import com.aldevex.chat.ContactsHelper
import com.aldevex.chat.models.ChatParticipant
import com.aldevex.chat.models.ChatProfile
import com.aldevex.chat.on_boarding.models.OnBoardingAction
import com.aldevex.chat.on_boarding.models.OnBoardingAction.ActionType
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet
import com.aldevex.chat.on_boarding.models.OnBoardingButtons
import com.aldevex.chat.on_boarding.models.OnBoardingChooseAuthType
import com.aldevex.chat.on_boarding.models.OnBoardingConstant
import com.aldevex.chat.on_boarding.models.OnBoardingDeepLink
import com.aldevex.chat.on_boarding.models.OnBoardingDictionary
import com.aldevex.chat.on_boarding.models.OnBoardingEvent
import com.aldevex.chat.on_boarding.models.OnBoardingGetField
import com.aldevex.chat.on_boarding.models.OnBoardingGetPref
import com.aldevex.chat.on_boarding.models.OnBoardingGuessName
import com.aldevex.chat.on_boarding.models.OnBoardingIdentity
import com.aldevex.chat.on_boarding.models.OnBoardingList
import com.aldevex.chat.on_boarding.models.OnBoardingMergeDictionaries
import com.aldevex.chat.on_boarding.models.OnBoardingMessage
import com.aldevex.chat.on_boarding.models.OnBoardingRemoveFields
import com.aldevex.chat.on_boarding.models.OnBoardingRequest
import com.aldevex.chat.on_boarding.models.OnBoardingSetFields
import com.aldevex.chat.on_boarding.models.OnBoardingSetPref
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons
import com.aldevex.chat.on_boarding.models.OnBoardingSupports
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch
import com.aldevex.exceptions.AldeVexException

import kotlinx.serialization.json.Json

import timber.log.Timber

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashSet

import org.json.JSONException
import org.json.JSONObject

object ChatJsonParser {

    /**
     * The "value" lookup sits outside the try, so a missing "value" object throws JSONException to
     * the caller. Any failure while decoding or building is logged and gives null.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseParticipant(json: JSONObject): ChatParticipant? {
        val participantJson = json.getJSONObject("value")
        try {
            // Kotlinx Serialization deserialization
            val json = Json { ignoreUnknownKeys = true; isLenient = true }
            val profile = json.decodeFromString(ChatProfile.serializer(), participantJson.toString())

            // A null participantId returns null before any session id is saved.
            val id = profile.participantId ?: return null
            // a missing session id ends up in the catch below
            saveSessionId(profile.phpSessionId!!)
            val participant = ChatParticipant(
                id, profile.name, profile.imageUrl, profile.email, profile.phone
            )
            participant.setDeviceToken(profile.deviceToken)
            participant.setAgentId(profile.agentId)
            return participant

        } catch (e: Exception) {
            Timber.e(e)
        }
        return null
    }

    /**
     * Empty ids are skipped, so a previously saved session is not replaced with an empty string;
     * apply() writes the change asynchronously.
     */
    private fun saveSessionId(phpSessionId: String) {
        Timber.d("Saving PhpSessionId")
        if (!(phpSessionId.isEmpty())) {
            val prefs = BaseApplication.getPreferences().edit()
            prefs.putString("phpSessionId", phpSessionId)
            prefs.apply()
        }
    }

    @JvmStatic
    fun saveSessionFromJson(valueObject: JSONObject) {
        // optString returns "" for a missing key, so a payload without "php-session-id" stores
        // nothing.
        saveSessionId(valueObject.optString("php-session-id"))
    }


    // helper functions

    @JvmStatic
    fun buildActionsBlock(actions: JsonArray, nextAction: OnBoardingAction): OnBoardingAction {
        // Index 0 holds the "actions" name, so the loop stops at 1. Walking from the end makes
        // each built action the next of the one before it, so the chain runs in array order.
        // Example: ["actions", A, B] with next N builds B→N first, then A→B, and returns A.
        // Elements that are not arrays are skipped, and with no elements nextAction is returned
        // unchanged.
        var action = nextAction
        for (i in actions.size() - 1 downTo 1) {

            val actionNode = actions[i]
            if (actionNode.isJsonArray) {
                action = buildAction(actionNode.asJsonArray, action)
            }
        }
        return action
    }

    /**
     * Each "errors" entry is either an array of strings or a single string. getJSONArray throws on
     * a plain string, and the inner catch then reads it with getString. A "\n" is added only
     * between entries. Example: errors [["a","b"],"c"] gives "a\nb\nc". A missing "errors" array
     * gives an exception with an empty message.
     */
    @JvmStatic
    fun buildErrorException(messagesObject: JSONObject): AldeVexException {
        val errorBuilder = StringBuilder()

        try {
            val errors = messagesObject.getJSONArray("errors")
            var i = 0
            val lenI = errors.length()
            while (i < lenI) {
                try {
                    val arrayError = errors.getJSONArray(i)

                    var j = 0
                    val lenj = arrayError.length()
                    while (j < lenj) {
                        if (errorBuilder.length > 0) {
                            errorBuilder.append("\n")
                        }
                        errorBuilder.append(arrayError.getString(j))
                        j++
                    }
                } catch (e: JSONException) {
                    val error = errors.getString(i)
                    if (errorBuilder.length > 0) {
                        errorBuilder.append("\n")
                    }
                    errorBuilder.append(error)
                }

                i++
            }
        } catch (ignored: JSONException) {
        }

        return AldeVexException(errorBuilder.toString())
    }

    /**
     * The input is URL-decoded, then split into contacts on "/" and into fields on "&". Empty
     * input returns an empty set. A malformed percent escape makes URLDecoder throw
     * IllegalArgumentException before any contact is read, so the set comes back empty.
     */
    @JvmStatic
    fun parseContacts(contactsParam: String): Set<ChatParticipant> {
        val set = HashSet<ChatParticipant>()

        if (!TextUtils.isEmpty(contactsParam)) {
            try {
                // Decode the string
                val contactsString = URLDecoder.decode(contactsParam, "utf-8")

                // contacts are separated by "/"
                val contacts = contactsString.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                var sms = ""
                var email = ""
                var userId = ""
                var agentId = ""
                var mlsId = ""


                // loop through each contact
                for (contact in contacts) {

                    // find all items split by '&'
                    val parameters = contact.split("&".toRegex()).dropLastWhile { it.isEmpty() }

                    // loop through the parameters in this contact
                    for (param in parameters) {
                        if (!TextUtils.isEmpty(param)) {
                            // Keys are matched with contains rather than by prefix, so the order
                            // of the tests matters. "agent_mls_id" must be tested before "mls_id"
                            // because it contains that text. Example: "agent_mls_id=7" takes the
                            // agent branch and yields "7".
                            if (param.contains("profile")) {
                                userId = param.replace("profile=", "")
                            } else if (param.contains("sms")) {
                                sms = param.replace("sms=", "")
                            } else if (param.contains("email")) {
                                email = param.replace("email=", "")
                            } else if (param.contains("agent_mls_id")) {
                                agentId = param.replace("agent_mls_id=", "")
                            } else if (param.contains("mls_id")) {
                                mlsId = param.replace("mls_id=", "")
                            }
                        }
                    }

                    // a contact needs at least a phone number (sms) or a user id
                    if (!TextUtils.isEmpty(sms) || !TextUtils.isEmpty(userId)) {
                        // The participant starts with an empty name and image, and the object
                        // returned by enrichParticipant is the one that gets the mls ids and goes
                        // into the set. Entries are de-duplicated by ChatParticipant's own
                        // equality.
                        var participant = ChatParticipant(
                            userId, "", "", email, sms, "")

                        participant = ContactsHelper.enrichParticipant(BaseApplication.app, participant)

                        participant.setAgentMlsId(agentId)
                        participant.setMlsId(mlsId)
                        set.add(participant)

                        // reset the parsed fields
                        sms = ""
                        email = ""
                        userId = ""
                        agentId = ""
                        mlsId = ""
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        return set
    }

    /**
     * Null data, or data without a "script" array, gives null. The org.json array is serialized
     * and reparsed with Gson because buildAction works on Gson JsonArray nodes.
     */
    @JvmStatic
    fun buildScript(data: JSONObject?, next: OnBoardingAction = OnBoardingTerminator()): OnBoardingAction? {
        return if (data == null) {
            null
        } else try {
            val jsonScript = data.getJSONArray("script").toString()
            val jsonTree = JsonParser().parse(jsonScript)
            buildAction(jsonTree.asJsonArray, next)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Element 0 must be a primitive that names the action type. A null or empty array, a
     * non-primitive head, or an unrecognized name returns next unchanged, so an unknown action
     * drops out without breaking the chain. Every other case wraps next in a new action.
     */
    @JvmStatic
    fun buildAction(actionNode: JsonArray?, next: OnBoardingAction): OnBoardingAction {

        if (actionNode == null || actionNode.size() == 0) return next
        if (!actionNode[0].isJsonPrimitive) return next

        val actionString = actionNode[0].asString
        val actionType = ActionType.getActionType(actionString) ?: return next
        return when (actionType) {
            ActionType.ACTION_SHEET -> OnBoardingActionSheet(actionNode, next)
            // Recurses through buildActionsBlock, which calls back here for each nested array, so
            // blocks can nest to any depth.
            ActionType.ACTIONS -> buildActionsBlock(actionNode, next)
            ActionType.BUTTON -> OnBoardingButtons(actionNode, next)
            ActionType.CHOOSE_AUTH_TYPE -> OnBoardingChooseAuthType(actionNode, next)
            // Only element 1, the constant's value, is passed on, not the whole array.
            ActionType.CONSTANT -> OnBoardingConstant(actionNode[1], next)
            ActionType.DEEP_LINK_WHEN_COMPLETE -> OnBoardingDeepLink(actionNode, next)
            ActionType.DICTIONARY -> OnBoardingDictionary(actionNode, next)
            ActionType.EVENT -> OnBoardingEvent(actionNode, next)
            ActionType.GET_FIELD -> OnBoardingGetField(actionNode, next)
            ActionType.GET_PREF -> OnBoardingGetPref(actionNode, next)
            // GUESS_NAME and IDENTITY take nothing from the array, only the following action.
            ActionType.GUESS_NAME -> OnBoardingGuessName(next)
            ActionType.IDENTITY -> OnBoardingIdentity(next)
            ActionType.LIST -> OnBoardingList(actionNode, next)
            ActionType.MERGE_DICTIONARIES -> OnBoardingMergeDictionaries(actionNode, next)
            ActionType.MESSAGE -> OnBoardingMessage(actionNode, next)
            ActionType.REMOVE_FIELDS -> OnBoardingRemoveFields(actionNode, next)
            // REQUEST and REQUEST_NO_SCRIPT share one class, and the flag is true only for
            // REQUEST.
            ActionType.REQUEST -> OnBoardingRequest(actionNode, next, true)
            ActionType.REQUEST_NO_SCRIPT -> OnBoardingRequest(actionNode, next, false)
            ActionType.SET_FIELDS -> OnBoardingSetFields(actionNode, next)
            ActionType.SET_PREF -> OnBoardingSetPref(actionNode, next)
            ActionType.SUPPORTS -> OnBoardingSupports(actionNode, next)
            ActionType.STACKED_BUTTONS -> OnBoardingStackedButtons(actionNode, next)
            ActionType.USER_INPUT -> OnBoardingUserInput(actionNode, next)
            ActionType.WAIT_FOR_FIRST_LAUNCH_DETAILS -> OnBoardingWaitForFirstLaunch(actionNode, next)
            else -> next
        }

    }

    /**
     * Same as buildScript with its default OnBoardingTerminator as the end of the chain.
     */
    @JvmStatic
    fun buildDefaultScript(data: JSONObject?): OnBoardingAction? {
        return buildScript(data)
    }
}
