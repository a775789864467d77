/*
 * Wraps a set of REST endpoints on a server (node registration, telemetry, heartbeats, status,
 * incidents, tasks, geofences, alerts, cameras, groups, learned peers and version checks) in
 * blocking calls on one shared OkHttpClient. Each method builds a request from baseUrl() and a
 * fixed path, attaches the key through withAuth(), runs it with execute() on the calling thread,
 * and closes the response. Any exception, including network, URL and JSON parse errors, is caught
 * and logged, so callers only ever see false or null, never a thrown error. A non-2xx reply gives
 * the same false or null. shutdown() is meant as the last call, after the client's work is done.
 */
package net.almelix.mesh.jcan

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "CHAZ-JcanApi"

/**
 * HTTP client for JCAN server integration.
 * Sends node registration, telemetry, and position reports.
 */
class JcanApiClient(
    private val serverUrl: String,
    private val apiKey: String,
) {
    /**
     * One client, and so one connection pool, is shared by every method. The three timeouts each
     * limit one phase (connecting, each read, each write) rather than the whole call, so a single
     * request can block for longer than 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Content type used for every POST body. The JSONObject.toString() output is encoded as UTF-8
     * to match the declared charset.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private fun baseUrl(): String = serverUrl.trimEnd('/')

    /**
     * Add the API key header when a key is configured.
     */
    private fun Request.Builder.withAuth(): Request.Builder {
        // A blank key, whether empty or whitespace only, sends no header at all. addHeader appends
        // rather than replaces, so calling this twice on one builder would send the header twice.
        if (apiKey.isNotBlank()) {
            addHeader("X-API-Key", apiKey)
        }
        return this
    }

    /**
     * Register this CHAZ node with the JCAN server.
     */
    fun registerNode(
        nodeId: String,
        nodeName: String,
        networkId: String,
        meshIp: String,
        lat: Double? = null,
        lon: Double? = null,
    ): Boolean {
        // Returns true only for a 2xx status. Network failures, timeouts and bad URLs land in the
        // catch and return false.
        return try {
            val json = JSONObject().apply {
                put("nodeId", nodeId)
                put("nodeName", nodeName)
                put("networkId", networkId)
                put("meshIp", meshIp)
                // Coordinates are sent only when both are non-null and not both exactly zero, so
                // (0.0, 0.0) counts as "no fix". For example, lat=0.0, lon=12.5 is sent, lat=0.0,
                // lon=0.0 is omitted, and lat=48.1 with lon=null is omitted.
                if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
                    put("lat", lat)
                    put("lon", lon)
                }
            }
            val req = Request.Builder()
                .url("${baseUrl()}/api/nodes/register")
                .withAuth()
                .post(json.toString().toRequestBody(jsonType))
                .build()
            // execute() blocks until the reply arrives or a timeout fires. On Android, running it
            // on the main thread throws NetworkOnMainThreadException, which the catch below
            // reports as a failed registration.
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful
            // The body is never read here, only the status, so the response is closed at once to
            // return the connection to the pool. resp.code is still readable after close because
            // it is held on the Response object.
            resp.close()
            if (ok) Log.i(TAG, "Node registered: $nodeId")
            else Log.w(TAG, "Node register failed: ${resp.code}")
            ok
        } catch (e: Exception) {
            // Registration failures log at warning level, while the periodic calls below log
            // theirs at debug level.
            Log.w(TAG, "Register failed: ${e.message}")
            false
        }
    }

    /**
     * Report telemetry (peer count, battery, mesh state, transports).
     */
    fun reportTelemetry(
        nodeId: String,
        peerCount: Int,
        routeCount: Int,
        transports: List<String>,
        lat: Double? = null,
        lon: Double? = null,
        battery: Int = -1,
        sigmaConnected: Boolean = false,
        takConnected: Boolean = false,
        meshState: String = "",
        uptimeMs: Long = 0,
    ): Boolean {
        return try {
            val json = JSONObject().apply {
                put("nodeId", nodeId)
                put("peerCount", peerCount)
                put("routeCount", routeCount)
                // The list is converted element by element into a JSON array. An empty list sends
                // [], not an omitted field.
                put("transports", JSONArray(transports))
                if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
                    put("lat", lat)
                    put("lon", lon)
                }
                // Every field except lat/lon is always sent, including the defaults. So battery
                // goes out as -1, meshState as "" and uptimeMs as 0 when the caller gives nothing.
                put("battery", battery)
                put("sigmaConnected", sigmaConnected)
                put("takConnected", takConnected)
                put("meshState", meshState)
                put("uptimeMs", uptimeMs)
            }
            val req = Request.Builder()
                .url("${baseUrl()}/api/nodes/$nodeId/telemetry")
                .withAuth()
                .post(json.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful
            resp.close()
            ok
        } catch (e: Exception) {
            Log.d(TAG, "Telemetry failed: ${e.message}")
            false
        }
    }

    /**
     * Send a heartbeat ping.
     */
    fun heartbeat(nodeId: String): Boolean {
        return try {
            // nodeId is sent both in the path and in the body.
            val json = JSONObject().apply { put("nodeId", nodeId) }
            val req = Request.Builder()
                .url("${baseUrl()}/api/nodes/$nodeId/heartbeat")
                .withAuth()
                .post(json.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful
            resp.close()
            ok
        } catch (e: Exception) {
            Log.d(TAG, "Heartbeat failed: ${e.message}")
            false
        }
    }

    /**
     * Get server status.
     */
    fun getServerStatus(): JSONObject? {
        // Returns the parsed body only for a 2xx reply. An empty body, or one that is a JSON array
        // rather than an object, makes JSONObject throw, and the catch returns null.
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/status")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) {
                // string() reads the whole body into memory and must run before close(). Reading
                // it after closing would fail.
                val body = resp.body?.string()
                resp.close()
                body?.let { JSONObject(it) }
            } else {
                resp.close()
                null
            }
        } catch (e: Exception) {
            Log.d(TAG, "Status check failed: ${e.message}")
            null
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  INCIDENTS
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch all incidents */
    fun getIncidents(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/incidents")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            // Same pattern as getServerStatus: on 2xx the body is parsed into a JSONObject;
            // otherwise the response is closed and null is returned.
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getIncidents failed: ${e.message}"); null }
    }

    /** Create incident */
    fun createIncident(incident: JSONObject): Boolean {
        // The caller's JSONObject is sent unchanged as the body; no fields are added or checked
        // here. This holds for all the create/register/blast methods below.
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/incidents")
                .withAuth()
                .post(incident.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "createIncident failed: ${e.message}"); false }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  TASKS
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch all tasks */
    fun getTasks(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/tasks")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getTasks failed: ${e.message}"); null }
    }

    /** Create task */
    fun createTask(task: JSONObject): Boolean {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/tasks")
                .withAuth()
                .post(task.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "createTask failed: ${e.message}"); false }
    }

    /** Acknowledge task */
    fun ackTask(taskId: String): Boolean {
        return try {
            // The body is always the fixed object {"ack":true}, and the task is named only by
            // taskId in the path, which is inserted as given, just like nodeId.
            val json = JSONObject().apply { put("ack", true) }
            val req = Request.Builder()
                .url("${baseUrl()}/api/tasks/$taskId/ack")
                .withAuth()
                .post(json.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "ackTask failed: ${e.message}"); false }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  GEOFENCES
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch all geofences */
    fun getGeofences(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/geofences")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getGeofences failed: ${e.message}"); null }
    }

    /** Create geofence */
    fun createGeofence(geofence: JSONObject): Boolean {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/geofences")
                .withAuth()
                .post(geofence.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "createGeofence failed: ${e.message}"); false }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ALERTS
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch all alerts */
    fun getAlerts(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/alerts")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getAlerts failed: ${e.message}"); null }
    }

    /** Send a blast */
    fun sendBlast(blast: JSONObject): Boolean {
        // Returns only whether the server answered 2xx. The response body, if any, is discarded.
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/blast")
                .withAuth()
                .post(blast.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "sendBlast failed: ${e.message}"); false }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  CAMERAS
    // ════════════════════════════════════════════════════════════════════════

    /** Register a camera */
    fun registerCamera(camera: JSONObject): Boolean {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/cameras/register")
                .withAuth()
                .post(camera.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "registerCamera failed: ${e.message}"); false }
    }

    /** Fetch all cameras */
    fun getCameras(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/cameras")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getCameras failed: ${e.message}"); null }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  GROUPS
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch all groups */
    fun getGroups(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/groups")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getGroups failed: ${e.message}"); null }
    }

    /** Create a group */
    fun createGroup(group: JSONObject): Boolean {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/groups")
                .withAuth()
                .post(group.toString().toRequestBody(jsonType))
                .build()
            val resp = client.newCall(req).execute()
            val ok = resp.isSuccessful; resp.close(); ok
        } catch (e: Exception) { Log.d(TAG, "createGroup failed: ${e.message}"); false }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  PEER LEARNING
    // ════════════════════════════════════════════════════════════════════════

    /** Fetch peers learned by the server */
    fun getLearnedPeers(): JSONObject? {
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/peers/learned")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) { val s = resp.body?.string(); resp.close(); s?.let { JSONObject(it) } }
            else { resp.close(); null }
        } catch (e: Exception) { Log.d(TAG, "getLearnedPeers failed: ${e.message}"); null }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  VERSION / UPDATE CHECK
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Check for app updates from the JCAN server.
     * Returns AppUpdate if the server reports a version and download URL, null otherwise.
     */
    fun checkForUpdate(): AppUpdate? {
        // Returns an AppUpdate only for a 2xx reply whose JSON object has both a non-empty version
        // and a non-empty downloadUrl. Anything else, including a parse error, gives null.
        return try {
            val req = Request.Builder()
                .url("${baseUrl()}/api/version")
                .withAuth()
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) {
                val body = resp.body?.string()
                resp.close()
                body?.let {
                    val json = JSONObject(it)
                    val notes = mutableListOf<String>()
                    // releaseNotes is optional. If it is missing or not an array, notes stays
                    // empty, and the result still carries an empty list rather than null.
                    json.optJSONArray("releaseNotes")?.let { arr ->
                        for (i in 0 until arr.length()) notes.add(arr.getString(i))
                    }
                    val version = json.optString("version", "")
                    val downloadUrl = json.optString("downloadUrl", "")
                    // Both fields are required. For example, {"version":"2.1","downloadUrl":""}
                    // yields null even though a version is present. The version string is not
                    // compared with anything here; deciding whether it is newer is left to the
                    // caller.
                    if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
                        AppUpdate(
                            version = version,
                            downloadUrl = downloadUrl,
                            releaseNotes = notes,
                            required = json.optBoolean("required", false)
                        )
                    } else null
                }
            } else {
                resp.close()
                null
            }
        } catch (e: Exception) {
            Log.d(TAG, "Update check failed: ${e.message}")
            null
        }
    }

    /**
     * Holds the server's reply as received: the raw version string, the download URL, the release
     * notes in server order, and whether the update is marked required.
     */
    data class AppUpdate(
        val version: String,
        val downloadUrl: String,
        val releaseNotes: List<String>,
        val required: Boolean
    )

    /**
     * Shuts down the dispatcher's executor, which serves asynchronous calls, and closes idle
     * pooled connections. Calls already in flight are not cancelled by this.
     */
    fun shutdown() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
