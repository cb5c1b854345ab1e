/*
 * Stand-in for the app's backend and for the correcting model, which can't be had here.
 * A plain HTTP server (the JDK's) that tests and the launcher start in-process on a free port of
 * this machine. Every answer is worked out from the request:
 *   POST /api/user/send-code       makes a 6-digit code for an 11-digit phone and prints it (the SMS)
 *   POST /api/user/bind            phone + the code last sent to it, or a WeChat bind_code / wx_code
 *   POST /api/dispatch/stream-send text/event-stream: progress, routed_agents, token…, done
 *   POST /api/dispatch/send        {code, msg, data:{reply, routed_agents, dispatch_mode}}
 *   POST /api/asr/correct          the correcting model: drops a word said twice in a row
 * It is not the real backend: agents are picked by words in the message, and replies are built
 * from the message itself.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object BackendStandIn {

    private val gson = Gson()
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()

    /** Every request as it came in: path and JSON body. */
    val requests = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    /** When false, the stream endpoint answers 503, as a backend whose stream is down. */
    @Volatile
    var streamAvailable = true

    private val agentWords = linkedMapOf(
        "天气" to listOf("天气", "下雨", "气温", "温度"),
        "日程" to listOf("日程", "开会", "会议", "提醒", "安排"),
        "项目" to listOf("项目", "星辰", "开发", "OKR"),
        "财务" to listOf("财务", "预算", "报销", "金额")
    )

    /** Starts the server once and points the app (AppConfig) at it. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        val url = "http://localhost:${server.address.port}"
        System.setProperty("voiceassistant.apiBaseUrl", url)
        System.setProperty("voiceassistant.asrLlmEndpoint", "$url/api/asr/correct")
        println("[backend stand-in] listening on $url")
        url
    }

    fun lastCode(phone: String): String? = codes[phone]

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching {
            gson.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java)
        }.getOrNull() ?: JsonObject()
        requests += path to body
        when (path) {
            "/api/user/send-code" -> sendCode(exchange, body)
            "/api/user/bind" -> bind(exchange, body)
            "/api/dispatch/stream-send" -> streamSend(exchange, body)
            "/api/dispatch/send" -> send(exchange, body)
            "/api/asr/correct" -> json(exchange, 200, mapOf("code" to 0, "text" to dropRepeats(body.str("text"))))
            else -> json(exchange, 404, mapOf("code" to 404, "msg" to "no such endpoint: $path"))
        }
    }

    private fun sendCode(exchange: HttpExchange, body: JsonObject) {
        val phone = body.str("phone")
        if (!phone.matches(Regex("\\d{11}"))) {
            json(exchange, 400, mapOf("code" to 400, "msg" to "手机号格式错误"))
            return
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = code
        println("[backend stand-in] SMS to $phone: 验证码 $code")
        json(exchange, 200, mapOf("code" to 0, "msg" to "验证码已发送"))
    }

    private fun bind(exchange: HttpExchange, body: JsonObject) {
        val key = when (body.str("platform")) {
            "phone" -> body.str("phone").takeIf { codes.remove(it, body.str("code")) }?.let { "phone:$it" }
            "wechat" -> body.str("bind_code").takeIf { it.matches(Regex("[A-Za-z0-9]{6,8}")) }?.let { "bind:${it.uppercase()}" }
                ?: body.str("wx_code").takeIf { it.isNotBlank() }?.let { "wx:$it" }
            else -> null
        }
        if (key == null) {
            val msg = if (body.str("platform") == "phone") "验证码错误或已失效" else "绑定码无效"
            json(exchange, 200, mapOf("code" to 1001, "msg" to msg))
            return
        }
        val nickname = if (key.startsWith("phone:")) "用户${key.takeLast(4)}" else "微信用户"
        val data = mapOf(
            "user_id" to "u_" + digest(key).take(12),
            "bot_id" to "bot_" + digest("bot:$key").take(8),
            "nickname" to nickname,
            "token" to UUID.randomUUID().toString()
        )
        json(exchange, 200, mapOf("code" to 0, "msg" to "ok", "data" to data))
    }

    private fun streamSend(exchange: HttpExchange, body: JsonObject) {
        if (!streamAvailable) {
            json(exchange, 503, mapOf("code" to 503, "msg" to "stream unavailable"))
            return
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun event(type: String, data: String) {
            out.write("event: $type\ndata: $data\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        if (body.str("user_id").isBlank()) {
            event("error", "缺少user_id，无法识别用户")
            return
        }
        val message = body.str("message")
        val agents = agentsFor(message)
        event("progress", "正在为你处理")
        event("routed_agents", agents.joinToString(","))
        replyFor(message, agents).chunked(4).forEach { event("token", it) }
        event("done", "[DONE]")
    }

    private fun send(exchange: HttpExchange, body: JsonObject) {
        if (body.str("user_id").isBlank()) {
            json(exchange, 200, mapOf("code" to 401, "msg" to "缺少user_id，无法识别用户"))
            return
        }
        val (reply, agents) = if (body.str("mode") == "conference") {
            minutes(body.getAsJsonObject("meeting_data") ?: JsonObject()) to listOf("会议纪要")
        } else {
            val agents = agentsFor(body.str("message"))
            replyFor(body.str("message"), agents) to agents
        }
        val data = mapOf(
            "reply" to reply,
            "routed_agents" to agents,
            "dispatch_mode" to if (agents.size > 1) "multi" else "single"
        )
        json(exchange, 200, mapOf("code" to 0, "msg" to "ok", "data" to data))
    }

    private fun agentsFor(message: String): List<String> =
        agentWords.filter { (_, words) -> words.any { message.contains(it, ignoreCase = true) } }.keys.toList()
            .ifEmpty { listOf("通用") }

    private fun replyFor(message: String, agents: List<String>): String =
        "收到你的请求：「$message」。已由${agents.joinToString("、")}智能体处理完成。"

    private fun minutes(meeting: JsonObject): String = buildString {
        append("《").append(meeting.str("meeting_title").ifBlank { "会议记录" }).append("》纪要")
        append("，时长").append(meeting.get("duration_minutes")?.asInt ?: 0).append("分钟。")
        for ((label, items) in listOf("决策" to meeting.list("decisions"), "关键数据" to meeting.list("key_data"))) {
            append(label).append(items.size).append("项")
            items.forEachIndexed { i, d -> append(if (i == 0) "：" else "；").append(i + 1).append(". ").append(d) }
            append("。")
        }
    }

    /** The model's one rule: a word (2-4 characters) said twice in a row is kept once. */
    private fun dropRepeats(text: String): String = text.replace(Regex("(\\p{IsHan}{2,4})\\1+"), "$1")

    private fun json(exchange: HttpExchange, status: Int, payload: Any) {
        val bytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.list(name: String): List<String> =
        getAsJsonArray(name)?.map { it.asString } ?: emptyList()
}
