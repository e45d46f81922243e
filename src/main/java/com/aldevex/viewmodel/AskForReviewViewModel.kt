package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.aldevex.db.network.coroutines.checkReview
import com.aldevex.viewmodel.AskForReviewPreferences.DefaultValues
import dev.jaldalix.ktx.once.OneShot
import dev.jaldalix.ktx.merge

/**
 * Decides whether the user should be asked for their opinion of the app and whether they should
 * be asked to review it.
 */
class AskForReviewViewModel(application: Application) : NetworkViewModel(application) {

  /** The user's [UserLikesAppSentiment], stored as a string. */
  val userLikesApp = AskForReviewPreferences.getUserLikesAppLD(application)

  /** If this switch is on, you shouldn't ask the user for a review. */
  val dontAskForReviewAgain = AskForReviewPreferences.getDontAskForReviewAgainLD(application)

  /** Time at which the user took a positive action, wrapped in an [Event]. */
  val positiveActionTaken = AskForReviewPreferences
    .getPositiveActionTakenLD(application)
    .map { OneShot(it) }

  /**
   * Asks the API whether a review may be requested for the user's sentiment. True when the API
   * allows it, the last prompt was more than a day ago, the user has not turned on
   * [dontAskForReviewAgain] and the user likes the app.
   **/
  private val readyToAskForReview: LiveData<Boolean> =
    userLikesApp.switchMap<String, Boolean> { userLikesAppSentimentString: String ->
      val sentiment = try {
        // Falls back to matching toString() when the stored string is not an enum name, then to
        // the default sentiment.
        UserLikesAppSentiment.valueOf(userLikesAppSentimentString)
      } catch (e: Exception) {
        UserLikesAppSentiment.values()
          .firstOrNull { it.toString() == userLikesAppSentimentString }
      } ?: DefaultValues.defaultUserLikesAppSentiment
      liveData {
        // A failed or null response counts as not allowed.
        val response = checkReview(networkService, sentiment)
        val isAllowedToShowReview = response?.askForReview ?: false
        val lastPromptForAppReviewDate = AskForReviewPreferences
          .getLastPromptForAppReviewDate(application)
        // one day in milliseconds
        val canPromptForAppReview = System.currentTimeMillis() - lastPromptForAppReviewDate >
          86_400_000L
        val shouldAskForReview =
          (isAllowedToShowReview &&
            canPromptForAppReview &&
            dontAskForReviewAgain.value == false) &&
          sentiment == UserLikesAppSentiment.TRUE
        emit(shouldAskForReview)
      }
    }

  /** True when a review may be requested and a positive action was taken less than a second ago. */
  val askForReview = readyToAskForReview.merge(positiveActionTaken) { ready, actionTaken ->
    val actionTime = actionTaken?.peekContent()
    // Fires only if the positive action is under 1000 ms old, so a stale stored action time from
    // an earlier session does not trigger a prompt.
    OneShot(ready == true && actionTime != null && System.currentTimeMillis() - actionTime < 1000)
  }

  /**
   * Application can prompt the user for an opinion after they have reached 10 launches and
   * two weeks from first use, while the stored sentiment is still the default one
   */
  val promptForOpinion = AskForReviewPreferences.getAppLaunchCountLD(application).map {
    // 1,209,600,000 ms is 14 days after first launch; this only re-evaluates when the launch count
    // changes.
    it >= 10 &&
      userLikesApp.value == DefaultValues.defaultUserLikesAppSentiment.key &&
      System.currentTimeMillis() > AskForReviewPreferences.getAppLaunchFirstInstanceDate(application) +
      1_209_600_000L
  }
}
