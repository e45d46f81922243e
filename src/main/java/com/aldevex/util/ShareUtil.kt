/*
 * Shares the app, or a supplied link, through an Android share chooser whose text is tailored to
 * each receiving app. shareAppWithTask either starts a task, when a short-code key is configured,
 * or calls shareApp directly. shareApp derives a title and message from brand config, agent
 * branding and string resources, records analytics, then hands off to startShareChooser. Below API
 * 29 the chooser lists one labeled intent per exported ACTION_SEND handler: email clients other
 * than the default SMS app get the HTML type and any rendered HTML, listed social apps get social
 * text, and the rest get the link. appTypeForPackage separately maps a package name to a share
 * category.
 */
package com.aldevex.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.os.Build
import android.os.Parcelable
import android.provider.Telephony
import android.text.TextUtils
import com.aldevex.BaseApplication
import com.aldevex.StringResources
import com.aldevex.agent.AgentBranding
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.analytics.SegmentEvent
import com.aldevex.config.BrandConfig
import com.aldevex.models.ShareInfo
import com.aldevex.tasks.ShareAppTask
import timber.log.Timber

open class ShareUtil {
    /**
     * Share categories; OTHER covers every package not named in appTypeForPackage's table.
     */
    enum class ShareAppType {
        EMAIL,
        FACEBOOK,
        TEXT_MESSAGE,
        TWITTER,
        OTHER
    }

    companion object {
        @JvmStatic
        fun appTypeForPackage(packageName: String) : ShareAppType {
            // Matches the exact package string, case-sensitively; for example "com.whatsapp"
            // yields TEXT_MESSAGE while any unlisted package yields OTHER.
            return when(packageName) {
                "ch.protonmail.android" -> ShareAppType.EMAIL
                "com.android.email" -> ShareAppType.EMAIL
                "com.easilydo.mail"  -> ShareAppType.EMAIL
                "com.fsck.k9"  -> ShareAppType.EMAIL
                "com.google.android.gm"  -> ShareAppType.EMAIL
                "com.my.mail"  -> ShareAppType.EMAIL
                "com.microsoft.office.outlook"  -> ShareAppType.EMAIL
                "com.samsung.android.email.provider"  -> ShareAppType.EMAIL
                "com.trtf.blue"  -> ShareAppType.EMAIL
                "com.yahoo.mobile.client.android.mail"  -> ShareAppType.EMAIL
                "me.bluemail.mail"  -> ShareAppType.EMAIL
                "com.facebook.katana" -> ShareAppType.FACEBOOK
                "com.google.android.apps.messaging" -> ShareAppType.TEXT_MESSAGE
                "com.tencent.mm" -> ShareAppType.TEXT_MESSAGE // WeChat
                "org.telegram.messenger" -> ShareAppType.TEXT_MESSAGE
                "com.android.mms" -> ShareAppType.TEXT_MESSAGE
                "com.facebook.orca" -> ShareAppType.TEXT_MESSAGE // Facebook Messenger
                "com.google.android.talk" -> ShareAppType.TEXT_MESSAGE // Google Talk
                "com.textra" -> ShareAppType.TEXT_MESSAGE
                "xyz.klinker.messenger" -> ShareAppType.TEXT_MESSAGE
                "com.whatsapp" -> ShareAppType.TEXT_MESSAGE
                "com.mill_e.twitterwrapper" -> ShareAppType.TWITTER // Twitter wrapper
                "com.twitter.android" -> ShareAppType.TWITTER
                "com.handmark.tweetcaster" -> ShareAppType.TWITTER
                "com.klinker.android.twitter_l" -> ShareAppType.TWITTER
                "org.mariotaku.twidere" -> ShareAppType.TWITTER
                "com.levelup.touiteur" -> ShareAppType.TWITTER // Levelup Touiteur
                "com.twidroid" -> ShareAppType.TWITTER // Twidroid
                "it.mvilla.android.fenix" -> ShareAppType.TWITTER // Fenix
                "com.aaplab.robird" -> ShareAppType.TWITTER
                else -> ShareAppType.OTHER
            }
        }

        @JvmStatic
        fun shareAppWithTask(context: Context, shareAppTask: ShareAppTask, agentId: String?, agentName: String?): Boolean {
            // Returns true only when shareApp ran here; when the brand config has the short-code
            // key the task is started instead and false is returned, leaving the result to that
            // task.
            var shared = false
            if (BrandConfig.getInstance().hasKey("mraCustomerShortCode")) {
                shareAppTask.execute()
            } else {
                // No share info is passed, so the message is built from the configured app URL and
                // agency name.
                shareApp(context, null, agentId, agentName)
                shared = true
            }
            return shared
        }

        @JvmStatic
        fun shareApp(context: Context, shareInfo: ShareInfo?, agentId: String?, agentName: String?) {
            val brandConfig = BrandConfig.getInstance()

            // A share link counts only when non-empty; with one present, a missing app URL or
            // agency name does not stop the share.
            val hasShareInfo = shareInfo != null && !TextUtils.isEmpty(shareInfo.link)
            val shareAppUrl = brandConfig.getString("mraShareAppUrl")
            val agencyName = brandConfig.getString("AgencyName")
            if (!hasShareInfo && (TextUtils.isEmpty(shareAppUrl) || TextUtils.isEmpty(agencyName))) {
                Timber.e("There was an error sharing the app. Please check that brand.xml file for <mraShareAppUrl> and <AgencyName> are present and filled in.")
                return
            }

            // Preferences supply the agent host name appended to the app URL in the branded case.
            val preferences = BaseApplication.getPreferences()
            val resources = context.resources

            var title: String? = null
            var extraText: CharSequence? = null

            if (hasShareInfo) {
                // hasShareInfo already implies shareInfo is non-null, so this assertion cannot
                // throw.
                title = shareInfo!!.title
            }

            val analyticsParams = mutableMapOf<String, String>()

            // Branded apps name both agency and agent in the default title, and build the message
            // as prefix plus app URL plus agent host name; for instance a host name "h1" is
            // appended directly to the URL with no separator.
            if (AgentBranding.isAppBranded) {
                if (TextUtils.isEmpty(title)) {
                    title = String.format(resources.getString(StringResources.default_agent_share_title), agencyName, agentName)
                }

                if (!hasShareInfo) {
                    // A missing host name defaults to empty, leaving just the app URL.
                    val shareAppLink = shareAppUrl + preferences.getString("agentHostName", "")

                    var agentPrefix = brandConfig.getString("mraShareAppAgentMessage")
                    if (TextUtils.isEmpty(agentPrefix)) {
                        agentPrefix = String.format(resources.getString(StringResources.default_agent_share_message), agencyName)
                    }
                    // concat adds no separator, so any space between message and link must come
                    // from the prefix.
                    extraText = TextUtils.concat(agentPrefix, shareAppLink)
                }

                // Analytics tracking params
                if (agentId != null) {
                    // Agent fields are sent only for branded apps; the unbranded path tracks an
                    // empty parameter map.
                    analyticsParams["Agent ID"] = agentId
                }

                if (agentName != null) {
                    analyticsParams["Agent Name"] = agentName
                }
            } else {
                // Unbranded apps name only the agency and link straight to the configured app URL.
                if (TextUtils.isEmpty(title)) {
                    title = String.format(resources.getString(StringResources.default_share_title), agencyName)
                }
                if (!hasShareInfo) {
                    var sharePrefix = brandConfig.getString("mraShareAppMessage")
                    if (TextUtils.isEmpty(sharePrefix)) {
                        sharePrefix = String.format(resources.getString(StringResources.default_share_message), agencyName)
                    }
                    extraText = TextUtils.concat(sharePrefix, shareAppUrl)
                }
            }

            // The source label follows the agent role, independently of whether the app is
            // branded.
            val shareSource = if (AgentBranding.isAgentRole) "agent sharing" else "consumer sharing"
            HsAnalytics.trackAnalyticEvent(AnalyticEvent.MENU___SEND_SHARE_THIS_APP, shareSource, null, analyticsParams)

            // The channel is recorded as "other" on every call that reaches here, since the
            // receiving app is picked later in the chooser.
            val event = SegmentEvent.createWithProperty("Connect App Shared", "shared_via", "other")
            HsAnalytics.trackSegmentEvent(event)

            // When share info is present extraText stays null, and the chooser uses the share link
            // and its variants instead.
            startShareChooser(context, shareInfo, title, extraText)
        }

        /**
         * Shows a chooser for the share; the per-app route returns after starting its chooser, and
         * every other path ends in the single-intent fallback below.
         */
        private fun startShareChooser(context: Context, shareInfo: ShareInfo?, title: String?, extraText: CharSequence?) {
            val shareType = "text/plain"
            var sharePlainText: String? = null
            var hasShareUrl = false

            if (null != shareInfo) {
                sharePlainText = shareInfo.link
                // A blank link, such as one of only spaces, counts as no URL here.
                hasShareUrl = sharePlainText != null && !sharePlainText.isBlank()
            }

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = shareType
            val sendIntentList = ArrayList<Parcelable>()
            val pkgManager = context.packageManager
            // On API 29 and above, or without a package manager, the per-app intent list is
            // skipped and only the fallback chooser is shown.
            if (null != pkgManager && Build.VERSION.SDK_INT < 29) {
                val resolveInfos = pkgManager.queryIntentActivities(intent, 0)
                if (resolveInfos.isNotEmpty()) {
                    // Email-capable packages are looked up once per call and reused for every
                    // handler below.
                    val shareTargetPackages = getShareTargetPackages(context)
                    var intentText: CharSequence?
                    val socialPackageNames = socialAppPackages.toList()

                    for(resInfo in resolveInfos) {
                        val isExported = resInfo.activityInfo.exported
                        val packageName = resInfo.activityInfo.packageName
                        val className = resInfo.activityInfo.name
                        // Non-exported activities and ones without a package or class name are
                        // left out of the chooser.
                        if (isExported && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                            val isShareTarget = containsPackage(shareTargetPackages, packageName)
                            val intentSend = Intent(Intent.ACTION_SEND)
                            // Email-capable packages receive the HTML type and, below, the same
                            // text again as EXTRA_HTML_TEXT.
                            intentSend.type = if (isShareTarget) "text/html" else "text/plain"
                            intentSend.setPackage(packageName)
                            // Setting the component pins each intent to that single activity, so
                            // one package with several send activities yields several entries.
                            intentSend.setComponent(ComponentName(packageName, className))
                            // Subjects go only to share targets, never to com.android.mms, even if
                            // it handles email.
                            if (isEligibleShareTarget(shareTargetPackages, packageName)) {
                                intentSend.putExtra(Intent.EXTRA_SUBJECT, title)
                            }
                            // Reset per handler so a tailored text from a previous package never
                            // carries into the next.
                            intentText = extraText
                            if (null != shareInfo && hasShareUrl) {
                                intentText = buildShareText(packageName, shareInfo, shareTargetPackages, socialPackageNames)
                            }

                            intentSend.putExtra(Intent.EXTRA_TEXT, intentText)

                            if (isShareTarget) {
                                intentSend.putExtra(Intent.EXTRA_HTML_TEXT, intentText)
                            }

                            // The label and icon come from the resolved activity, so each entry
                            // shows like a normal chooser target.
                            sendIntentList.add(LabeledIntent(intentSend, packageName, resInfo.loadLabel(pkgManager), resInfo.icon))
                        }
                    }
                    // The last intent becomes the chooser's main target and the rest become
                    // initial intents; with three handlers, the third is the main one and two are
                    // extras.
                    if (sendIntentList.size > 0) {
                        // pull off the last item because it's going to be made the main item in the chooser.
                        val chooserIntent = Intent.createChooser(sendIntentList.removeAt(
                                sendIntentList.size - 1) as Intent,
                                context.getString(StringResources.share_via)
                        )
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntentList.toTypedArray())

                        // The context may not be an Activity, so the chooser is started in a new task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(chooserIntent)
                        // Returning here keeps the fallback chooser below from also starting.
                        return
                    }
                }
            }

            // Fallback: a plain chooser for a single text intent.
            intent.putExtra(Intent.EXTRA_SUBJECT, title)
            // The fallback sends the link when it is non-blank and otherwise the built message,
            // which may be null.
            intent.putExtra(Intent.EXTRA_TEXT, if (hasShareUrl) shareInfo?.link else extraText)

            val chooser = Intent.createChooser(intent, context.getString(StringResources.share_via))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }

        /**
         * Picks the text for one package in priority order: rendered HTML for email-capable
         * packages, social text for listed social apps, else the plain link; each of the first two
         * branches needs its field non-empty.
         */
        private fun buildShareText(packageName: String,
                                   shareInfo: ShareInfo,
                                   shareTargetPackages: List<String>,
                                   socialPackageNames: List<String>):CharSequence? {
            val intentText: CharSequence?
            if (shareInfo.encodedHtml.isNullOrEmpty() == false && shareTargetPackages.contains(packageName)) {
                // fromHtml with flags 0 parses the markup and toString drops the styling, so
                // "<b>Hi</b>" becomes the plain text "Hi".
                intentText = androidx.core.text.HtmlCompat.fromHtml(shareInfo.encodedHtml, 0).toString()
            } else if (shareInfo.socialText.isNullOrEmpty() == false && socialPackageNames.contains(packageName)) {
                intentText = shareInfo.socialText
            } else {
                // just use the link
                intentText = shareInfo.link
            }
            return intentText
        }

        private fun containsPackage(packages : List<String>, packageName : String) : Boolean {
            return packages.contains(packageName)
        }

        private fun isEligibleShareTarget(targetPackages: List<String>, packageName: String): Boolean {
            // The mms package is matched ignoring case, so no capitalization of it gets a subject.
            return !"com.android.mms".equals(packageName, ignoreCase = true)
                    && targetPackages.contains(packageName)
        }

        /**
         * Collects packages whose activities accept message/rfc822 sends, that is email clients,
         * minus the default SMS app; a package appears once per matching activity.
         */
        private fun getShareTargetPackages(context: Context): List<String> {
            val list: MutableList<String> = ArrayList()

            // check for "SHARE" intent
            val mailIntent = Intent(Intent.ACTION_SEND)
            mailIntent.type = "message/rfc822"
            if (null != context.packageManager) {
                val resInfoList = context.packageManager.queryIntentActivities(mailIntent, 0)
                if (resInfoList.isNotEmpty()) {
                    // collect the apps that can handle email
                    for(info in resInfoList) {
                        list.add(info.activityInfo.packageName)
                    }
                }
            }

            // Exclude the default SMS app so that it gets the plain text link.
            val defaultSpackage = Telephony.Sms.getDefaultSmsPackage(context)
            if (null != defaultSpackage) {
                // remove drops only the first matching entry, and getDefaultSmsPackage returns
                // null when no default SMS app is set, which the check skips.
                list.remove(defaultSpackage)
            }
            return list
        }

        /**
         * Packages that receive socialText; these cover the FACEBOOK and TWITTER packages of
         * appTypeForPackage plus two more not in that table.
         */
        @JvmStatic
        val socialAppPackages = arrayOf(
                "com.facebook.katana",
                "com.twitter.android",
                "com.dotsandlines.carbon",
                "it.mvilla.android.fenix",
                "com.levelup.touiteur",
                "com.klinker.android.twitter_l",
                "com.mill_e.twitterwrapper",
                "org.mariotaku.twidere",
                "com.handmark.tweetcaster",
                "com.twidroid",
                "com.jv.materialfalcon", // Falcon Pro
                "com.aaplab.robird"
        )
    }
}
