/*
 * Sends a copy of the recipient list to the chat server in the background and hands the
 * verifications to the listener on the main thread. The listener always gets a list, never null,
 * since any failure becomes an empty one.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the chat server who the numbers of new recipients belong to. A failed check gives an empty
 * list, so sending is not blocked by it.
 */
public class ContactVerifyTask extends AsyncTask<Void, Void, List<ContactVerification>> {

    public interface ContactVerifyListener {
        void onVerified(List<ContactVerification> verifications);
    }

    private final List<ChatParticipant> participants;
    private final ContactVerifyListener listener;

    public ContactVerifyTask(List<ChatParticipant> participants, ContactVerifyListener listener) {
        // Copied so that changes to the caller's list after construction do not reach the request
        // running in the background.
        this.participants = new ArrayList<>(participants);
        this.listener = listener;
    }

    @Override
    protected List<ContactVerification> doInBackground(Void... params) {
        OperationResult<List<ContactVerification>> result = ChatApiClient.createForm().verifyContacts(participants);
        // Both an error and a success without a value end here.
        if (result.hasError() || result.getValue() == null) {
            return new ArrayList<>();
        }
        return result.getValue();
    }

    @Override
    protected void onPostExecute(List<ContactVerification> verifications) {
        // A null listener drops the result.
        if (listener != null) {
            listener.onVerified(verifications);
        }
    }
}
