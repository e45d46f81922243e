package com.aldevex.chat.models

import kotlinx.serialization.Serializable

/** The signed-in chat user as the login and profile responses describe it (their "value"). */
@Serializable
data class ChatProfile(
    val participantId: String? = null,
    val phpSessionId: String? = null,
    val name: String? = null,
    val imageUrl: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val deviceToken: String? = null,
    val agentId: String? = null
)
