// Stand-in for the maker's web API: a small HTTP server on 127.0.0.1 serving every endpoint the
// library calls. It keeps developers, users and what it is sent in memory and answers from them.
// Start it with ApiServer().start(); routeHttpsHere() makes https requests for the API's hosts
// (api.dalnorex.co and the .example hosts) in this JVM go to it, leaving the library's URLs as they are.
package stubs.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer {
    class Developer(val devId: String, val apiKey: String, val scopes: String, val webhookIntervals: List<Int>) {
        val tokens = HashSet<String>()
    }

    /** A user the API knows: the developer's, from one source (resource) on one device. */
    class User(val userId: String, val devId: String, val resource: String, val deviceId: String, val referenceId: String?)

    /** What a hook push or a normalize call was sent (a push may carry the reference its sender gave out). */
    class Received(val path: String, val devId: String?, val userParam: String?, val body: String, val reference: String? = null)

    val developers = HashMap<String, Developer>()
    val users = CopyOnWriteArrayList<User>()
    val received = CopyOnWriteArrayList<Received>()
    private val gson = Gson()
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port

    fun start(): ApiServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (code, body) = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                500 to error(e.toString())
            }
            val bytes = (body + "\n").toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(PORT_PROPERTY, port.toString())
    }

    fun stop() = server.stop(0)

    fun registerDeveloper(devId: String, apiKey: String, scopes: String, webhookIntervals: List<Int>) =
        Developer(devId, apiKey, scopes, webhookIntervals).also { developers[devId] = it }

    /** A token for connecting one user, as the developer's own backend would hand to the app. */
    fun issueToken(devId: String): String = UUID.randomUUID().toString().also { developers.getValue(devId).tokens.add(it) }

    /** The pushes received on a hook path ending as given, e.g. "samsung/body/push". */
    fun pushes(pathEnd: String) = received.filter { it.path.startsWith("/v2/hooks/") && it.path.endsWith(pathEnd) }

    private fun handle(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val devId = exchange.requestHeaders.getFirst("dev-id")
        val body = exchange.requestBody.readBytes().decodeToString()
        val parts = path.removePrefix("/v2/").split("/")
        // The SDK's auth calls answer a refusal in the body; the other endpoints with status 403.
        val dev = developers[devId]
            ?: return (if (parts[0] == "auth" && parts.last() != "check_auth") 200 else 403) to error("Unauthorised: unknown dev-id")
        val apiKey = exchange.requestHeaders.getFirst("x-api-key")
        return when {
            path == "/v2/auth/initSDK" -> 200 to initSdk(dev, query["resource_user_identifier"] ?: "")
            path == "/v2/auth/authenticateSDKUser" ->
                200 to authenticateSdkUser(dev, exchange.requestHeaders.getFirst("token"), query)
            parts[0] == "hooks" -> {
                received.add(Received(path, devId, query["resource_user_id"], body, query["reference"]))
                200 to gson.toJson(mapOf("status" to "success"))
            }
            path == "/v2/freestylelibre/calibrate" -> {
                received.add(Received(path, devId, null, body))
                calibrate(JsonParser.parseString(body).asJsonObject)
            }
            parts[0] == "normalize" && parts.size == 3 && parts[1] in DATA_TYPES -> {
                received.add(Received(path, devId, query["resource_user_id"], body))
                200 to normalize(parts[1], parts[2], JsonParser.parseString(body))
            }
            path == "/v2/auth/authenticateUser" -> authenticateUser(dev, apiKey, query["resource"])
            path == "/v2/auth/deauthenticateUser" -> deauthenticateUser(dev, apiKey, query["user_id"])
            parts[0] == "auth" && parts.size == 3 && parts[2] == "check_auth" ->
                checkAuth(dev, parts[1], query["resource_user_identifier"])
            parts.size == 1 && parts[0] in DATA_TYPES && exchange.requestMethod == "GET" -> getData(dev, apiKey, parts[0], query)
            else -> 404 to error("no such endpoint: $path")
        }
    }

    /** A user of the web API, connected with the developer's API key rather than from a device. */
    private fun authenticateUser(dev: Developer, apiKey: String?, resource: String?): Pair<Int, String> {
        if (apiKey != dev.apiKey) return 401 to error("Unauthorised: invalid x-api-key")
        if (resource !in RESOURCES) return 400 to error("Unsupported resource: $resource")
        val user = User(UUID.randomUUID().toString(), dev.devId, resource!!, "", null).also { users.add(it) }
        return 200 to gson.toJson(mapOf("status" to "success", "user_id" to user.userId))
    }

    private fun deauthenticateUser(dev: Developer, apiKey: String?, userId: String?): Pair<Int, String> {
        if (apiKey != dev.apiKey) return 401 to error("Unauthorised: invalid x-api-key")
        val user = users.firstOrNull { it.devId == dev.devId && it.userId == userId } ?: return 404 to error("Unknown user: $userId")
        users.remove(user)
        return 200 to gson.toJson(mapOf("status" to "success", "user_id" to user.userId))
    }

    /** Whether the developer has a user of this resource ("samsung", "google_fit", ...) on this device. */
    private fun checkAuth(dev: Developer, resource: String, deviceId: String?): Pair<Int, String> {
        val user = users.firstOrNull { it.devId == dev.devId && it.deviceId == deviceId && sameResource(it.resource, resource) }
            ?: return 404 to error("User not connected")
        return 200 to gson.toJson(mapOf("status" to "success", "user_id" to user.userId))
    }

    /** A web delivery the API made to the developer's webhook instead of answering with the data. */
    class Delivery(val reference: String, val devId: String, val body: String)

    val webhookDeliveries = CopyOnWriteArrayList<Delivery>()

    /**
     * GET /v2/{type}: the data of this type pushed to the hooks for the user's device, normalized,
     * whose start lies in [start_date, end_date] (epoch seconds). Sent to the webhook unless
     * to_webhook=false, then answered.
     */
    private fun getData(dev: Developer, apiKey: String?, type: String, query: Map<String, String>): Pair<Int, String> {
        if (apiKey != dev.apiKey) return 401 to error("Unauthorised: invalid x-api-key")
        val user = users.firstOrNull { it.devId == dev.devId && it.userId == query["user_id"] }
            ?: return 404 to error("Unknown user: ${query["user_id"]}")
        val start = query["start_date"]?.toLongOrNull() ?: return 400 to error("start_date must be epoch seconds")
        val end = query["end_date"]?.toLongOrNull() ?: return 400 to error("end_date must be epoch seconds")
        // Hook paths are /v2/hooks/{resource}/{type}/push, sent with the device id as resource_user_id.
        val pushed = received.filter {
            val hook = it.path.removePrefix("/v2/").split("/")
            hook[0] == "hooks" && hook.size == 4 && hook[2].equals(type, true) && it.devId == dev.devId &&
                user.deviceId.isNotEmpty() && it.userParam?.startsWith(user.deviceId) == true && sameResource(user.resource, hook[1])
        }
        val payload = JsonObject()
        payload.addProperty("status", "success")
        payload.addProperty("type", type)
        payload.add("user", gson.toJsonTree(mapOf("user_id" to user.userId)))
        if (type == "athlete") {
            payload.add("athlete", pushed.lastOrNull()?.let { JsonParser.parseString(it.body) })
        } else {
            val data = JsonArray()
            for (push in pushed) {
                val normalized = JsonParser.parseString(normalize(type, push.path.split("/")[3], JsonParser.parseString(push.body)))
                for (entry in normalized.asJsonObject["data"].asJsonArray) {
                    val time = entry.asJsonObject["metadata"].asJsonObject["start_time"]?.asString?.let(::instantOf)
                    if (time != null && time.epochSecond in start..end) data.add(entry)
                }
            }
            payload.add("data", data)
        }
        if (query["to_webhook"] != "false") {
            val reference = UUID.randomUUID().toString()
            webhookDeliveries.add(Delivery(reference, dev.devId, gson.toJson(payload)))
            return 200 to gson.toJson(mapOf("status" to "success", "reference" to reference, "type" to "sent_to_webhook", "message" to "Data sent to webhook"))
        }
        return 200 to gson.toJson(payload)
    }

    private fun instantOf(text: String): java.time.Instant? =
        runCatching { java.time.Instant.parse(text) }.getOrNull()
            ?: runCatching { java.time.OffsetDateTime.parse(text).toInstant() }.getOrNull()

    /** "SAMSUNG" is the resource of the paths' "samsung", "GOOGLEFIT" of "google_fit", "FREESTYLELIBRESDK" of "freestylelibre". */
    private fun sameResource(resource: String, pathName: String) =
        resource.lowercase().replace("_", "").startsWith(pathName.lowercase().replace("_", ""))

    private fun initSdk(dev: Developer, deviceId: String): String = gson.toJson(
        mapOf(
            "status" to "success",
            "users" to users.filter { it.devId == dev.devId && it.deviceId == deviceId }
                .map { mapOf("user_id" to it.userId, "resource" to it.resource) },
            "scopes" to dev.scopes,
            "webhook_intervals" to dev.webhookIntervals,
        )
    )

    private fun authenticateSdkUser(dev: Developer, token: String?, query: Map<String, String>): String {
        if (token == null || !dev.tokens.remove(token)) return error("Unauthorised: invalid token")
        // Resource names are matched without regard to case (the Samsung connection sends "samsung").
        val resource = query["resource"]?.uppercase() ?: return error("Unsupported resource")
        if (resource !in RESOURCES) return error("Unsupported resource: $resource")
        val deviceId = query["resource_user_identifier"] ?: ""
        val user = users.firstOrNull { it.devId == dev.devId && it.resource == resource && it.deviceId == deviceId }
            ?: User(UUID.randomUUID().toString(), dev.devId, resource, deviceId, query["reference_id"]).also { users.add(it) }
        return gson.toJson(mapOf("user_id" to user.userId, "reference_id" to user.referenceId))
    }

    /**
     * The normalized payload of raw SDK data: one entry per raw item, its start and end times as
     * ISO instants in the metadata, and the raw item's fields kept beside them.
     */
    private fun normalize(type: String, source: String, raw: JsonElement): String {
        val items = if (raw.isJsonArray) raw.asJsonArray else JsonArray().apply { add(raw) }
        val data = JsonArray()
        for (item in items) {
            val entry = JsonObject()
            val fields = if (item.isJsonObject) item.asJsonObject else JsonObject()
            val metadata = JsonObject()
            fields.entrySet().firstOrNull { it.key.startsWith("start") && it.value.isJsonPrimitive }
                ?.let { metadata.addProperty("start_time", iso(it.value)) }
            fields.entrySet().firstOrNull { it.key.startsWith("end") && it.value.isJsonPrimitive }
                ?.let { metadata.addProperty("end_time", iso(it.value)) }
            entry.add("metadata", metadata)
            entry.add("raw", item)
            data.add(entry)
        }
        val payload = JsonObject()
        payload.addProperty("status", "success")
        payload.addProperty("type", type)
        payload.addProperty("source", source)
        payload.add("data", data)
        return gson.toJson(payload)
    }

    /**
     * A glucose sensor's raw memory (hex) calibrated: each trend and history record's raw value
     * (its first 13 bits) over 8.5 in mg/dL, newest first as the body's ring indices (bytes 26, 27)
     * say, and the activation time the sensor's age in minutes (bytes 316-317) gives.
     */
    private fun calibrate(request: JsonObject): Pair<Int, String> {
        val hex = request.get("rawBytes")?.asString ?: return 400 to error("no rawBytes")
        val raw = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        if (raw.size < 344) return 400 to error("sensor memory too short: ${raw.size} bytes")
        fun u(i: Int) = raw[i].toInt() and 0xFF
        fun mgdl(at: Int) = Math.round((u(at) or ((u(at + 1) and 0x1F) shl 8)) / 8.5 * 10) / 10.0
        val trend = (1..16).map { mgdl(28 + ((u(26) - it + 32) % 16) * 6) }
        val history = (1..32).map { mgdl(124 + ((u(27) - it + 64) % 32) * 6) }
        val activation = java.time.Instant.now().minusSeconds((u(316) or (u(317) shl 8)) * 60L)
            .truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        return 200 to gson.toJson(mapOf("data" to history, "activationTimestamp" to activation.toString(), "trend" to trend))
    }

    private fun iso(value: JsonElement): String =
        if (value.asJsonPrimitive.isNumber) java.time.Instant.ofEpochMilli(value.asLong).toString() else value.asString

    private fun error(message: String) = gson.toJson(mapOf("status" to "error", "message" to message))

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        } ?: emptyMap()

    companion object {
        const val PORT_PROPERTY = "stubs.api.port"
        private const val ROUTED_PROPERTY = "stubs.api.routed"
        private val RESOURCES = setOf("SAMSUNG", "GOOGLEFIT", "FREESTYLELIBRESDK", "HEALTH_CONNECT")
        private val DATA_TYPES = setOf("athlete", "activity", "body", "daily", "sleep", "menstruation", "nutrition")

        /**
         * Sends https requests for the API's hosts to the stand-in whose port is in the system
         * property stubs.api.port (set by start()). Installed once per JVM, whichever class loader
         * asks (a system property marks it, as each Robolectric sandbox loads this class anew).
         */
        @JvmStatic
        @Synchronized
        fun routeHttpsHere() {
            if (System.getProperty(ROUTED_PROPERTY) != null) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        if (url.host != "api.dalnorex.co" && !url.host.endsWith(".example")) {
                            throw IOException("No network here for ${url.host}")
                        }
                        val port = System.getProperty(PORT_PROPERTY) ?: throw IOException("API stand-in not started")
                        return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
                    }
                }
            }
            System.setProperty(ROUTED_PROPERTY, "true")
        }
    }
}
