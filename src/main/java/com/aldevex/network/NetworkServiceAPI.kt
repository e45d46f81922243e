/*
 * Retrofit interface for the ask-for-review GET request; a null sentiment leaves the query
 * parameter out, and the returned Call runs only once executed or enqueued.
 */
package com.aldevex.network

import com.aldevex.db.network.coroutines.AskForReviewResponse
import com.aldevex.viewmodel.UserLikesAppSentiment

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface NetworkServiceAPI {
	@GET("/info/askforreview")
	fun fetchAskForReview(
			@Query("user_likes_app") userLikesApp : UserLikesAppSentiment?
	): Call<AskForReviewResponse>
}
