/**
 * Stand-in for the app's backend, which cannot be had. It is used only by tests and the start runner:
 * a MockWebServer dispatcher that serves the paths the app calls, seeds plans, strategies and config
 * from a small JSON file, and keeps real state from its input (device codes, tokens, preferences,
 * saved workouts, insight snapshots).
 */
package `fun`.readi.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class StandInBackend : Dispatcher() {

    private class DeviceCode(val expiresAt: Instant, var expired: Boolean = false, var token: String? = null)

    private val seed = Json.parseToJsonElement(File("stubs/backend-seed.json").readText()).jsonObject
    private val user = seed.getValue("user").jsonObject
    private val seededUserId = user.getValue("id").jsonPrimitive.content
    private val codeExpiresIn = seed.getValue("deviceCodeExpiresInSeconds").jsonPrimitive.int
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, DeviceCode>()
    private val tokens = mutableMapOf<String, String>()
    private val csrfTokens = mutableMapOf<String, String>()
    private val landmarks = mutableMapOf<String, Pair<Boolean, Boolean>>()
    private val saved = mutableListOf<String>()
    private val insights = mutableListOf<String>()
    private val defaultLandmarks = seed.getValue("landmarkCommentary").jsonObject.let {
        it.bool("enabled")!! to it.bool("onlySportsRelated")!!
    }

    /** Served through a thin delegate, so the server's own shutdown callback does not reach [shutdown]. */
    private val server = MockWebServer().also { mock ->
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@StandInBackend.dispatch(request)
        }
    }

    @get:Synchronized
    var lastDeviceCode: String? = null
        private set

    @Volatile var refuseSaves: Boolean = false
    /** While false the backend cannot be reached: each connection closes without an answer. */
    @Volatile var reachable: Boolean = true
    @Volatile var gpsCaps: Map<String, Int> = seed.getValue("gpsCaps").jsonObject.mapValues { it.value.jsonPrimitive.int }
    @Volatile var leadDistanceMeters: Int = seed.getValue("leadDistanceMeters").jsonPrimitive.int

    val savedWorkouts: List<String>
        @Synchronized get() = saved.toList()

    val insightRequests: List<String>
        @Synchronized get() = insights.toList()

    fun start(): StandInBackend {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The server's own url() names the host "localhost"; the numeric address avoids an IPv6 lookup.
        System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:${server.port}")
        return this
    }

    /**
     * In OkHttp's mockwebserver, `Dispatcher.shutdown` is an empty hook that `MockWebServer` calls
     * while it stops. This override does the opposite: it stops the server itself and clears the
     * base-URL system property.
     */
    override fun shutdown() {
        server.shutdown()
        System.clearProperty(BASE_URL_PROPERTY)
    }

    @Synchronized
    fun approve(code: String): Boolean {
        val entry = codes[code] ?: return false
        if (isExpired(entry)) return false
        if (entry.token == null) entry.token = issueToken()
        return true
    }

    @Synchronized
    fun expire(code: String): Boolean {
        val entry = codes[code] ?: return false
        entry.expired = true
        return true
    }

    @Synchronized
    fun issueToken(): String {
        val token = "tok-" + UUID.randomUUID()
        tokens[token] = seededUserId
        return token
    }

    @Synchronized
    fun isTokenValid(token: String): Boolean = token in tokens

    @Synchronized
    fun landmarkPrefs(userId: String = seededUserId): Pair<Boolean, Boolean> = landmarks[userId] ?: defaultLandmarks

    @Synchronized
    fun setLandmarkPrefs(enabled: Boolean, onlySportsRelated: Boolean, userId: String = seededUserId) {
        landmarks[userId] = enabled to onlySportsRelated
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val requestUrl = request.requestUrl ?: return error(404, "not found")
        val body = request.body.readUtf8()
        val route = "${request.method} ${requestUrl.encodedPath}"
        when (route) {
            "POST /api/auth/device-code" -> return newDeviceCode()
            "GET /api/auth/device-code/verify" -> return verify(requestUrl.queryParameter("code"))
            "GET /api/auth/session" -> return session(cookieToken(request))
            "GET /api/auth/csrf" -> return csrf(cookieToken(request))
            "POST /api/auth/signout" -> return signOut(cookieToken(request), body)
        }
        val handler = authedHandler(route, requestUrl, body) ?: return error(404, "not found")
        val userId = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }
            ?: return error(401, "unauthorized")
        return handler(userId)
    }

    private fun authedHandler(route: String, url: HttpUrl, body: String): ((String) -> MockResponse)? = when (route) {
        "GET /api/plans/active" -> { _ -> ok(JsonArray(plans().map { activePlan(it) })) }
        "GET /api/plans" -> { _ -> planView(url.queryParameter("planId")) }
        "GET /api/race-strategy/sync" -> { _ -> ok(buildJsonObject { put("strategies", seed.getValue("raceStrategies")) }) }
        "GET /api/app-config/gps-filter" -> { _ -> ok(JsonObject(gpsCaps.mapValues { JsonPrimitive(it.value) })) }
        "GET /api/app-config/race-strategy" -> { _ -> ok(buildJsonObject { put("zoneLeadDistanceMeters", leadDistanceMeters) }) }
        "GET /api/user/preferences/landmark-commentary" -> { userId -> ok(landmarkJson(landmarkPrefs(userId))) }
        "PATCH /api/user/preferences/landmark-commentary" -> { userId -> patchLandmarks(userId, body) }
        "POST /api/live-coach/complete" -> { _ -> complete(body) }
        "GET /api/live-coach/session-context" -> { _ -> sessionContext(url.queryParameter("sessionId")) }
        "POST /api/live-coach/insight" -> { _ -> insight(body) }
        else -> null
    }

    // Auth

    private fun isExpired(entry: DeviceCode) = entry.expired || (entry.token == null && Instant.now().isAfter(entry.expiresAt))

    private fun newDeviceCode(): MockResponse {
        var code: String
        do {
            code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        } while (code in codes)
        codes[code] = DeviceCode(Instant.now().plusSeconds(codeExpiresIn.toLong()))
        lastDeviceCode = code
        return ok(buildJsonObject { put("code", code); put("expiresIn", codeExpiresIn) }, wrap = false)
    }

    private fun verify(code: String?): MockResponse {
        val entry = codes[code] ?: return error(404, "not found")
        val status = when {
            isExpired(entry) -> return respond(410, buildJsonObject { put("status", "expired") })
            entry.token == null -> buildJsonObject { put("status", "pending") }
            else -> buildJsonObject { put("status", "complete"); put("token", entry.token) }
        }
        return ok(status, wrap = false)
    }

    private fun cookieToken(request: RecordedRequest): String? = request.getHeader("Cookie")
        ?.split(";")
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$SESSION_COOKIE=") }
        ?.substringAfter("=")

    private fun session(token: String?): MockResponse {
        if (token?.let { tokens[it] } == null) return error(401, "unauthorized")
        val expires = OffsetDateTime.now(ZoneOffset.UTC).plusMonths(1).toInstant().toString()
        return ok(buildJsonObject { put("user", user); put("expires", expires) }, wrap = false)
    }

    private fun csrf(token: String?): MockResponse {
        val csrfToken = UUID.randomUUID().toString().replace("-", "")
        if (token != null) csrfTokens[token] = csrfToken
        return ok(buildJsonObject { put("csrfToken", csrfToken) }, wrap = false)
    }

    private fun signOut(token: String?, body: String): MockResponse {
        val sent = body.split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "csrfToken" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], "UTF-8") }
        if (token == null || sent == null || csrfTokens[token] != sent) return error(403, "forbidden")
        tokens.remove(token)
        csrfTokens.remove(token)
        return ok(buildJsonObject { put("url", "/") }, wrap = false)
    }

    // Plans

    private fun plans(): List<JsonObject> = seed.arr("plans").map { it.jsonObject }

    private fun activePlan(plan: JsonObject) = buildJsonObject {
        for (key in listOf("id", "title", "sportType", "version")) put(key, plan.getValue(key))
        put("totalSessions", plan.arr("sessions").size)
    }

    private fun planView(planId: String?): MockResponse {
        val plan = plans().firstOrNull { it.str("id") == planId } ?: return error(404, "not found")
        val base = LocalDate.now()
        val sessions = plan.arr("sessions").map { it.jsonObject }
            .map { base.plusDays(it.getValue("dayOffset").jsonPrimitive.int.toLong()) to it }
        val dates = sessions.map { it.first }.ifEmpty { listOf(base) }
        val start = dates.min().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val end = dates.max().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        val weeks = ChronoUnit.WEEKS.between(start, end.plusDays(1)).toInt()
        val savedCounts = saved.mapNotNull { parseObject(it)?.str("sessionId") }.groupingBy { it }.eachCount()
        val metadata = buildJsonObject {
            for (key in listOf("id", "title", "sportType")) put(key, plan.getValue(key))
            put("startDate", start.toString())
            put("endDate", end.toString())
            put("totalSessions", sessions.size)
            put("version", plan.getValue("version"))
            put("targetRestDaysPerWeek", plan.getValue("targetRestDaysPerWeek"))
        }
        val weekly = buildJsonArray {
            for (week in 0 until weeks) {
                val monday = start.plusWeeks(week.toLong())
                add(buildJsonObject {
                    put("weekIndex", week)
                    put("startDate", monday.toString())
                    put("endDate", monday.plusDays(6).toString())
                    put("days", buildJsonArray {
                        for (day in 0..6) {
                            val date = monday.plusDays(day.toLong())
                            val daySessions = sessions.filter { it.first == date }.map { (_, session) ->
                                val linked = (session.num("linkedWorkoutCount") ?: 0.0).toInt() +
                                    (savedCounts[session.str("id")] ?: 0)
                                JsonObject(session - "dayOffset" + mapOf(
                                    "plannedDate" to JsonPrimitive(date.toString()),
                                    "weekIndex" to JsonPrimitive(week),
                                    "dayIndex" to JsonPrimitive(day),
                                    "linkedWorkoutCount" to JsonPrimitive(linked),
                                ))
                            }
                            add(buildJsonObject {
                                put("date", date.toString())
                                put("isRestDay", daySessions.isEmpty())
                                put("sessions", JsonArray(daySessions))
                            })
                        }
                    })
                })
            }
        }
        return ok(buildJsonObject { put("metadata", metadata); put("weekly", weekly) })
    }

    // Preferences and workouts

    private fun landmarkJson(prefs: Pair<Boolean, Boolean>) = buildJsonObject {
        put("enabled", prefs.first)
        put("onlySportsRelated", prefs.second)
    }

    private fun patchLandmarks(userId: String, body: String): MockResponse {
        val input = parseObject(body)
        val enabled = input?.bool("enabled")
        val onlySports = input?.bool("onlySportsRelated")
        if (enabled == null || onlySports == null) return error(400, "enabled and onlySportsRelated must be booleans")
        setLandmarkPrefs(enabled, onlySports, userId)
        return ok(landmarkJson(enabled to onlySports))
    }

    private fun complete(body: String): MockResponse {
        if (refuseSaves) return error(503, "unavailable")
        val input = parseObject(body) ?: return error(400, "body must be a JSON object")
        saved += body
        return ok(buildJsonObject {
            put("sessionId", input.str("sessionId") ?: "")
            put("summaryGenerated", true)
        })
    }

    // Coaching

    /** The seeded context, for a session that the seeded plans hold. */
    private fun sessionContext(sessionId: String?): MockResponse {
        val known = plans().any { plan -> plan.arr("sessions").any { it.jsonObject.str("id") == sessionId } }
        return if (known) ok(seed.getValue("sessionContext")) else error(404, "not found")
    }

    private fun insight(body: String): MockResponse {
        insights += body
        val snapshot = parseObject(body)
        val meters = snapshot?.num("distanceMeters") ?: return error(400, "distanceMeters must be a number")
        val trigger = snapshot.obj("trigger")
        val topic = trigger?.str("type") ?: "status"
        val message = "${triggerSentence(topic, snapshot)} ${progressSentence(meters, snapshot.num("currentPace"))}"
        return ok(buildJsonObject {
            put("message", message)
            put("priority", if (trigger?.str("severity") == "high") "high" else "medium")
            put("type", "insight")
            put("topicTag", topic)
        })
    }

    private fun triggerSentence(topic: String, snapshot: JsonObject): String {
        val detail = snapshot.obj("trigger")?.obj("detail")
        val deviation = (detail?.num("deviationSeconds") ?: snapshot.obj("paceComparison")?.num("deviationSeconds"))
            ?.let { abs(it).roundToInt() } ?: 0
        val heart = listOfNotNull(
            detail?.num("hrDelta")?.let { "changed by %+d bpm".format(Locale.US, it.roundToInt()) },
            snapshot.num("currentHeartRate")?.let { "now ${it.roundToInt()} bpm" },
        ).joinToString(", ").ifEmpty { "changing" }
        return when (topic) {
            "workout_start_greeting" -> "Let's go! Settle into an easy rhythm for the first minutes."
            "segment_transition" -> "Next up: ${detail?.str("segmentLabelTo") ?: "the next segment"}."
            "pace_drift_off" -> "You are $deviation seconds per km off your target pace, ease back toward it."
            "pace_surge" -> "That surge puts you $deviation seconds per km quicker than target, hold back a little."
            "pace_drift_back" -> "Nice, back on target pace, within $deviation seconds per km."
            "hr_anomaly" -> "Check your heart rate, it has $heart."
            "hr_drift" -> "Your heart rate is drifting, $heart; keep the effort controlled."
            "milestone_halfway" -> "Halfway done, keep it steady."
            "milestone_final_stretch" -> "Final stretch, finish strong."
            "milestone_personal_first" -> "That is a personal first, well done."
            else -> {
                val segment = snapshot.num("currentSegmentIndex")?.toInt()?.plus(1)
                val total = snapshot.num("totalSegments")?.toInt()
                if (segment != null && total != null) "Status: segment $segment of $total." else "Status: steady work."
            }
        }
    }

    private fun progressSentence(meters: Double, pace: Double?): String {
        val distance = "%.2f km".format(Locale.US, meters / 1000)
        if (pace == null || pace <= 0 || pace.isInfinite()) return "You have covered $distance."
        val seconds = pace.roundToInt()
        return "You have covered $distance at %d:%02d per km.".format(Locale.US, seconds / 60, seconds % 60)
    }

    // JSON helpers

    private fun ok(data: JsonElement, wrap: Boolean = true) =
        respond(200, if (wrap) buildJsonObject { put("data", data) } else data)

    private fun error(code: Int, message: String) = respond(code, buildJsonObject { put("error", message) })

    private fun respond(code: Int, body: JsonElement) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun parseObject(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    private fun JsonObject.obj(key: String) = this[key] as? JsonObject

    private fun JsonObject.arr(key: String) = (this[key] as? JsonArray).orEmpty()

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private companion object {
        const val BASE_URL_PROPERTY = "readi.api.baseUrl"
        const val SESSION_COOKIE = "__Secure-next-auth.session-token"
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }
}
