/*
 * Sends chat requests to an agent dispatch backend and reports the outcome through callbacks set
 * by the caller. A normal message opens a streaming request. Its events update progress and add
 * token text to a buffer, and when the stream ends that buffer becomes a ChatResponse. If the
 * stream connection fails, the same request is sent to a synchronous endpoint, and conference
 * messages always take that synchronous path. Success and error callbacks are posted to the main
 * dispatcher, while progress and token callbacks are called on whatever thread raises them.
 */
package com.pelrebex.voiceassistant.dispatch

import android.util.Log
import com.pelrebex.voiceassistant.config.AppConfig
import com.pelrebex.voiceassistant.login.LoginManager
import com.pelrebex.voiceassistant.model.ChatMessage
import com.pelrebex.voiceassistant.model.ChatRequest
import com.pelrebex.voiceassistant.model.ChatResponse
import com.pelrebex.voiceassistant.model.DispatchData
import com.pelrebex.voiceassistant.model.MeetingExtractResult
import com.pelrebex.voiceassistant.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Agent 调度客户端
 * 封装普通调度和会议纪要调度的 HTTP 请求
 */
class AgentDispatcher(private val loginManager: LoginManager? = null) {

    private val tag = "AgentDispatcher"
    /**
     * Every request and main-thread delivery is launched in this scope. With a SupervisorJob, one
     * failing child does not cancel its siblings. After release() cancels the scope, later
     * launches never run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 调用方可选回调：进度、流式 token、成功、错误
    var onProgress: ((String) -> Unit)? = null
    var onToken: ((String) -> Unit)? = null
    var onSuccess: ((ChatResponse, String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /**
     * 普通智能体调度 —— 使用 SSE 流式响应
     * 1. 发送调度请求
     * 2. SSE 流式获取：routing → progress → token → done
     * 3. 若 SSE 失败，自动降级到同步请求
     */
    fun sendNormalMessage(
        userId: String,
        message: String,
        context: List<ChatMessage>? = null
    ) {
        // Falls back to "app" when there is no login manager or no current user.
        val platform = loginManager?.currentUser?.platform ?: "app"
        val request = ChatRequest(
            userId = userId,
            message = message,
            mode = "normal",
            context = context
        )

        // The buffer and routed agents are per-request state that onDone reads, so each send has
        // its own and a second request can't clear or mix into a stream still running.
        val replyBuf = StringBuilder()
        // Stays null if the stream never sends a routing event, and onDone then reports the mode
        // as "single".
        var routedAgents: List<String>? = null
        // Runs on the caller's thread before the request is launched, so the UI sees feedback
        // straight away.
        onProgress?.invoke("正在为你处理")

        scope.launch(Dispatchers.IO) {
            Log.d(tag, "[SSE] 发送调度请求 userId=$userId platform=$platform length=${message.length}")
            ApiClient.postSse(
                endpoint = AppConfig.DISPATCH_STREAM_ENDPOINT,
                requestBody = request,
                userId = userId,
                platform = platform,
                overrideFull = AppConfig.DISPATCH_STREAM_ENDPOINT_FULL,
                listener = object : ApiClient.SseListener {
                    override fun onOpen() {
                        Log.d(tag, "[SSE] 连接建立")
                    }

                    override fun onProgress(text: String) {
                        Log.d(tag, "[SSE] progress=$text")
                        this@AgentDispatcher.onProgress?.invoke(text)
                    }

                    override fun onRoutedAgents(agents: List<String>) {
                        routedAgents = agents
                        val count = agents.size
                        // An empty agent list matches neither branch and emits no progress text.
                        if (count == 1) {
                            this@AgentDispatcher.onProgress?.invoke("已调用${agents[0]}智能体")
                        } else if (count > 1) {
                            this@AgentDispatcher.onProgress?.invoke("已调用${count}个智能体协同处理")
                        }
                    }

                    override fun onToken(token: String) {
                        // A token made only of whitespace is neither buffered nor forwarded to
                        // onToken.
                        if (token.isBlank()) return  // 空白 token 不累积
                        replyBuf.append(token)
                        this@AgentDispatcher.onToken?.invoke(token)
                    }

                    override fun onError(msg: String) {
                        Log.e(tag, "[SSE] 业务错误: $msg")
                        launchMain { this@AgentDispatcher.onError?.invoke(msg) }
                    }

                    // Turns the accumulated stream into the same ChatResponse shape that the sync
                    // path parses, so onSuccess handles both paths alike.
                    override fun onDone() {
                        Log.d(tag, "[SSE] done, 总字数=${replyBuf.length}")
                        val fullReply = replyBuf.toString()
                        val dispatch = DispatchData(
                            reply = fullReply,
                            routedAgents = routedAgents,
                            dispatchMode = if ((routedAgents?.size ?: 0) > 1) "multi" else "single"
                        )
                        val response = ChatResponse(code = 0, msg = "ok", data = dispatch)
                        launchMain { this@AgentDispatcher.onSuccess?.invoke(response, fullReply) }
                    }

                    override fun onFailure(msg: String, code: Int) {
                        Log.e(tag, "[SSE] 连接失败 code=$code msg=$msg")
                        // Resends the unchanged request to the sync endpoint, and results then
                        // arrive through the same callbacks.
                        tryFallbackSync(userId, platform, request)
                    }
                }
            )
        }
    }

    /**
     * 会议纪要调度 —— 使用同步接口
     * 将转写文本组装为 ChatRequest 发送给智能体调度入口
     */
    suspend fun sendConferenceMessage(userId: String, meetingData: MeetingExtractResult) {
        val platform = loginManager?.currentUser?.platform ?: "app"
        val request = ChatRequest(
            userId = userId,
            message = "请整理以下会议纪要：${meetingData.meetingTitle}\n${meetingData.extractedText}",
            mode = "conference",
            meetingData = meetingData
        )

        // tryFallbackSync only launches a coroutine and returns, so this suspend function returns
        // before the request finishes. The result still comes only through onSuccess or onError.
        // This onProgress call runs on an IO thread.
        withContext(Dispatchers.IO) {
            onProgress?.invoke("正在为你整理会议纪要")
            tryFallbackSync(userId, platform, request, isConference = true)
        }
    }

    /** SSE 失败时降级到同步请求 */
    private fun tryFallbackSync(userId: String, platform: String, request: ChatRequest, isConference: Boolean = false) {
        // Runs in the shared scope, so release() also cancels a sync request that is still in
        // flight.
        scope.launch(Dispatchers.IO) {
            try {
                val responseJson = ApiClient.post(
                    endpoint = AppConfig.DISPATCH_SYNC_ENDPOINT,
                    requestBody = request,
                    userId = userId,
                    platform = platform,
                    overrideFull = AppConfig.DISPATCH_SYNC_ENDPOINT_FULL
                )

                val response = ApiClient.parseResponse(responseJson, ChatResponse::class.java)

                // Success needs both code 0 and a non-null data payload. Any other combination
                // goes to onError.
                if (response.code == 0 && response.data != null) {
                    val agents = response.data.routedAgents
                    if (!agents.isNullOrEmpty()) {
                        // Uses the same progress wording as the streaming path's routing event, so
                        // callers see one format.
                        if (agents.size == 1) {
                            onProgress?.invoke("已调用${agents[0]}智能体")
                        } else {
                            onProgress?.invoke("已调用${agents.size}个智能体协同处理")
                        }
                    }
                    val reply = response.data.reply
                    Log.d(tag, "[SYNC] 调度成功 mode=${response.data.dispatchMode} replyLen=${reply.length}")
                    launchMain { onSuccess?.invoke(response, reply) }
                } else {
                    // Prefers the server's message, and falls back to text that depends on whether
                    // this was a conference request.
                    val errorMsg = response.msg ?: (if (isConference) "会议整理失败" else "调度失败")
                    Log.e(tag, "[SYNC] 调度失败: $errorMsg")
                    launchMain { onError?.invoke(errorMsg) }
                }
            } catch (e: Exception) {
                Log.e(tag, "[SYNC] 调度异常: ${e.message}", e)
                launchMain { onError?.invoke("网络异常: ${e.message}") }
            }
        }
    }

    /** Cancels the requests still running, so no result is delivered after the caller is released. */
    fun release() = scope.cancel()

    /**
     * Delivers through the same scope, so a result still queued for the main thread is dropped
     * once release() cancels the scope.
     */
    private fun launchMain(block: () -> Unit) {
        scope.launch(Dispatchers.Main) { block() }
    }
}
