/*
 * Wraps OkHttp and one shared Gson instance into a singleton for JSON calls to the assistant
 * backend. post and get serialize the input, resolve the URL, add headers through buildRequest,
 * run the call synchronously on client, and return the body text or throw on a non-2xx status.
 * postSse sends the same kind of POST on sseClient and turns server-sent event types into
 * SseListener callbacks, using splitCsv to decode agent lists. parseResponse and toJson expose the
 * same Gson instance to callers.
 */
package com.pelrebex.voiceassistant.network

import com.google.gson.Gson
import com.pelrebex.voiceassistant.config.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * HTTP 客户端
 * 内置 Gson 序列化 + OkHttp 请求 + SSE 流式请求
 */
object ApiClient {

    val client: OkHttpClient by lazy { baseClientBuilder().build() }
    /**
     * Built from a fresh base builder; the read timeout is set again to READ_TIMEOUT_MS, the same
     * value the base builder already uses.
     */
    val sseClient: OkHttpClient by lazy { baseClientBuilder().readTimeout(AppConfig.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS).build() }

    private val gson = Gson()

    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    private fun baseClientBuilder(): OkHttpClient.Builder {
        // 公共配置：超时
        // retryOnConnectionFailure(true)：连接失败时由 OkHttp 自动重试
        return OkHttpClient.Builder()
            .connectTimeout(AppConfig.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(AppConfig.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(AppConfig.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
    }

    private fun resolveUrl(endpointOrFullUrl: String, overrideFull: String? = null): String {
        // 允许传入完整 URL 或仅路径（含绝对路径）
        return overrideFull?.takeIf { it.isNotBlank() && it.startsWith("http", ignoreCase = true) }
            ?: if (endpointOrFullUrl.startsWith("http", ignoreCase = true)) endpointOrFullUrl else AppConfig.API_BASE_URL + endpointOrFullUrl
    }

    // POST 请求
    fun post(
        endpoint: String,
        requestBody: Any,
        userId: String? = null,
        platform: String? = null,
        overrideFull: String? = null
    ): String {
        // Gson serializes any object here, so a plain String argument is sent as a quoted JSON
        // string literal.
        val jsonBody = gson.toJson(requestBody)
        val fullUrl = resolveUrl(endpoint, overrideFull)

        val builder = buildRequest(fullUrl, userId, platform)

        val request = builder.post(jsonBody.toRequestBody(JSON_MEDIA_TYPE)).build()

        // execute() blocks the calling thread until the response arrives, and use closes the
        // response even when the exception below is thrown.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            // The body is read before the status check so the thrown message carries the server's
            // error text.
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}: ${responseBody ?: "无响应体"}")
            }
            // A missing body becomes "{}" so that parseResponse receives an empty object rather
            // than null.
            return responseBody ?: "{}"
        }
    }

    // GET 请求
    fun get(
        endpoint: String,
        userId: String? = null,
        platform: String? = null,
        overrideFull: String? = null
    ): String {
        val fullUrl = resolveUrl(endpoint, overrideFull)
        val request = buildRequest(fullUrl, userId, platform).get().build()

        // Follows the same blocking and error path as post, but sends no request body.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}: ${responseBody ?: "无响应体"}")
            }
            return responseBody ?: "{}"
        }
    }

    private fun buildRequest(
        url: String,
        userId: String?,
        platform: String?
    ): Request.Builder {
        // Every request gets the auth header and both JSON and event-stream Accept types,
        // including GET requests.
        val builder = Request.Builder()
            .url(url)
            .addHeader(AppConfig.AUTH_HEADER, AppConfig.API_KEY)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json, text/event-stream")
        // Null or blank IDs are omitted entirely rather than sent as empty headers.
        if (!userId.isNullOrBlank()) builder.addHeader("X-User-Id", userId)
        if (!platform.isNullOrBlank()) builder.addHeader("X-Platform", platform)
        return builder
    }

    /**
     * Every callback has an empty default, so implementers override only the events they need.
     * OkHttp invokes these callbacks from its own threads.
     */
    interface SseListener { // 使用sse客户端
        fun onOpen() {}
        fun onToken(token: String) {}
        fun onRoutedAgents(agents: List<String>) {}
        fun onProgress(text: String) {}
        fun onError(msg: String) {}
        fun onDone() {}
        fun onClosed() {}
        fun onFailure(msg: String, code: Int) {}
    }

    fun postSse(
        endpoint: String,
        requestBody: Any,
        userId: String? = null,
        platform: String? = null,
        overrideFull: String? = null,
        listener: SseListener
    ) {
        val jsonBody = gson.toJson(requestBody)
        val fullUrl = resolveUrl(endpoint, overrideFull)

        // addHeader appends rather than replaces, so this request carries two Accept headers.
        val builder = buildRequest(fullUrl, userId, platform)
            .addHeader("Accept", "text/event-stream")

        val request = builder.post(jsonBody.toRequestBody(JSON_MEDIA_TYPE)).build()

        // newEventSource starts the call asynchronously, so postSse returns at once and every
        // result arrives through the listener.
        val factory = EventSources.createFactory(sseClient)
        factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                listener.onOpen()
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                // An event with no "event:" line has a null type and falls to the else branch, so
                // its data is delivered as a token.
                when (type) {
                    "routed_agents" -> {
                        listener.onRoutedAgents(splitCsv(data))
                    }
                    "token" -> listener.onToken(data)
                    "progress" -> listener.onProgress(data)
                    "error" -> listener.onError(data)
                    "done" -> listener.onDone()
                    else -> {
                        // 默认将未知事件当作 token 内容透传
                        listener.onToken(data)
                    }
                }
            }

            override fun onClosed(eventSource: EventSource) {
                listener.onClosed()
            }

            // t can be null, for example on a rejected response. Code 0 means no HTTP response was
            // received at all.
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                val msg = t?.message ?: "SSE连接异常"
                listener.onFailure(msg, response?.code ?: 0)
            }
        })
    }

    /**
     * Both list formats are accepted: "[\"a\",\"b\"]" gives [a, b] and "a, b,,c" gives [a, b, c].
     * Malformed JSON yields an empty list instead of throwing.
     */
    private fun splitCsv(data: String): List<String> {
        val trimmed = data.trim()
        return if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // JSON 数组格式
            try { gson.fromJson(trimmed, List::class.java) as List<String> } catch (e: Exception) { emptyList() }
        } else {
            trimmed.split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
    }

    // 解析响应（Gson封装）
    fun <T> parseResponse(json: String, clazz: Class<T>): T {
        // Gson exceptions on malformed JSON propagate to the caller.
        return gson.fromJson(json, clazz)
    }

    // 序列化请求体
    fun toJson(obj: Any): String {
        return gson.toJson(obj)
    }
}
