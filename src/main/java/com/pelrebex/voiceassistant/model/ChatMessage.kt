package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 聊天消息数据类
 */
data class ChatMessage(
    @SerializedName("role")
    val role: String,
    
    @SerializedName("content")
    val content: String
)
