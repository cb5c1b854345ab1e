package com.pelrebex.voiceassistant.model

import com.google.gson.annotations.SerializedName

/**
 * 调度响应数据
 */
data class DispatchData(
    @SerializedName("reply")
    val reply: String,
    
    @SerializedName("routed_agents")
    val routedAgents: List<String>? = null,
    
    @SerializedName("dispatch_mode")
    val dispatchMode: String = "single"
)
