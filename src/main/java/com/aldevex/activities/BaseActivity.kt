/*
 * Common base for the app's activities. It wraps the base context with ViewPump, sets the screen
 * orientation and starts the review prompt in onCreate, and ties session, login and agent-refresh
 * checks to start and stop. While resumed it is registered on the push event bus, so a WebUrlEvent
 * opens a web dialog fragment; pausing unregisters it and dismisses the error dialog. The active
 * flag is true between onStart and onStop and gates error dialogs. Subclasses adjust behaviour
 * through the open hooks and protected helpers.
 */
package com.aldevex.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color.argb
import android.graphics.Color.blue
import android.graphics.Color.green
import android.graphics.Color.red
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.aldevex.AppStyleIds
import com.aldevex.BaseApplication
import com.aldevex.ColorResources
import com.aldevex.StringResources
import com.aldevex.ViewIds
import com.aldevex.agent.AgentBranding
import com.aldevex.analytics.HsAnalytics
import com.aldevex.config.BrandConfig
import com.aldevex.events.PushEventBus
import com.aldevex.events.WebUrlEvent
import com.aldevex.fragments.BaseWebFragment
import com.aldevex.fragments.FragmentNavigator
import com.aldevex.account.AccountState
import com.aldevex.auth.AuthCallback
import com.aldevex.auth.dialog.CredentialStore
import com.aldevex.tasks.AgentTask
import com.aldevex.viewmodel.AskForReviewPreferences
import com.aldevex.viewmodel.AskForReviewViewModel
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlin.math.min
import timber.log.Timber

@Suppress("unused")
open class BaseActivity: AppCompatActivity() {
    companion object {
        private val TAG = BaseActivity::class.java.simpleName
    }

    /**
     * Holds only the latest error dialog; showErrorDialog replaces it and onPause dismisses it.
     */
    private var alertDialog: AlertDialog? = null
    private var active: Boolean = false
    /**
     * Read only by setOrientation, which runs once in onCreate, so subclasses must call
     * setMAllowRotation before super.onCreate for it to take effect.
     */
    private var allowRotation: Boolean = false
    private val askForReviewViewModel: AskForReviewViewModel by viewModels()
    val askForReviewVM
        get() = askForReviewViewModel

    private fun checkAgentDataUpdate() {
        if (AgentBranding.isUpdateCheckDue()) {
            val agentId = BaseApplication.getPreferences().getString("agentId", null)
            Timber.d("Attempting to update agent information for agent id: $agentId")
            // A stored id of "0" is treated the same as no agent, so no load is attempted.
            if (agentId != null && "0" != agentId) {
                AgentTask.loadAgent(agentId, true)
            }
        } else {
            Timber.d("No agent update needed yet. Too soon after last check")
        }
    }

    private fun setOrientation() {
        // From API 26 on, activities with a translucent window theme return here and request no
        // orientation at all.
        if (Build.VERSION.SDK_INT >= 26) {
            val typeValue = TypedValue()
            theme.resolveAttribute(android.R.attr.windowIsTranslucent, typeValue, true)
            if (typeValue.data != 0) {
                return
            }
        }
        // Tablets, and activities that allowed rotation, follow the sensor; every other case is
        // locked to portrait.
        requestedOrientation = when {
            BaseApplication.isTablet -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            allowRotation -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    protected open fun getCalligraphyContext(newBase: Context): Context {
        return ViewPumpContextWrapper.wrap(newBase)
    }

    /**
     * Every activity context passes through getCalligraphyContext, so a subclass can override that
     * hook to change or skip the wrapping.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(getCalligraphyContext(newBase))
    }

    protected fun setMAllowRotation(allow: Boolean) {
        allowRotation = allow
    }

    protected fun setStatusBarColor(color: Int) {
        // tint statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each channel is scaled to 60% to darken the status bar, e.g. a red of 200 becomes
            // 120; alpha is forced to 255.
            val r = min(255f, red(color) * 0.6f).toInt()
            val g = min(255f, green(color) * 0.6f).toInt()
            val b = min(255f, blue(color) * 0.6f).toInt()
            window.statusBarColor = argb(255, r, g, b)
            // The translucent status flag is cleared so the opaque color set above is applied.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    protected open fun checkVerifyLogin() {
        if (AccountState.isLoginCallRequired()) {
            Timber.d("Login call required")
            AccountState.performLogin()
        }
    }

    protected fun closeAllDrawers() {
        // An activity without a drawer_layout view gets null here, and nothing happens.
        val drawer = findViewById<DrawerLayout>(ViewIds.drawer_layout)
        drawer?.closeDrawers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tablet status is refreshed before setOrientation reads it, and the orientation is
        // requested before super.onCreate.
        BaseApplication.updateIsTablet(this)
        setOrientation()
        if (BaseApplication.CRASH_REPORTING_ENABLED) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Crash reports are tagged with the stored username, or with an empty string when none
            // is saved.
            val username = BaseApplication.getPreferences().getString("username", "") ?: ""
            crashlytics.setUserId(username)
        }
        super.onCreate(savedInstanceState)

        // The review observer is bound to this activity's lifecycle, after super.onCreate.
        setupReviews()
    }

    @Suppress("unused")
    fun onEvent(e: WebUrlEvent) {
        handleWebUrlEvent(e.url, e.titleId)
    }

    override fun onPause() {
        super.onPause()
        // Events arrive only between onResume and onPause, because registration is undone here.
        PushEventBus.unregister(this)
        dismissDialog()
    }

    override fun onResume() {
        super.onResume()
        PushEventBus.register(this)
    }

    override fun onStart() {
        super.onStart()
        // The session is marked started here and ended in onStop, where that call comes before the
        // superclass call.
        BaseApplication.updateSessionStart(applicationContext, true)
        active = true
        // Login and agent checks run on every start, including each return from the background.
        checkVerifyLogin()
        checkAgentDataUpdate()
    }


    override fun onStop() {
        BaseApplication.updateSessionStart(applicationContext, false)
        super.onStop()
        active = false
    }

    protected open fun dismissDialog() {
        // Dismisses only an existing dialog; the reference is kept afterwards.
        if (alertDialog != null) {
            alertDialog?.dismiss()
        }
    }

    protected fun isActive() = active

    protected open fun setupReviews() {
        askForReviewVM.askForReview.observe(this, Observer {
            // The prompt appears only when take() returns true; a false or null result is ignored.
            if (it.take() == true) {
                // The prompt date is recorded before the dialog is shown, whichever button is then
                // chosen.
                AskForReviewPreferences.setLastPromptForAppReviewDate(this)
                // The positive and negative buttons set dontAskForReviewAgain to true, and the
                // neutral button sets it to false.
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(StringResources.ask_for_review_dialog_title)
                    .setMessage(StringResources.ask_for_review_dialog_message)
                    .setPositiveButton(StringResources.ask_for_review_dialog_positive_text) { dialog, which ->
                        askForReviewVM.dontAskForReviewAgain.value = true
                        // Starting the market URI can throw when no app handles it, so a toast is
                        // shown instead; the flag is already set in either case.
                        try{
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)))
                        } catch(e:Exception) {
                            Toast.makeText(this, "Please install Google Play on your device", Toast.LENGTH_SHORT).show()
                        }
                        // Tracked whether or not the store could be opened.
                        HsAnalytics.trackWithAnnotation("menu", "rate our app")
                    }
                    .setNeutralButton(StringResources.ask_for_review_dialog_neutral_text) { dialog, which ->
                        askForReviewVM.dontAskForReviewAgain.value = false
                    }
                    .setNegativeButton(StringResources.ask_for_review_dialog_negative_text) { dialog, which ->
                        askForReviewVM.dontAskForReviewAgain.value = true
                    }
                    .show()
            }
        })
    }

    protected fun startAgentLoginActivity() {
        startAgentLoginActivity(false)
    }

    protected fun showErrorDialog(message: String, closeWindow: Boolean) {
        val title = getString(StringResources.error)
        showErrorDialog(title, message, closeWindow)
    }

    protected fun showErrorDialog(title: String, message: String, closeWindow: Boolean) {
        // Nothing is shown unless the activity is between onStart and onStop, so errors raised
        // while it is in the background are dropped.
        if (active) {
            val builder = AlertDialog.Builder(this, AppStyleIds.Theme_AlertDialog)
            builder.setTitle(title).setMessage(message)
                .setNeutralButton(getString(StringResources.ok)) { _, _ ->
                    if (closeWindow) {
                        finish()
                    }
                }
            // Any dialog still showing is dismissed before the new one replaces the reference.
            if (alertDialog != null && alertDialog!!.isShowing) {
                dismissDialog()
            }
            alertDialog = builder.create()
            alertDialog?.show()
            // tint the title
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)    {
                val primaryColor = ContextCompat.getColor(this, ColorResources.primary_color)

                val brandConfig = BrandConfig.getInstance()
                brandConfig.tintDialogTitle(resources, alertDialog, primaryColor)
            }
        }
    }

    private fun startAgentLoginActivity(expiredTrial: Boolean) {
        val activityClass = when {
            // Chat onboarding replaces agent login when the brand config flag mraEnableChat is on.
            BrandConfig.getInstance().getBoolean("mraEnableChat") -> ChatOnBoardingActivity::class.java
            else -> AgentLoginActivity::class.java
        }
        val intent = Intent(this@BaseActivity, activityClass)
        intent.putExtra("expiredTrial", expiredTrial)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Started for a result with request code 1; the no-argument overload always passes
        // expiredTrial as false.
        startActivityForResult(intent, 1)
    }

    protected fun showMlsAuthenticationDialog(callback: AuthCallback) {
        // Delegates to CredentialStore with this activity's fragment manager and passes the
        // callback through unchanged.
        CredentialStore.requireAuthentication(this, supportFragmentManager, callback)
    }

    private fun handleWebUrlEvent(url: String, titleId: Int) {
        // The event's URL and title resource become a web dialog fragment, and any open navigation
        // drawer is closed after it is shown.
        val webDialog = BaseWebFragment.newInstance(url, titleId, "web")
        FragmentNavigator.showDialogWithTransition(supportFragmentManager, webDialog)
        closeAllDrawers()
    }
}
