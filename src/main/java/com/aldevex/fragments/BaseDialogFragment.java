/*
 * Base DialogFragment that runs either as a framed AlertDialog or as a plain dialog or embedded
 * view, chosen by the alertDialog flag, with the content always coming from the subclass through
 * createDialogView. onAttach builds a themed context matching that flag, which createAlertDialog
 * and onCreateView inflate with, so setAlertDialog has to be called before the fragment attaches.
 * Title and flag go into the saved-state bundle and come back in onCreate. The message helpers
 * build separate AlertDialogs held in currentDialog, which onDestroyView dismisses; their OK
 * button either closes this fragment or opens a login activity. An activity implementing
 * DialogHost is told of attach and detach.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import logging.util.Logger;

import com.aldevex.AppStyleIds;
import com.aldevex.ColorResources;
import com.aldevex.StringResources;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;

import java.lang.reflect.Field;

public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener,
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    static {
        try {
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Logger.error("Error getting mChildFragmentManager field", e);
        }
    }

    private AlertDialog currentDialog;
    private DialogHost host;
    private boolean adjustResize;
    private String title;
    private boolean alertDialog;
    private boolean dismissOnPause;

    private ContextThemeWrapper themeContext;

    protected BaseDialogFragment() {}

    /**
     * Alert-style instances dismiss their own dialog; others are closed by FragmentNavigator as a
     * back press on the fragment manager. Reached from the OK button of showMessageDialog when
     * finish is true.
     */
    protected void onErrorDismissed() {
        if (isAlertDialog()) {
            dismiss();
        } else {
            FragmentNavigator.onBackPressed(getFragmentManager());
        }
    }

    /**
     * Closes this fragment the same way: an alert-style dialog dismisses itself, an embedded one
     * pops the back stack.
     */
    public void dismissDialog() {
        onErrorDismissed();
    }

    /**
     * Closes this fragment as dismissDialog does.
     */
    protected void closeDialog() {
        onErrorDismissed();
    }

    /**
     * The dialog this fragment shows; null when it is embedded.
     */
    protected Dialog getCurrentDialog() {
        return getDialog();
    }

    /**
     * When set, the fragment is dismissed as soon as it pauses.
     */
    protected void setDismissOnPause(boolean dismissOnPause) {
        this.dismissOnPause = dismissOnPause;
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismissAllowingStateLoss is used because state may already be saved when onPause runs,
        // and a plain dismiss would then throw.
        if (dismissOnPause) {
            dismissAllowingStateLoss();
        }
    }

    protected void openLoginActivity() {
        if (getActivity() != null) {
            // The brand config value mraEnableChat decides which of the two login activities is
            // started.
            Class<?> loginActivityClass = BrandConfig.getInstance().getBoolean("mraEnableChat") ?
                    ChatOnBoardingActivity.class : AgentLoginActivity.class;
            Intent loginIntent = new Intent(getActivity(), loginActivityClass);
            // CLEAR_TASK has effect only with FLAG_ACTIVITY_NEW_TASK, which is not set here, so only
            // CLEAR_TOP applies and the login result comes back with request code 1.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivityForResult(loginIntent, 1);
        }
    }

    /**
     * Back hook for subclasses, where true means the press was handled. onKey forwards dialog back
     * presses here; false lets the dialog treat back as usual.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // alertDialog is read only here for the dialog's form, so it must be set before the dialog
        // is created.
        if (alertDialog) {
            return createAlertDialog(savedInstanceState);
        } else {
            return createDefaultDialog(savedInstanceState);
        }
    }

    protected Dialog createAlertDialog(Bundle savedInstanceState) {
        // themeContext is set only between onAttach and onDetach, so this must run while attached.
        AlertDialog.Builder adb = new AlertDialog.Builder(themeContext, AppStyleIds.Theme_AlertDialog);
        adb.setView(createDialogView(LayoutInflater.from(themeContext), null, savedInstanceState));
        adb.setOnKeyListener(this);
        if (!TextUtils.isEmpty(title)) {
            adb.setTitle(title);
        }
        // Runs after the view, key listener and title are set but before create, so anything a
        // subclass adds, such as buttons, ends up in the built dialog.
        configureBuilder(adb);
        AlertDialog dialog = adb.create();

        if (dialog != null && adjustResize){
            // let the dialog take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    protected void setAdjustResize(boolean adjustResize) {
        this.adjustResize = adjustResize;
    }

    protected void configureBuilder(AlertDialog.Builder builder) {
        // THIS METHOD IS USED TO MODIFY BUILDER
    }

    protected abstract View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public boolean showsActionBar() {
        return true;
    }

    public int getDefaultThemeId() {
        return FragmentNavigator.CONTAINER_ID;
    }

    public int getExtraThemeId(){
        return 0;
    }

    public boolean isAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(boolean alertDialog) {
        this.alertDialog = alertDialog;
    }

    public void setDialogTitle(final String titleText) {
        this.title = titleText;

        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    @Override
    public Context getContext() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getActivity() : super.getContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The theme follows alertDialog as it stands at attach time; changing the flag later does
        // not re-theme the inflated view.
        int style = alertDialog ? AppStyleIds.FragmentDialog_Alert : AppStyleIds.FragmentDialog;
        this.themeContext = new ContextThemeWrapper(activity, style);

        if (activity instanceof DialogHost) {
            this.host = (DialogHost) activity;
        }

        if (host != null) {
            host.onHostAttached();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty saved title becomes "", which createDefaultDialog and
        // createAlertDialog both treat as no title.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");

            if (TextUtils.isEmpty(title)) {
                this.title = "";
            }

            this.alertDialog = savedInstanceState.getBoolean("alert_dialog");
        }
    }

    public abstract int getTitleResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // As an alert dialog the content is given to the builder through setView in
        // createAlertDialog, so it is not inflated here. Otherwise the subclass view is inflated
        // with the themed inflater and becomes the fragment or plain dialog content.
        if (getShowsDialog() && alertDialog) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            LayoutInflater localInflater = inflater.cloneInContext(themeContext);
            view = createDialogView(localInflater, container, savedInstanceState);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes any open message dialog from the helpers so it does not outlive the view.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        // For a retained fragment the dismiss message is cleared, so destroying the view on
        // recreation does not dismiss the retained dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.themeContext = null;

        if (host != null) {
            host.onHostDetached();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_UP is acted on, so one back press calls onBackPressed once rather than on
        // both down and up; returning false lets the dialog handle back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return onBackPressed();
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        outState.putBoolean("alert_dialog", alertDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("onStart() was called");

        // Before Lollipop the title of the fragment's own dialog is tinted here; the helper
        // dialogs are tinted right after they are shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            BrandConfig.getInstance().tintDialogTitle(getResources(), getDialog(),
                    getResources().getColor(ColorResources.primary_color));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("onStop() was called");
    }

    public int getThemeId() {
        // Offline mode selects the alert theme id, otherwise the default one; subclasses can
        // override either.
        return FragmentNavigator.isOffline() ? getAlertThemeId() : getDefaultThemeId();
    }

    public int getAlertThemeId() {
        return FragmentNavigator.FRAGMENT_CONTAINER_ID;
    }

    public abstract String getDialogTag();

    protected Dialog createDefaultDialog(Bundle savedInstanceState) {
        // hide the title bar when no title is set
        setStyle(TextUtils.isEmpty(title) ? STYLE_NO_TITLE : STYLE_NORMAL, AppStyleIds.FragmentDialog);

        // setStyle has to come before this call because DialogFragment applies the stored style
        // while building the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    protected void showDialogResources(int titleId, int messageId) {
        showLocalizedDialog(titleId, messageId, false);
    }

    /**
     * Title and message both come from resources and are null while detached, in which case
     * showMessageDialog shows nothing anyway.
     */
    protected void showLocalizedDialog(int titleId, int messageId, boolean finish) {
        showMessageDialog(getResourceString(titleId), getResourceString(messageId), finish);
    }

    /**
     * The resulting dialog cannot be cancelled, and its OK button opens the login activity rather
     * than closing this fragment.
     */
    protected void showErrorDialog(int titleId, int messageId) {
        if (getActivity() != null) {
            showTitledMessage(titleId, getActivity().getString(messageId));
        }
    }

    protected void showErrorMessage(String message, boolean finish) {
        showMessageDialog(getResourceString(StringResources.error), message, finish);
    }

    /**
     * Does nothing when detached. The new dialog is stored in currentDialog so onDestroyView can
     * dismiss it. With finish true, OK also calls onErrorDismissed; with false, OK only closes the
     * message.
     */
    protected void showMessageDialog(final String title, String message, final boolean finish) {
        if (getActivity() != null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AppStyleIds.Theme_AlertDialog);

            alertDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(getString(StringResources.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(finish){
                                onErrorDismissed();
                            }
                        }
                    });

            currentDialog = alertDialogBuilder.create();
            currentDialog.show();
            int primaryColor = getResources().getColor(ColorResources.primary_color);
            BrandConfig.getInstance().tintDialogTitle(getResources(), currentDialog, primaryColor);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The androidx onAttach(Context) calls onAttach(Activity) for an activity host, so the
        // themed context and host are set before tracking. A screen is tracked only when a
        // subclass returns a name.
        if ((getAnalyticsScreenName() != null) && (getActivity() != null)) {
            HsAnalytics.trackScreen(getActivity(), getAnalyticsScreenName());
        }
    }

    protected String getAnalyticsScreenName() {
        return null;
    }

    /**
     * Returns null while detached, because getString needs an attached context.
     */
    protected String getResourceString(int messageId) {
        if (getActivity() != null) {
            return getString(messageId);
        } else {
            return null;
        }
    }

    protected void showErrorResource(int messageId, final boolean finish) {
        showLocalizedDialog(StringResources.error, messageId, finish);
    }

    /**
     * setCancelable(false) means back cannot close it; the only way out is OK, which starts the
     * login activity.
     */
    protected void showTitledMessage(int titleId, String message) {
        if (getActivity() != null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AppStyleIds.Theme_AlertDialog);

            alertDialogBuilder.setTitle(titleId)
                    .setMessage(message)
                    .setNeutralButton(StringResources.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLoginActivity();
                        }
                    })
                    .setCancelable(false);

            currentDialog = alertDialogBuilder.create();
            currentDialog.show();
            final int primaryColor = getResources().getColor(ColorResources.primary_color);

            BrandConfig.getInstance().tintDialogTitle(getResources(), currentDialog, primaryColor);
        }
    }

    /**
     * Callback for the host activity: onHostAttached runs from onAttach and onHostDetached from
     * onDetach.
     */
    public interface DialogHost {
        public void onHostAttached();
        public void onHostDetached();
    }
}
