/*
 * Shows a mortgage request form inside a dialog and submits it on a background task.
 * createDialogView adds a MortgageRequestView to the layout and registers this fragment as its
 * submit listener. onSubmitClicked then starts a SubmitLeadTask with the form fields and the
 * annotation read from the arguments. The task posts the fields form-encoded and reports the
 * outcome in an alert whose Close button finishes the activity, logging an analytics event on
 * success. onStop cancels a running task and hides the keyboard.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.listingdetails.views.MortgageRequestView;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressTextView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MortgageRequestFormFragment extends BaseDialogFragment
        implements MortgageRequestView.OnSubmitButtonClickedListener
{
    public static final String TAG = MortgageRequestFormFragment.class.getSimpleName();
    /**
     * Most recent submission; onStop cancels it if it is still running.
     */
    private SubmitLeadTask submitTask;
    /**
     * Listing context read from the arguments; it stays null when newInstance received none.
     */
    private HomeAnnotation annotation;
    private ViewGroup formContainer;

    /**
     * Arguments are attached only for a non-null annotation, so onCreate leaves annotation null
     * otherwise.
     */
    public static MortgageRequestFormFragment newInstance(HomeAnnotation annotation)
    {
        MortgageRequestFormFragment dialog = new MortgageRequestFormFragment();
        if (annotation != null)
        {
            Bundle args = new Bundle(1);
            args.putParcelable("annotation", annotation);
            dialog.setArguments(args);
        }
        return dialog;
    }

    @Override
    public int getTitleResId()
    {
        return StringResources.mortgage_lead_form_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            annotation = (HomeAnnotation) args.getParcelable("annotation");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        TaskUtils.cancelIfRunning(submitTask, true);
        KeyboardUtils.hideKeyboard(formContainer);
    }

    @Override
    public String getDialogTag()
    {
        return TAG;
    }

    /**
     * The form view is created in code, padded on all sides by large_padding and added to
     * form_container.
     */
    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        formContainer =
                (ViewGroup) inflater.inflate(LayoutRes.fragment_mortgage_request_form, container, false);
        ViewGroup mraContainer = (ViewGroup) formContainer.findViewById(ViewIds.form_container);
        MortgageRequestView mra = new MortgageRequestView(inflater.getContext());
        int padding = getResources().getDimensionPixelOffset(DimenRes.large_padding);
        mra.setPadding(padding, padding, padding, padding);
        mraContainer.addView(mra);
        mra.setOnSubmitButtonClickedListener(this);
        return formContainer;
    }

    @Override
    public void onSubmitClicked(ProgressTextView submitButton, Map<String, String> formData, HomeAnnotation annotation)
    {
        // The fragment's own annotation is submitted, not the one passed by the view
        submitTask = new SubmitLeadTask(getActivity(), submitButton, formData, this.annotation);
        // Each click starts a new task and replaces the reference, so onStop cancels only the
        // latest one.
        submitTask.execute();
    }

    /**
     * Returns null for success or an AldeVexException carrying the message to show. The activity
     * and button are held through weak references, so each callback checks them for null.
     */
    static class SubmitLeadTask extends AsyncTask<String, Void, Exception>
    {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<ProgressTextView> viewRef;
        private final Map<String, String> formFields;
        private final HomeAnnotation annotation;
        private final String errorMessage;

        SubmitLeadTask(Activity activity, ProgressTextView submitButton, Map<String, String> formFields,
                HomeAnnotation annotation)
        {
            this.formFields = formFields;
            this.activityRef = new WeakReference<Activity>(activity);
            this.viewRef = new WeakReference<ProgressTextView>(submitButton);
            this.annotation = annotation;
            // The fallback error text is read here on the calling thread, so doInBackground needs
            // no activity; the constructor requires a non-null activity.
            errorMessage = activity.getString(StringResources.mortgage_request_error_message);
        }

        @Override
        protected void onPreExecute()
        {
            // Blocks repeat taps and shows the progress text while the request runs.
            ProgressTextView v = viewRef.get();
            if (v != null)
            {
                v.setClickable(false);
                v.showLoading(true, v.getContext().getString(StringResources.mortgage_lead_submit_progress_text));
            }
        }

        @Override
        protected Exception doInBackground(String... params)
        {
            try
            {
                // Example: with base URL u, mlsId 42 and mls ABC, the request goes to u/42/ABC; an
                // empty or missing mls leaves it at u.
                String url = BrandConfig.getInstance().getStringValue("mraMortgageRequestUrl");
                if (annotation != null && !TextUtils.isEmpty(annotation.getMls()))
                {
                    url += "/" + annotation.getMlsId() + "/" + annotation.getMls();
                }
                ResponseStatus status =
                        BaseHttpService.createWithType(ContentType.FORM_URL_ENCODED).requestParsed(url, formFields,
                                BaseHttpService.HttpMethod.POST, new FormResponseMapper());
                // A null status counts as success. An error status returns the server message, or
                // the fallback text when that message is null.
                if (status != null && status.hasErrorStatus())
                {
                    String message = status.getMessage();
                    return new AldeVexException(message == null ? errorMessage : message);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception from building the URL or making the request becomes the fallback
                // message.
                return new AldeVexException(errorMessage);
            }
            return null;
        }

        /**
         * Restores the button so the form can be submitted again after cancellation.
         */
        @Override
        protected void onCancelled()
        {
            ProgressTextView view = viewRef.get();
            if (view != null)
            {
                view.setIsLoading(false);
                view.setClickable(true);
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            // Clickability is restored only in onCancelled; after a completed request, the alert's
            // Close button finishes the activity.
            ProgressTextView view = viewRef.get();
            if (view != null)
            {
                view.setIsLoading(false);
            }
            final Activity activity = activityRef.get();
            if (activity != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (result == null)
                {
                    builder.setTitle(StringResources.mortgage_request_success_title);
                    builder.setMessage(StringResources.mortgage_request_success_message);
                }
                else
                {
                    builder.setTitle(StringResources.mortgage_request_error_title);
                    builder.setMessage(result.getMessage());
                }
                builder.setPositiveButton(StringResources.close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.finish();
                    }
                });
                builder.show();
            }
            // Tracked only on success, and even when the activity is gone.
            if (result == null)
            {
                HsAnalytics.trackWithAnnotation("mortgage calculator", "submit lead form", null, null, null,
                        annotation);
            }
        }
    }
}
