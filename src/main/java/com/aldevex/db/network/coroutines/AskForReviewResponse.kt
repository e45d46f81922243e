package com.aldevex.db.network.coroutines

import kotlinx.serialization.Serializable

/** The answer of GET /info/askforreview: whether the app may ask this user for a review. */
@Serializable
data class AskForReviewResponse(val askForReview: Boolean = false)
