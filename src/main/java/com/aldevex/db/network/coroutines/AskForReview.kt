/*
 * Runs the ask-for-review request for the given sentiment on the IO dispatcher and returns its
 * body, or null if the call throws.
 */
package com.aldevex.db.network.coroutines

import com.aldevex.network.NetworkService
import com.aldevex.viewmodel.UserLikesAppSentiment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun checkReview(
    networkService: NetworkService,
    sentiment: UserLikesAppSentiment
): AskForReviewResponse? {
    return coroutineScope {
        withContext(Dispatchers.IO) {
            return@withContext try {
                // execute() is a synchronous call that blocks its thread, which is why it runs
                // inside the IO context.
                networkService.api.fetchAskForReview(sentiment).execute().body()
            } catch (e: Exception) {
                Timber.d(e)
                null
            }
        }
    }
}
