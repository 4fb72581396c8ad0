/*
 * Hosts the web app in a full-screen WebView and serves as the native side of a JSON message
 * bridge to it. Pages from the one allowed origin post messages with a type, a request_id and a
 * payload, and handleBridgeMessage routes each type to a handler. A handler may persist state in
 * TrackingStore or PushTokenStore, send actions to TrackingService, register geofences, query
 * fused location or ask for runtime permissions. Handlers that must wait for a permission dialog
 * park their request_id in a pending field, and onRequestPermissionsResult later picks it up and
 * finishes the request. Replies and unsolicited events all leave through dispatchToWeb, which
 * calls a global function the page must define, while launch intents choose the first URL and may
 * queue an alert click receipt.
 */
package net.solvivia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        /**
         * Intent extra keys read on launch and on new intents: the delivery id and receipt token
         * go to AlertReceiptQueue, and the station and alert URL keys decide which page initialUrl
         * opens.
         */
        const val EXTRA_ALERT_RECEIPT_TOKEN = "native_alert_receipt_token"
        const val EXTRA_ALERT_DELIVERY_ID = "native_alert_delivery_id"
        const val EXTRA_STATION_ID = "native_station_id"
        const val EXTRA_STATION_NAME = "native_station_name"
        const val EXTRA_ALERT_URL = "native_alert_url"

        /**
         * Codes passed to requestPermissions. Each one selects a branch in
         * onRequestPermissionsResult, and the three geofence codes share a single branch that
         * resumes ensureGeofencePermissions.
         */
        private const val REQ_TRACKING_LOCATION = 1001
        private const val REQ_TRACKING_NOTIFICATION = 1002
        private const val REQ_WEB_GEOLOCATION = 1003
        private const val REQ_CURRENT_LOCATION = 1004
        private const val REQ_GEOFENCE_LOCATION = 1011
        private const val REQ_GEOFENCE_NOTIFICATION = 1012
        private const val REQ_GEOFENCE_BACKGROUND = 1013
        private const val REQ_ALERT_PUSH_NOTIFICATION = 1020
        private const val REQ_RADIO_SCAN = 1030
    }

    private lateinit var rootView: FrameLayout
    private lateinit var webView: WebView
    private lateinit var store: TrackingStore
    private lateinit var fusedLocation: FusedLocationProviderClient
    /**
     * There is one slot per kind of pending request. If a second request of the same kind arrives
     * before the system result, its id replaces the first one, and only the latest id gets an
     * answer.
     */
    private var pendingTrackingRequestId: String? = null
    private var pendingRadioRequestId: String? = null
    /**
     * Kept together with the origin so the WebView geolocation prompt can be answered after the
     * system dialog closes, or denied in onDestroy.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null
    private var pendingCurrentLocationRequestId: String? = null
    /**
     * Stored next to pendingCurrentLocationRequestId so that the location query made after the
     * permission grant uses the accuracy the page asked for.
     */
    private var pendingCurrentLocationHighAccuracy: Boolean = false
    private var pendingGeofenceRequestId: String? = null
    private var pendingAlertPushRequestId: String? = null
    /**
     * Kept in a field so that attach and detach receive the same function instance. Whatever
     * NativeBridgeRegistry passes in is forwarded to the page unchanged.
     */
    private val bridgeListener: (String) -> Unit = { json -> dispatchToWeb(json) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store and the location client are created before the WebView and the bridge, so
        // every handler can use them from the first message on.
        store = TrackingStore(this)
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        configureSystemBars()
        rootView = FrameLayout(this).apply {
            // This dark fill shows in the top and side margins that configureWebViewSystemInsets
            // leaves around the WebView.
            setBackgroundColor(Color.rgb(8, 11, 14))
        }
        webView = WebView(this)
        rootView.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setContentView(rootView)
        // The WebView must already be attached to rootView, because the insets listener casts its
        // layoutParams to FrameLayout.LayoutParams.
        configureWebViewSystemInsets()
        // The web message listener is added here, before loadUrl, since the injected object only
        // reaches documents loaded after it is registered.
        configureWebView()
        NativeBridgeRegistry.attach(bridgeListener)
        // Every launch intent goes to the receipt queue, even when the delivery id and token
        // extras are absent and so null.
        enqueueAlertClickReceipt(intent)
        loadFreshInitialUrl(intent)
        // Runs 400 ms after the first load starts. The method checks again that the activity is
        // still alive, since it may be finishing by then.
        webView.postDelayed({ showRecoveredNativeCrashIfAny() }, 400)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the latest launch.
        setIntent(intent)
        enqueueAlertClickReceipt(intent)
        // A receipt is queued for every new intent, but the page reloads only when the intent
        // names a station or an alert URL. A plain relaunch keeps the current page and its
        // history.
        if (intent.getStringExtra(EXTRA_STATION_ID).isNullOrBlank() &&
            intent.getStringExtra(EXTRA_ALERT_URL).isNullOrBlank()) return
        loadFreshInitialUrl(intent)
    }

    override fun onResume() {
        super.onResume()
        // WebView timers are paused and resumed for the whole process, so this call is paired with
        // pauseTimers in onPause.
        webView.resumeTimers()
        webView.onResume()
        NativeRuntime.setAppVisible(true)
        // While the feature is enabled, geofences are registered again on each resume, for example
        // after the user returns from the settings page that ensureGeofencePermissions opens. The
        // status event goes out once right away and again when registration completes.
        if (store.geofenceEnabled() && GeofenceManager(this).canRegister()) {
            GeofenceManager(this).registerAll()?.addOnCompleteListener {
                dispatchEvent("geofence.status", geofenceStatus())
            }
        }
        GeofencePermissionNotifier.maybeNotify(this)
        dispatchEvent("geofence.status", geofenceStatus())
        // An event with an empty payload tells the page that the activity is in front again.
        dispatchEvent("alerts.foreground", JSONObject())
    }

    override fun onPause() {
        // Visibility is cleared before the WebView pauses, which mirrors onResume, where it is set
        // after the WebView resumes.
        NativeRuntime.setAppVisible(false)
        webView.onPause()
        webView.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        // Detaching first keeps late registry callbacks from posting into a WebView that is about
        // to be destroyed.
        NativeBridgeRegistry.detach(bridgeListener)
        // A prompt still waiting on the system dialog is denied, so the WebView is not left
        // holding an unanswered geolocation callback.
        pendingGeoCallback?.invoke(pendingGeoOrigin, false, false)
        pendingGeoCallback = null
        webView.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /** Barres système transparentes, contenu dessiné sous les barres. */
    private fun configureSystemBars() {
        // With decor fitting off, content is drawn under both bars. A transparent navigation bar,
        // and on API 29+ a disabled contrast scrim, let the page show beneath it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light navigation bar appearance gives dark navigation icons. Status bar icons stay
            // light so they read against the dark root fill.
            isAppearanceLightNavigationBars = true
            isAppearanceLightStatusBars = false
        }
    }

    private fun configureWebViewSystemInsets() {
        // Status bar and display cutout insets become WebView margins on the left, top and right,
        // with the bottom kept at zero so the page reaches the screen bottom behind the navigation
        // bar. For a top inset of 96 px and no cutout, the margins are (0, 96, 0, 0).
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            // Le conteneur ne réserve que le haut et les bords latéraux ; aucune marge en bas.
            val safe = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            )
            val params = webView.layoutParams as FrameLayout.LayoutParams
            // Layout params are reassigned only when a margin differs, because each assignment
            // requests a layout pass and this listener can run many times.
            if (
                params.leftMargin != safe.left ||
                params.topMargin != safe.top ||
                params.rightMargin != safe.right ||
                params.bottomMargin != 0
            ) {
                params.setMargins(safe.left, safe.top, safe.right, 0)
                webView.layoutParams = params
            }
            // Insets are returned unconsumed, so the default dispatch to child views continues.
            insets
        }
        // Asks for a first insets pass so the margins are set before the page draws.
        ViewCompat.requestApplyInsets(rootView)
    }

    private fun configureWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        // Cookies are accepted for the app's own pages, while third-party cookies are refused for
        // this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            // The default agent string gets an app marker with the version name, so the server can
            // tell the Android shell and its version apart from a browser.
            userAgentString = "$userAgentString SolviviaAndroid/${BuildConfig.VERSION_NAME}"
            safeBrowsingEnabled = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Returning false lets the WebView load links on the app origin itself. All other
                // URLs, including other schemes, go to an outside activity, and returning true
                // stops the WebView from navigating to them.
                if (isSolviviaOrigin(url)) return false
                // A scheme that no installed app handles leaves the link unopened.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (error: ActivityNotFoundException) {
                }
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Origins other than the app are refused outright. For the app origin, an existing
            // coarse or fine grant answers at once, and otherwise the callback waits for the
            // system dialog. Passing retain as false means the WebView asks again on later
            // requests.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (!isSolviviaOrigin(Uri.parse(origin))) {
                    callback.invoke(origin, false, false)
                    return
                }
                if (hasForegroundLocation()) {
                    callback.invoke(origin, true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    requestPermissions(
                        foregroundLocationPermissions(),
                        REQ_WEB_GEOLOCATION
                    )
                }
            }
        }
        // The injected object is named SolviviaNative and is offered only to the listed origin.
        WebViewCompat.addWebMessageListener(
            webView,
            "SolviviaNative",
            setOf("https://live.transit.example"),
            object : WebViewCompat.WebMessageListener {
                override fun onPostMessage(
                    view: WebView,
                    message: WebMessageCompat,
                    sourceOrigin: Uri,
                    isMainFrame: Boolean,
                    replyProxy: JavaScriptReplyProxy
                ) {
                    // This repeats the origin test as an exact string comparison and also drops
                    // messages from subframes.
                    if (!isMainFrame || sourceOrigin.toString() != "https://live.transit.example") return
                    // Messages with no string data, such as array buffers, are ignored without a
                    // reply.
                    val raw = message.data ?: return
                    // Any exception from parsing or from a handler is caught here, for example a
                    // JSONException from getString when a required payload field is missing.
                    runCatching {
                        val json = JSONObject(raw)
                        handleBridgeMessage(json)
                    }.onFailure { error ->
                        val requestId = runCatching { JSONObject(raw).optString("request_id") }.getOrNull()
                        if (!requestId.isNullOrBlank()) {
                            respond(requestId, false, JSONObject().put("error", error.message ?: "native_error"))
                        }
                    }
                }
            }
        )
    }

    private fun handleBridgeMessage(message: JSONObject) {
        // optString turns a missing request_id into "", which makes respond skip the reply, but
        // the command still runs.
        val type = message.optString("type")
        val requestId = message.optString("request_id")
        // A missing payload, or one that is not an object, becomes an empty object, so handlers
        // read their defaults.
        val payload = message.optJSONObject("payload") ?: JSONObject()
        // Status queries are answered inline. Unknown types get an explicit error rather than
        // silence, so the page is not left waiting.
        when (type) {
            "capabilities" -> respond(requestId, true, capabilities())
            "tracking.prepare" -> prepareTracking(requestId)
            "tracking.start" -> startNativeTracking(requestId, payload)
            "tracking.context" -> updateTrackingContext(requestId, payload)
            "tracking.deviation" -> sendTrackingDeviationHint(requestId, payload)
            "tracking.stop" -> stopNativeTracking(requestId, payload)
            "radio.prepare" -> prepareOptionalRadio(requestId)
            "tracking.status" -> respond(requestId, true, trackingStatus())
            "location.current" -> currentNativeLocation(requestId, payload)
            "geofence.enable" -> enableGeofences(requestId)
            "geofence.disable" -> disableGeofences(requestId)
            "geofence.status" -> respond(requestId, true, geofenceStatus())
            "geofence.test" -> testGeofenceNotification(requestId)
            "favorites.list" -> respond(requestId, true, favoritesPayload())
            "favorites.add" -> addFavorite(requestId, payload)
            "favorites.remove" -> removeFavorite(requestId, payload)
            "alerts.getPushStatus" -> respond(requestId, true, alertPushStatus())
            "alerts.registerPush" -> registerAlertPush(requestId)
            "alerts.unregisterPush" -> unregisterAlertPush(requestId)
            else -> respond(requestId, false, JSONObject().put("error", "unknown_native_command"))
        }
    }

    /**
     * Tracking requires fine location. If it is missing, coarse and fine are requested together
     * and the flow continues in onRequestPermissionsResult, where granting only approximate
     * location ends in location_permission_denied.
     */
    private fun prepareTracking(requestId: String) {
        if (hasFineLocation()) {
            requestTrackingNotificationOrFinish(requestId)
        } else {
            pendingTrackingRequestId = requestId
            requestPermissions(foregroundLocationPermissions(), REQ_TRACKING_LOCATION)
        }
    }

    /**
     * On API 31+, BLUETOOTH_SCAN is requested at most once. The store records the ask before the
     * dialog shows, so later calls while it is still refused reply ok with
     * permission_previously_refused and show no dialog.
     */
    private fun prepareOptionalRadio(requestId: String) {
        // Seule la permission Bluetooth est demandée ici, jamais la position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothScanPermission()) {
            if (store.radioPermissionAsked()) {
                respond(
                    requestId,
                    true,
                    radioStatus().put("permission_previously_refused", true)
                )
                return
            }
            store.markRadioPermissionAsked()
            pendingRadioRequestId = requestId
            requestPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                REQ_RADIO_SCAN
            )
            return
        }

        // Si une session est active, le service reçoit l’action de rafraîchissement radio.
        refreshOptionalRadioService()
        respond(requestId, true, radioStatus())
    }

    private fun refreshOptionalRadioService() {
        // The refresh action is sent only while a session is stored. runCatching swallows any
        // startService failure, so the caller still replies.
        if (store.session() == null) return
        runCatching {
            startService(
                Intent(this, TrackingService::class.java)
                    .setAction("net.solvivia.app.action.REFRESH_OPTIONAL_RADIO")
            )
        }
    }

    private fun hasBluetoothScanPermission(): Boolean {
        // Below API 31 there is no separate scan permission to grant, so this reports true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shared by the radio.prepare replies and nested inside trackingStatus. ble_scan and wifi_scan
     * describe hardware only, and permission state is reported separately.
     */
    private fun radioStatus(): JSONObject = JSONObject()
        .put("optional", true)
        .put("radio_context", true)
        .put(
            "ble_scan",
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        )
        // Capacité matérielle uniquement.
        .put("wifi_scan", packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI))
        .put("ble_scan_permission_granted", hasBluetoothScanPermission())
        .put("tracking_active", store.session() != null)

    private fun requestTrackingNotificationOrFinish(requestId: String) {
        // On API 33+ without POST_NOTIFICATIONS, the same request id is parked again under a
        // second code. Otherwise the request finishes here with location_granted true, since both
        // callers reach this point only with fine location granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingTrackingRequestId = requestId
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_TRACKING_NOTIFICATION)
        } else {
            respond(requestId, true, JSONObject()
                .put("location_granted", true)
                .put("notifications_granted", true))
        }
    }

    private fun startNativeTracking(requestId: String, payload: JSONObject) {
        // Checks run in a fixed order: fine location, then notification permission, then the three
        // required payload fields. The first failing check decides the error.
        if (!hasFineLocation()) {
            respond(requestId, false, JSONObject().put("error", "location_permission_missing"))
            return
        }
        // Pas de service de premier plan sans permission de notification.
        if (!hasNotifications()) {
            respond(
                requestId,
                false,
                JSONObject().put("error", "notification_permission_required_for_native_tracking")
            )
            return
        }
        val sessionId = payload.optString("session_id")
        val trainRunId = payload.optString("train_run_id")
        val token = payload.optString("token")
        // optString returns "" for absent fields, so a missing field and a blank field are both
        // rejected here.
        if (sessionId.isBlank() || trainRunId.isBlank() || token.isBlank()) {
            respond(requestId, false, JSONObject().put("error", "invalid_tracking_contract"))
            return
        }
        // Optional descriptive fields go through optionalString, so an absent value, JSON null,
        // blank text or the text "null" is stored as null.
        store.saveSession(
            sessionId,
            trainRunId,
            token,
            optionalString(payload, "train_number"),
            optionalString(payload, "destination_name"),
            optionalString(payload, "planned_alighting_stop_id"),
            optionalString(payload, "planned_alighting_stop_name")
        )
        val intent = Intent(this, TrackingService::class.java).setAction("net.solvivia.app.action.START_TRACKING")
        try {
            // The session is saved before the service is started. If startForegroundService
            // throws, the session is cleared, so no stored session is left behind after a refused
            // start.
            startForegroundService(intent)
        } catch (error: Exception) {
            // Lancement refusé par le système : la session enregistrée est effacée.
            store.clearSession()
            respond(
                requestId,
                false,
                JSONObject()
                    .put("error", "foreground_service_start_failed")
                    .put("message", error.message)
            )
            return
        }
        // trackingStatus is read after saveSession, so active is true and the ids match the
        // payload.
        respond(requestId, true, trackingStatus().put("started", true))
    }

    private fun updateTrackingContext(requestId: String, payload: JSONObject) {
        // This needs a stored session. The store is updated first, and only then is
        // REFRESH_TRACKING_CONTEXT sent to the service.
        if (store.session() == null) {
            respond(requestId, false, JSONObject().put("error", "tracking_session_missing"))
            return
        }
        store.updateTrackingContext(
            optionalString(payload, "train_number"),
            optionalString(payload, "destination_name"),
            optionalString(payload, "planned_alighting_stop_id"),
            optionalString(payload, "planned_alighting_stop_name")
        )
        startService(
            Intent(this, TrackingService::class.java)
                .setAction("net.solvivia.app.action.REFRESH_TRACKING_CONTEXT")
        )
        respond(requestId, true, trackingStatus().put("context_updated", true))
    }

    private fun sendTrackingDeviationHint(requestId: String, payload: JSONObject) {
        if (store.session() == null) {
            respond(requestId, false, JSONObject().put("error", "tracking_session_missing"))
            return
        }
        // Defaults for missing values: distance_m and duration_ms become 0, and accuracy_m becomes
        // NaN rather than 0, so an absent accuracy stays distinct from a zero one. queued only
        // means the intent was sent.
        startService(
            Intent(this, TrackingService::class.java)
                .setAction("net.solvivia.app.action.DEVIATION_HINT")
                .putExtra(
                    "net.solvivia.app.extra.DEVIATION_DISTANCE_M",
                    payload.optDouble("distance_m", 0.0)
                )
                .putExtra(
                    "net.solvivia.app.extra.DEVIATION_ACCURACY_M",
                    payload.optDouble("accuracy_m", Double.NaN)
                )
                .putExtra(
                    "net.solvivia.app.extra.DEVIATION_DURATION_MS",
                    payload.optLong("duration_ms", 0L)
                )
        )
        respond(requestId, true, JSONObject().put("queued", true))
    }

    private fun stopNativeTracking(requestId: String, payload: JSONObject) {
        // No session check is made: the stop action is always sent, with USER_PWA_STOP as the
        // default reason. The reply goes out at once, before the service acts, which is why it
        // says stopping.
        val reason = payload.optString("reason", "USER_PWA_STOP")
        startService(Intent(this, TrackingService::class.java)
            .setAction("net.solvivia.app.action.STOP_TRACKING")
            .putExtra("net.solvivia.app.extra.STOP_REASON", reason))
        respond(requestId, true, JSONObject().put("stopping", true).put("reason", reason))
    }

    private fun trackingStatus(): JSONObject {
        val session = store.session()
        val runtime = store.runtimeStatus()
        return JSONObject()
            .put("active", session != null)
            .put("session_id", session?.sessionId ?: JSONObject.NULL)
            .put("train_run_id", session?.trainRunId ?: JSONObject.NULL)
            .put("buffered_points", store.bufferedPointCount())
            .put("buffered_radio", store.bufferedRadioCount())
            .put("radio", radioStatus())
            .put("runtime", runtime)
    }

    /** Fournit une position foreground sans déclencher de tracking background. */
    private fun currentNativeLocation(requestId: String, payload: JSONObject) {
        val highAccuracy = payload.optBoolean("high_accuracy", false)
        // Foreground location means coarse or fine, and either is enough here, unlike for tracking
        // and geofences.
        if (!hasForegroundLocation()) {
            pendingCurrentLocationRequestId = requestId
            pendingCurrentLocationHighAccuracy = highAccuracy
            requestPermissions(
                foregroundLocationPermissions(),
                REQ_CURRENT_LOCATION
            )
            return
        }
        requestNativeCurrentLocation(requestId, highAccuracy)
    }

    private fun requestNativeCurrentLocation(
        requestId: String,
        highAccuracy: Boolean
    ) {
        // A high-accuracy request uses the high-accuracy priority, accepts a cached fix up to 5 s
        // old and waits at most 15 s. Otherwise the request uses balanced power, accepts a fix up
        // to 30 s old and waits 12 s.
        val priority = if (highAccuracy) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        }
        val request = CurrentLocationRequest.Builder()
            .setPriority(priority)
            .setMaxUpdateAgeMillis(if (highAccuracy) 5_000L else 30_000L)
            .setDurationMillis(if (highAccuracy) 15_000L else 12_000L)
            .build()
        val cancellationSource = CancellationTokenSource()
        fusedLocation.getCurrentLocation(request, cancellationSource.token)
            .addOnSuccessListener { location ->
                if (location == null) {
                    respond(requestId, false, JSONObject().put("error", "location_unavailable"))
                } else {
                    respond(requestId, true, JSONObject()
                        .put("latitude", location.latitude)
                        .put("longitude", location.longitude)
                        .put("accuracy_m", location.accuracy.toDouble())
                        .put("timestamp_ms", location.time))
                }
            }
            .addOnFailureListener { error ->
                respond(
                    requestId,
                    false,
                    JSONObject()
                        .put("error", "location_failed")
                        .put("message", error.message ?: "Native location failed")
                )
            }
    }


    private fun addFavorite(requestId: String, payload: JSONObject) {
        // stop_id, lat and lon are required: getString and getDouble throw when they are absent,
        // and the catch in onPostMessage replies with the exception message. name defaults to the
        // stop id.
        val station = FavoriteStation(
            payload.getString("stop_id"),
            payload.optString("name", payload.getString("stop_id")),
            payload.getDouble("lat"),
            payload.getDouble("lon")
        )
        val existing = store.favorites()
        // The limit of 50 applies only to new stop ids. With 50 stored, a new id is refused, but
        // adding an existing id again goes on to store.addFavorite.
        if (existing.none { it.stopId == station.stopId } && existing.size >= 50) {
            respond(
                requestId,
                false,
                JSONObject()
                    .put("error", "favorite_station_limit_reached")
                    .put("limit", 50)
            )
            return
        }
        store.addFavorite(station)
        GeofencePermissionNotifier.maybeNotify(this)
        // With geofences enabled, the reply waits for registration and carries the favorites list.
        // Otherwise the list is returned at once.
        if (store.geofenceEnabled()) registerGeofencesAndRespond(requestId, favoritesResponse = true)
        else respond(requestId, true, favoritesPayload())
    }

    private fun removeFavorite(requestId: String, payload: JSONObject) {
        val stopId = payload.getString("stop_id")
        // The geofence for the stop is removed before the favorite is dropped and the remaining
        // favorites are registered again.
        if (store.geofenceEnabled()) GeofenceManager(this).remove(stopId)
        store.removeFavorite(stopId)
        if (store.geofenceEnabled()) registerGeofencesAndRespond(requestId, favoritesResponse = true)
        else respond(requestId, true, favoritesPayload())
    }

    private fun favoritesPayload(): JSONObject {
        val array = JSONArray()
        store.favorites().forEach { array.put(it.toJson()) }
        return JSONObject().put("favorites", array).put("geofence", geofenceStatus())
    }

    private fun enableGeofences(requestId: String) {
        // The flag is saved first, so it stays on even if the permission chain ends in a refusal;
        // geofenceStatus then reports enabled with ready false.
        store.setGeofenceEnabled(true)
        GeofencePermissionNotifier.maybeNotify(this)
        ensureGeofencePermissions(requestId)
    }

    private fun disableGeofences(requestId: String) {
        store.setGeofenceEnabled(false)
        // The flag is cleared and all geofences are unregistered, and the reply does not wait for
        // either step to complete.
        GeofenceManager(this).unregisterAll()
        respond(requestId, true, geofenceStatus())
    }

    /**
     * Permissions are requested one at a time: fine location, then notifications on API 33+, then
     * background location on API 29+. Each grant re-enters here through
     * onRequestPermissionsResult, so the chain continues from the first step still missing; a
     * refusal is answered there instead.
     */
    private fun ensureGeofencePermissions(requestId: String) {
        if (!hasFineLocation()) {
            pendingGeofenceRequestId = requestId
            requestPermissions(
                foregroundLocationPermissions(),
                REQ_GEOFENCE_LOCATION
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotifications()) {
            pendingGeofenceRequestId = requestId
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_GEOFENCE_NOTIFICATION)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocation()) {
            // Android 10 peut encore le demander directement. Android 11+ impose la page Paramètres.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                pendingGeofenceRequestId = requestId
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQ_GEOFENCE_BACKGROUND
                )
            } else {
                // The reply goes out before the settings page opens, with settings_required
                // marking that the chain stops here. Registration then happens on a later
                // onResume.
                respond(requestId, true, geofenceStatus().put("settings_required", true))
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ))
            }
            return
        }
        registerGeofencesAndRespond(requestId)
    }

    private fun registerGeofencesAndRespond(requestId: String, favoritesResponse: Boolean = false) {
        // A null task gets an immediate reply with no event. A failed task still replies ok, with
        // an error field added. Both task outcomes also push a geofence.status event.
        val task = GeofenceManager(this).registerAll()
        if (task == null) {
            respond(requestId, true, if (favoritesResponse) favoritesPayload() else geofenceStatus())
            return
        }
        task.addOnSuccessListener {
            respond(requestId, true, if (favoritesResponse) favoritesPayload() else geofenceStatus())
            dispatchEvent("geofence.status", geofenceStatus())
        }.addOnFailureListener { error ->
            respond(
                requestId,
                true,
                (if (favoritesResponse) favoritesPayload() else geofenceStatus())
                    .put("error", error.message ?: "geofence_registration_failed")
            )
            dispatchEvent("geofence.status", geofenceStatus())
        }
    }

    private fun testGeofenceNotification(requestId: String) {
        if (!hasNotifications()) {
            respond(requestId, false, JSONObject().put("error", "notification_permission_missing"))
            return
        }
        // sent only confirms that GeofenceReceiver.testNotification was called.
        GeofenceReceiver.testNotification(this)
        respond(requestId, true, JSONObject().put("sent", true))
    }

    private fun geofenceStatus(): JSONObject {
        val fine = hasFineLocation()
        val background = hasBackgroundLocation()
        val notifications = hasNotifications()
        val favorites = store.favorites()
        val registered = store.geofenceRegisteredCount()
        // ready needs the flag, all three permissions and a registered count equal to the favorite
        // count. With 3 favorites and 2 registered, ready is false, while 0 favorites and 0
        // registered can still give true. radius_m and notification_responsiveness_ms are fixed
        // values written here.
        return JSONObject()
            .put("enabled", store.geofenceEnabled())
            .put("fine_location_granted", fine)
            .put("background_location_granted", background)
            .put("notifications_granted", notifications)
            .put(
                "ready",
                store.geofenceEnabled() && fine && background && notifications &&
                    registered == favorites.size
            )
            .put("radius_m", 450)
            .put("notification_responsiveness_ms", 180000)
            .put("favorite_count", favorites.size)
            .put("registered_count", registered)
            .put("registered_at_ms", store.geofenceRegisteredAtMs())
            .put("last_error", store.geofenceLastError() ?: JSONObject.NULL)
            .put("last_enter_at_ms", store.geofenceLastEnterAtMs())
            .put("last_enter_stop_id", store.geofenceLastEnterStopId() ?: JSONObject.NULL)
    }

    private fun capabilities(): JSONObject {
        // Fixed feature flags are combined with hardware feature checks. The device label is
        // trimmed, so an empty model leaves no trailing space.
        return JSONObject()
            .put("bridge_version", BuildConfig.NATIVE_BRIDGE_VERSION)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("device_label", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("tracking", true)
            .put("background_tracking", true)
            .put("current_location", true)
            .put(
                "physical_gps",
                packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
            )
            .put("favorite_station_geofences", true)
            .put("alert_push", true)
            .put("radio_context", true)
            .put(
                "ble_scan",
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            )
            .put("wifi_scan", packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI))
            .put("radio_optional", true)
            .put("automatic_tracking_start", false)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each branch decides from the current permission checks rather than grantResults, and
        // clears its pending slot before replying. The `?: return` guards drop results that no
        // longer match a parked request.
        when (requestCode) {
            REQ_TRACKING_LOCATION -> {
                val requestId = pendingTrackingRequestId ?: return
                pendingTrackingRequestId = null
                if (hasFineLocation()) requestTrackingNotificationOrFinish(requestId)
                else respond(requestId, false, JSONObject().put("error", "location_permission_denied"))
            }
            REQ_TRACKING_NOTIFICATION -> {
                val requestId = pendingTrackingRequestId ?: return
                pendingTrackingRequestId = null
                if (hasNotifications()) {
                    respond(requestId, true, JSONObject()
                        .put("location_granted", hasFineLocation())
                        .put("notifications_granted", true))
                } else {
                    respond(
                        requestId,
                        false,
                        JSONObject().put(
                            "error",
                            "notification_permission_required_for_native_tracking"
                        )
                    )
                }
            }
            REQ_WEB_GEOLOCATION -> {
                val callback = pendingGeoCallback
                pendingGeoCallback = null
                val origin = pendingGeoOrigin
                pendingGeoOrigin = null
                if (callback != null && origin != null) {
                    // Both pending fields are cleared first, and the prompt is granted if either
                    // coarse or fine location is now held.
                    callback.invoke(origin, hasForegroundLocation(), false)
                }
            }
            REQ_CURRENT_LOCATION -> {
                val requestId = pendingCurrentLocationRequestId ?: return
                val highAccuracy = pendingCurrentLocationHighAccuracy
                pendingCurrentLocationRequestId = null
                pendingCurrentLocationHighAccuracy = false
                if (hasForegroundLocation()) {
                    requestNativeCurrentLocation(requestId, highAccuracy)
                } else {
                    respond(
                        requestId,
                        false,
                        JSONObject().put("error", "location_permission_denied")
                    )
                }
            }
            REQ_GEOFENCE_LOCATION, REQ_GEOFENCE_NOTIFICATION, REQ_GEOFENCE_BACKGROUND -> {
                val requestId = pendingGeofenceRequestId ?: return
                pendingGeofenceRequestId = null
                // Fine location is checked on every step, while notifications and background
                // location are checked only on their own step. Any other outcome re-enters
                // ensureGeofencePermissions, which moves on to the next missing permission.
                if (!hasFineLocation()) {
                    respond(requestId, false, geofenceStatus().put("error", "location_permission_denied"))
                } else if (requestCode == REQ_GEOFENCE_NOTIFICATION && !hasNotifications()) {
                    respond(requestId, false, geofenceStatus().put("error", "notification_permission_denied"))
                } else if (requestCode == REQ_GEOFENCE_BACKGROUND && !hasBackgroundLocation()) {
                    respond(requestId, false, geofenceStatus().put("error", "background_location_permission_denied"))
                } else {
                    ensureGeofencePermissions(requestId)
                }
            }
            REQ_ALERT_PUSH_NOTIFICATION -> {
                val requestId = pendingAlertPushRequestId ?: return
                pendingAlertPushRequestId = null
                // The flow continues into the same token path as a direct registration, or answers
                // with a denial.
                if (hasNotifications()) enableAlertPushAndRespond(requestId)
                else respond(requestId, false, alertPushStatus().put("error", "notification_permission_denied"))
            }
            REQ_RADIO_SCAN -> {
                val requestId = pendingRadioRequestId ?: return
                pendingRadioRequestId = null
                // Refus ou autorisation : la réponse reste positive avec l’état radio courant.
                refreshOptionalRadioService()
                respond(requestId, true, radioStatus())
            }
        }
    }

    /**
     * Both are requested together so the user can pick precise or approximate location, and each
     * caller then decides which grant is enough.
     */
    private fun foregroundLocationPermissions(): Array<String> =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

    private fun hasCoarseLocation(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasFineLocation(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasForegroundLocation(): Boolean = hasFineLocation() || hasCoarseLocation()

    private fun hasBackgroundLocation(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasNotifications(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Affiche le crash natif enregistré lors d’une exécution précédente, s’il y en a un.
     */
    private fun showRecoveredNativeCrashIfAny() {
        if (isFinishing || isDestroyed) return
        // The stored crash is cleared only by the Fermer button. Copying or otherwise dismissing
        // the dialog leaves it to show again on the next onCreate.
        val crash = store.lastNativeCrash() ?: return
        val type = crash.optString("type", "Erreur native")
        val message = crash.optString("message").ifBlank { "Aucun message système." }
        val stack = crash.optString("stack")
        // The full stack goes only into the copied text; the dialog itself shows just the type and
        // the message.
        val diagnostic = buildString {
            append(type)
            append(": ")
            append(message)
            if (stack.isNotBlank()) append("\n\n").append(stack)
        }
        AlertDialog.Builder(this)
            .setTitle("Contribution interrompue")
            .setMessage(
                "Solvivia a récupéré d’un crash natif et a arrêté la session " +
                    "locale pour éviter une boucle de crash.\n\n$type: $message"
            )
            .setNeutralButton("Copier le diagnostic") { _, _ ->
                val clipboard = getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("Solvivia native crash", diagnostic))
            }
            .setPositiveButton("Fermer") { _, _ -> store.clearNativeCrash() }
            .show()
    }

    private fun isSolviviaOrigin(uri: Uri): Boolean {
        val expected = Uri.parse("https://live.transit.example")
        return uri.scheme == expected.scheme && uri.host == expected.host && uri.port == expected.port
    }


    private fun optionalString(json: JSONObject, key: String): String? {
        // Examples: an absent key or JSON null gives null, "  Lyon " gives "Lyon", and " NULL "
        // gives null because the trimmed text equals null, ignoring case.
        if (!json.has(key) || json.isNull(key)) return null
        return json.optString(key).trim().takeIf {
            it.isNotEmpty() && !it.equals("null", ignoreCase = true)
        }
    }

    private fun alertPushStatus(): JSONObject {
        // Values are read fresh from PushTokenStore on each call, so a status built inside a task
        // listener reflects what that listener has just stored.
        val tokenStore = PushTokenStore(this)
        return JSONObject()
            .put("supported", true)
            .put("enabled", tokenStore.enabled())
            .put("notifications_granted", hasNotifications())
            .put("token", tokenStore.token() ?: JSONObject.NULL)
            .put("installation_id", tokenStore.installationId())
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("device_label", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    }

    private fun registerAlertPush(requestId: String) {
        // On API 33+ the notification permission is requested first, and the flow continues in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotifications()) {
            pendingAlertPushRequestId = requestId
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_ALERT_PUSH_NOTIFICATION
            )
            return
        }
        enableAlertPushAndRespond(requestId)
    }

    private fun enableAlertPushAndRespond(requestId: String) {
        val tokenStore = PushTokenStore(this)
        // The enabled flag and auto-init are turned on before the token is fetched. When the task
        // fails or returns a blank token, both are turned off again, so the stored state does not
        // report push as on.
        tokenStore.setEnabled(true)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (!token.isNullOrBlank()) {
                tokenStore.setToken(token)
                respond(requestId, true, alertPushStatus())
            } else {
                tokenStore.setEnabled(false)
                FirebaseMessaging.getInstance().isAutoInitEnabled = false
                respond(requestId, false, alertPushStatus().put("error", "fcm_token_unavailable"))
            }
        }
    }

    private fun unregisterAlertPush(requestId: String) {
        val tokenStore = PushTokenStore(this)
        val previousToken = tokenStore.token()
        // Push is disabled at once. The stored token is cleared, and ok is returned once
        // deleteToken completes, whether or not it succeeded, along with the token that was in
        // place before.
        tokenStore.setEnabled(false)
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            tokenStore.setToken(null)
            respond(
                requestId,
                true,
                alertPushStatus().put("previous_token", previousToken ?: JSONObject.NULL)
            )
        }
    }

    private fun enqueueAlertClickReceipt(intent: Intent) {
        AlertReceiptQueue.enqueue(
            this,
            "clicked",
            intent.getStringExtra(EXTRA_ALERT_DELIVERY_ID),
            intent.getStringExtra(EXTRA_ALERT_RECEIPT_TOKEN)
        )
    }

    private fun nativeSurfaceUrl(url: String): String {
        val hash = url.indexOf('#')
        val withoutHash = if (hash >= 0) url.substring(0, hash) else url
        val fragment = if (hash >= 0) url.substring(hash) else ""
        val separator = if (withoutHash.contains('?')) "&" else "?"
        return "$withoutHash${separator}surface=android&native_build=${BuildConfig.VERSION_CODE}$fragment"
    }

    private fun initialUrl(intent: Intent): String {
        val origin = "https://live.transit.example"
        val base = "$origin/app/"
        val alertUrl = intent.getStringExtra(EXTRA_ALERT_URL)
        // An alert URL takes precedence over a station. Its path passes through
        // AlertPushContract.safeAppPath and is then appended to the fixed origin.
        if (!alertUrl.isNullOrBlank()) {
            return nativeSurfaceUrl(origin + AlertPushContract.safeAppPath(alertUrl))
        }
        val stationId = intent.getStringExtra(EXTRA_STATION_ID)
        if (stationId.isNullOrBlank()) return nativeSurfaceUrl(base)
        val stationName = intent.getStringExtra(EXTRA_STATION_NAME).orEmpty()
        // The station id and name are URL-encoded. A missing name leaves native_station_name
        // empty, and since base has no query, nativeSurfaceUrl adds its parameters with &.
        return nativeSurfaceUrl("$base?native_station=${Uri.encode(stationId)}&native_station_name=${Uri.encode(stationName)}")
    }

    private fun loadFreshInitialUrl(intent: Intent) {
        // The no-cache headers go only with this top-level request, not with the page's later
        // subresources.
        webView.loadUrl(
            initialUrl(intent),
            mapOf(
                "Cache-Control" to "no-cache",
                "Pragma" to "no-cache"
            )
        )
    }

    private fun respond(requestId: String, ok: Boolean, result: JSONObject) {
        // A blank id means the page cannot match a reply, so nothing is sent. The envelope is
        // {request_id, ok, result}.
        if (requestId.isBlank()) return
        val response = JSONObject()
            .put("request_id", requestId)
            .put("ok", ok)
            .put("result", result)
        dispatchToWeb(response.toString())
    }

    private fun dispatchEvent(event: String, payload: JSONObject) {
        // Events carry event and payload and no request_id, which lets the page tell them apart
        // from replies.
        val message = JSONObject().put("event", event).put("payload", payload)
        dispatchToWeb(message.toString())
    }

    /**
     * Replies can be produced from task listeners and from NativeBridgeRegistry callbacks, so
     * evaluation is posted to the WebView's thread. JSONObject.quote wraps the JSON as a JS string
     * literal, so the page receives a string to parse. If the page has not defined
     * __solviviaNativeReceive yet, the message is silently lost.
     */
    private fun dispatchToWeb(json: String) {
        // Calls that arrive before onCreate assigns the WebView are dropped.
        if (!::webView.isInitialized) return
        webView.post {
            val quoted = JSONObject.quote(json)
            webView.evaluateJavascript(
                "window.__solviviaNativeReceive && window.__solviviaNativeReceive($quoted);",
                null
            )
        }
    }
}
