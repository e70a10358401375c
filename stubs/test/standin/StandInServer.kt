package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in, on loopback, for the two hosts the app talks to over HTTP: the cloud (its user service
 * under /user: accounts, passwords, tokens; its device service under /ads: devices, properties,
 * datapoints, shares) and the dispenser's own HTTP server under /ap (status, Wi-Fi scan and
 * results, Wi-Fi connect). State lives in memory; every answer is worked out from what was sent.
 * One server per JVM: [instance] starts it and points the app's address settings at it.
 */
class StandInServer private constructor() {
    class User(val email: String, var password: String)
    class Property(val key: Int, val name: String, val baseType: String, var value: String?)
    class Device(val key: Int, val dsn: String, var name: String, val mac: String, val properties: List<Property>) {
        var owner: String? = null
        var online = false
    }
    class Share(val id: Int, val owner: String, val userEmail: String, val device: Device)
    class Network(val ssid: String, val key: String, val signal: Int)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    private val ids = AtomicInteger(1000)
    val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    /** The reset token that the user service would mail, by e-mail. */
    val resetTokens = mutableMapOf<String, String>()
    val devices = mutableListOf<Device>()
    val shares = mutableListOf<Share>()
    /** The Wi-Fi networks that the dispenser sees, and the one whose own AP the phone is on. */
    val networks = mutableListOf<Network>()
    var apDevice: Device? = null
    /** While set, every connection is dropped unanswered, as when the phone has no network. */
    @Volatile var down = false
    /** Requests being answered, and when the last answer went out (tests wait for quiet). */
    @Volatile var pending = 0
    @Volatile var lastAnswer = 0L

    init {
        http.createContext("/") { exchange ->
            if (down) return@createContext exchange.close()
            synchronized(this) { pending++ }
            val (code, body) = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString()).toString()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
            synchronized(this) { pending--; lastAnswer = System.currentTimeMillis() }
        }
        http.start()
    }

    @Synchronized
    fun reset() {
        users.clear(); tokens.clear(); resetTokens.clear(); devices.clear(); shares.clear(); networks.clear()
        apDevice = null
        down = false
    }

    @Synchronized
    fun addUser(email: String, password: String) = User(email, password).also { users[email] = it }

    /** A made dispenser with its properties (name to base type and value); it is not yet bound. */
    @Synchronized
    fun addDevice(dsn: String, name: String, mac: String, properties: Map<String, Pair<String, String?>>): Device {
        val props = properties.map { (n, v) -> Property(ids.incrementAndGet(), n, v.first, v.second) }
        return Device(ids.incrementAndGet(), dsn, name, mac, props).also { devices.add(it) }
    }

    @Synchronized
    fun signIn(email: String) = UUID.randomUUID().toString().also { tokens[it] = email }

    @Synchronized
    fun property(device: Device, name: String) = device.properties.first { it.name == name }.value

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        return when {
            path.startsWith("/user/") -> userService(method, path.removePrefix("/user"), body)
            path.startsWith("/ads/") -> {
                val email = tokens[(ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("auth_token ")]
                        ?: return 401 to error("Your access token is invalid")
                deviceService(method, path.removePrefix("/ads"), body, query, email)
            }
            path.startsWith("/ap/") -> deviceAp(method, path.removePrefix("/ap"), query)
            else -> 404 to error("no route")
        }
    }

    private fun userService(method: String, path: String, body: JSONObject): Pair<Int, String> {
        val user = body.optJSONObject("user") ?: JSONObject()
        val email = user.optString("email")
        return when ("$method $path") {
            "POST /users/sign_in.json" -> {
                val found = users[email]
                if (found == null || found.password != user.optString("password")) return 401 to error("Invalid email or password.")
                200 to JSONObject().put("access_token", signIn(email)).put("refresh_token", UUID.randomUUID().toString())
                        .put("expires_in", "86400").put("role", "EndUser").toString()
            }
            "POST /users.json" -> when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> 422 to errors("email", "is invalid")
                users.containsKey(email) -> 422 to errors("email", "has already been taken")
                user.optString("password").isEmpty() -> 422 to errors("password", "can't be blank")
                user.optString("firstname").isBlank() || user.optString("lastname").isBlank() -> 422 to errors("firstname", "can't be blank")
                else -> { addUser(email, user.getString("password")); 201 to JSONObject().put("email", email).toString() }
            }
            "POST /users/password.json" -> {
                if (!users.containsKey(email)) return 422 to errors("email", "not found")
                resetTokens[email] = UUID.randomUUID().toString().substring(0, 8)
                201 to JSONObject().toString()
            }
            "PUT /users/password.json" -> {
                val owner = resetTokens.entries.firstOrNull { it.value == user.optString("reset_password_token") }?.key
                        ?: return 422 to errors("reset_password_token", "is invalid")
                val password = user.optString("password")
                if (password.isEmpty() || password != user.optString("password_confirmation")) return 422 to errors("password_confirmation", "doesn't match Password")
                users.getValue(owner).password = password
                resetTokens.remove(owner)
                204 to ""
            }
            "POST /users/sign_out.json" -> {
                if (tokens.remove(user.optString("access_token")) == null) return 401 to error("Your access token is invalid")
                200 to JSONObject().toString()
            }
            else -> 404 to error("no route")
        }
    }

    private fun deviceService(method: String, path: String, body: JSONObject, query: Map<String, String>, email: String): Pair<Int, String> {
        fun visible(d: Device) = d.owner == email || shares.any { it.device == d && it.userEmail == email }
        val parts = path.removeSuffix(".json").split("/").filter { it.isNotEmpty() }
        return when {
            method == "GET" && path == "/apiv1/devices.json" ->
                200 to JSONArray(devices.filter(::visible).map { JSONObject().put("device", deviceJson(it, email)) }).toString()
            method == "POST" && path == "/apiv1/devices.json" -> {
                val device = devices.firstOrNull { it.dsn == body.optJSONObject("device")?.optString("dsn") && it.online && it.owner == null }
                        ?: return 404 to error("device not found")
                device.owner = email
                201 to JSONObject().put("device", deviceJson(device, email)).toString()
            }
            method == "GET" && path == "/apiv1/devices/register.json" -> {
                val device = devices.firstOrNull { it.dsn == query["dsn"] && it.online && it.owner == null }
                        ?: return 404 to error("device not found")
                200 to JSONObject().put("device", JSONObject().put("dsn", device.dsn)).toString()
            }
            parts.size >= 3 && parts[1] == "devices" -> {
                val device = devices.firstOrNull { it.key.toString() == parts[2] } ?: return 404 to error("device not found")
                if (!visible(device)) return 403 to error("forbidden")
                when {
                    parts.size == 4 && parts[3] == "properties" && method == "GET" ->
                        200 to JSONArray(device.properties.map { JSONObject().put("property", propertyJson(it, device)) }).toString()
                    parts.size > 3 -> 404 to error("no route")
                    method == "GET" -> 200 to JSONObject().put("device", deviceJson(device, email)).toString()
                    method == "PUT" -> {
                        body.optJSONObject("device")?.optString("product_name")?.takeIf { it.isNotEmpty() }?.let { device.name = it }
                        200 to JSONObject().put("device", deviceJson(device, email)).toString()
                    }
                    method == "DELETE" -> {
                        if (device.owner == email) {
                            device.owner = null
                            shares.removeAll { it.device == device }
                        } else shares.removeAll { it.device == device && it.userEmail == email }
                        200 to JSONObject().toString()
                    }
                    else -> 404 to error("no route")
                }
            }
            method == "POST" && parts.size == 4 && parts[1] == "properties" && parts[3] == "datapoints" -> {
                val device = devices.filter(::visible).firstOrNull { d -> d.properties.any { it.key.toString() == parts[2] } }
                        ?: return 404 to error("property not found")
                val datapoint = body.optJSONObject("datapoint")
                if (datapoint == null || !datapoint.has("value")) return 422 to errors("value", "can't be blank")
                val property = device.properties.first { it.key.toString() == parts[2] }
                property.value = datapoint.get("value").toString()
                201 to JSONObject().put("datapoint", JSONObject().put("value", property.value)).toString()
            }
            path == "/apiv1/users/shares.json" && method == "GET" ->
                200 to JSONArray(shares.filter { it.owner == email }.map { JSONObject().put("share", shareJson(it)) }).toString()
            path == "/apiv1/users/shares.json" && method == "POST" -> {
                val share = body.optJSONObject("share") ?: JSONObject()
                val target = share.optString("user_email")
                val device = devices.firstOrNull { it.dsn == share.optString("resource_id") && it.owner == email }
                when {
                    device == null -> 422 to errors("resource_id", "is not yours")
                    !users.containsKey(target) || target == email -> 422 to errors("user_email", "is invalid")
                    shares.any { it.device == device && it.userEmail == target } -> 422 to errors("user_email", "already shared")
                    else -> {
                        val created = Share(ids.incrementAndGet(), email, target, device).also { shares.add(it) }
                        201 to JSONObject().put("share", shareJson(created)).toString()
                    }
                }
            }
            method == "DELETE" && parts.size == 4 && parts[1] == "users" && parts[2] == "shares" -> {
                if (!shares.removeAll { it.id.toString() == parts[3] && it.owner == email }) return 404 to error("share not found")
                204 to ""
            }
            else -> 404 to error("no route")
        }
    }

    private fun deviceAp(method: String, path: String, query: Map<String, String>): Pair<Int, String> {
        val device = apDevice ?: return 503 to error("not on a device's AP")
        return when ("$method $path") {
            "GET /status.json" -> 200 to JSONObject().put("dsn", device.dsn).put("mac", device.mac)
                    .toString()
            "POST /wifi_scan.json" -> 204 to ""
            "GET /wifi_scan_results.json" -> 200 to JSONObject().put("wifi_scan", JSONObject()
                    .put("mtime", (System.currentTimeMillis() / 1000).toString())
                    .put("results", JSONArray(networks.map {
                        JSONObject().put("ssid", it.ssid).put("type", "AP").put("chan", "6").put("signal", it.signal.toString())
                                .put("bars", (if (it.signal > -50) 3 else if (it.signal > -70) 2 else 1).toString())
                                .put("security", if (it.key.isEmpty()) "None" else "WPA2_Personal").put("bssid", "")
                    }))).toString()
            "POST /wifi_connect.json" -> {
                val network = networks.firstOrNull { it.ssid == query["ssid"] && it.key == (query["key"] ?: "") }
                        ?: return 400 to error("could not join ${query["ssid"]}")
                device.online = true
                204 to ""
            }
            else -> 404 to error("no route")
        }
    }

    private fun deviceJson(d: Device, email: String) = JSONObject().put("product_name", d.name).put("model", "wd_one")
            .put("dsn", d.dsn).put("oem_model", "wd_one").put("sw_version", "1.0").put("mac", d.mac).put("key", d.key.toString())
            .put("lan_ip", "").put("connected_at", "").put("has_properties", "true")
            .put("connection_status", if (d.online) "Online" else "Offline").put("product_class", "").put("device_type", "Wifi")
            .put("connect_type", "Wifi").apply {
                if (d.owner != email) put("grant", JSONObject().put("operation", "write"))
            }

    private fun propertyJson(p: Property, d: Device) = JSONObject().put("type", "Property").put("name", p.name)
            .put("display_name", p.name).put("base_type", p.baseType).put("read_only", "false").put("direction", "input")
            .put("key", p.key.toString()).put("device_key", d.key.toString()).put("product_name", d.name)
            .put("value", p.value ?: JSONObject.NULL)

    private fun shareJson(s: Share) = JSONObject().put("id", s.id.toString()).put("accepted", true).put("owner_id", s.owner)
            .put("user_email", s.userEmail).put("user_id", s.userEmail).put("resource_name", "device").put("resource_id", s.device.dsn)
            .put("grant_id", s.id.toString())

    private fun error(message: String) = JSONObject().put("error", message).toString()
    private fun errors(field: String, message: String) =
            JSONObject().put("errors", JSONObject().put(field, JSONArray().put(message))).toString()

    companion object {
        /** The one server of this JVM; the app's address settings point at it before the app reads them. */
        val instance: StandInServer by lazy {
            StandInServer().also {
                System.setProperty("wd.cloud.user.url", it.url + "/user")
                System.setProperty("wd.cloud.device.url", it.url + "/ads")
                System.setProperty("wd.device.url", it.url + "/ap")
            }
        }
    }
}
