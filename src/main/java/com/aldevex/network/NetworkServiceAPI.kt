package com.aldevex.network

import com.aldevex.db.network.coroutines.AskForReviewResponse
import com.aldevex.viewmodel.UserLikesAppSentiment

import retrofit2.Call
import retrofit2.v.d
import retrofit2.v.p

interface NetworkServiceAPI {
	/**
	 * A null sentiment leaves the query parameter out of the request instead of sending an empty
	 * value.
	 */
	@d("/info/askforreview")
	fun fetchAskForReview(
			@p("user_likes_app") userLikesApp : UserLikesAppSentiment?
	): Call<AskForReviewResponse>
}
