/*
 * Runs one photo request through MraApiRouter in the background, choosing the call by editType:
 * upload, delete, update or save photo order. The factory methods build upload, delete and update
 * tasks. toBundle stores a task's settings, and fromBundle rebuilds a task of any of the four
 * types from them with a new listener. The listener first gets onStarted with string resource ids.
 * It then gets onSuccess with editType and position, or onError with the exception. When the task
 * is cancelled, only onCancelled reaches it.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.StringResources;
import com.aldevex.apis.MraApiRouter;

import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

/**
 * Uploads, deletes or updates a property photo, or saves the photo order, using a background
 * thread.
 */
public class PhotoEditTask extends AsyncTask<String, Void, Exception> {

    /**
     * Set only by createDelete; the upload and update factories store -1.
     */
    private int position;
    // 0 = upload, 1 = delete, 2 = update, 3 = save photo order
    private int editType;
    private String filePath;
    private Map<String, String> params;
    private String requestUrl;
    private PhotoEditListener listener;

    private PhotoEditTask(int editType, String filePath, Map<String, String> params, int position,
                         String requestUrl, PhotoEditListener listener) {
        super();

        this.editType = editType;
        this.filePath = filePath;
        this.params = params;
        this.position = position;
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    public static PhotoEditTask createDelete(String requestUrl, int position,
                                             Map<String, String> params,
                                             PhotoEditListener listener) {
        return new PhotoEditTask(1, null, params, position, requestUrl,
            listener);
    }

    /**
     * An editType outside 0 to 3 yields 0.
     */
    int getProgressTitle() {
        int progressTitle = 0;
        switch(editType) {
            case 0:
                progressTitle = StringResources.upload_photo_progress;
                break;
            case 1:
                progressTitle = StringResources.delete_photo_progress;
                break;
            case 2:
                progressTitle = StringResources.update_photo_progress;
                break;
            case 3:
                progressTitle = StringResources.save_photo_order_progress;
                break;
        }
        return progressTitle;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putInt("editType", editType);
        b.putString("filePath", filePath);
        b.putString("requestUrl", requestUrl);
        // Only a HashMap is stored. Any other Map is left out, so fromBundle then restores null
        // params.
        if (params instanceof HashMap) {
            b.putSerializable("params", (HashMap<String,String>)params);
        }
        return b;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onPreExecute() {
        Timber.d("Edit photos task started");
        if (listener != null) {
            listener.onStarted(getProgressTitle(), getProgressMessage());
        }
    }

    int getProgressMessage() {
        return StringResources.photo_progress_message;
    }

    public static PhotoEditTask fromBundle(Bundle b, PhotoEditListener listener) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without editType rebuilds as an
        // upload.
        int pos = b.getInt("position");
        int editType = b.getInt("editType");
        String filePath = b.getString("filePath");
        String requestUrl = b.getString("requestUrl");
        HashMap<String, String> params = (HashMap<String, String>) b.getSerializable("params");

        PhotoEditTask task = null;
        // Returns null when the URL is empty or the type is not 0 to 3, so callers must check
        // before executing.
        if (!TextUtils.isEmpty(requestUrl) && (editType == 0 ||
            editType == 1 ||
            editType == 2 ||
            editType == 3)) {
            task = new PhotoEditTask(editType, filePath, params, pos, requestUrl,
                listener);
        }
        return task;
    }

    public static PhotoEditTask createUpdate(String requestUrl, Map<String, String> params,
                                             PhotoEditListener listener) {
        return new PhotoEditTask(2, null, params, -1, requestUrl,
            listener);
    }

    public static PhotoEditTask createUpload(String requestUrl, String photoPath,
                                             Map<String, String> params, PhotoEditListener listener) {
        return new PhotoEditTask(0, photoPath, params, -1, requestUrl,
            listener);
    }

    @Override
    public Exception doInBackground(String... strings) {
        try {
            MraApiRouter api = MraApiRouter.getInstance();
            switch(editType) {
                case 0:
                    api.submitRequest(requestUrl, filePath, params);
                    break;
                case 1:
                    api.submitParams(requestUrl, params);
                    break;
                case 3:
                    // Save photo order reads its value from the first execute argument. Executing
                    // with none throws inside the try and is reported through onError.
                    api.verifyAccess(requestUrl, strings[0]);
                    break;
                case 2:
                    api.updateContactFields(requestUrl, params);
                    break;
            }
            // Success is signalled by null. Any exception is returned rather than thrown so
            // onPostExecute can hand it to the listener on the main thread.
            return null;
        } catch(Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    @Override
    public void onPostExecute(Exception error) {
        // A cancelled task reports nothing here; its listener hears only onCancelled.
        if(!isCancelled()) {
            if (listener != null) {
                if (error == null) {
                    listener.onSuccess(editType, position);
                } else {
                    listener.onError(error);
                }
            }
        }
    }

    public interface PhotoEditListener {
        void onStarted(int titleResource, int messageResource);
        void onError(Exception error);
        void onSuccess(int editType, int position);
        void onCancelled();
    }
}
