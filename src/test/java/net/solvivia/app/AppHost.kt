package net.solvivia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import net.solvivia.app.host.AndroidKeyStoreStandIn
import net.solvivia.app.host.GlueShadowWebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow

/** The host side of the tests: what the device and the page would do around the app. */
object AppHost {
    const val ORIGIN = "https://live.transit.example"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the device gives every app before it starts: a keystore and a WorkManager. */
    fun boot() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun deny(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the device clock on, running what falls due. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds, for work that crosses real threads. */
    fun await(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    fun launch(intent: Intent? = null): Page {
        val launcher = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Page(Robolectric.buildActivity(MainActivity::class.java, launcher).setup())
    }

    class Page(val controller: ActivityController<MainActivity>) {
        val activity: MainActivity get() = controller.get()
        val webView: WebView
            get() = ((activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) as ViewGroup).getChildAt(0) as WebView
        val shadow: GlueShadowWebView get() = Shadow.extract(webView)

        /** Every message the app handed to window.__solviviaNativeReceive. */
        fun messages(): List<JSONObject> {
            idle()
            return shadow.evaluatedScripts.map { script ->
                val literal = script.substring(script.lastIndexOf('(') + 1, script.lastIndexOf(')'))
                JSONObject(JSONTokener(literal).nextValue() as String)
            }
        }

        fun events(name: String) = messages().filter { it.optString("event") == name }.map { it.getJSONObject("payload") }

        fun reply(requestId: String) = messages().lastOrNull { it.optString("request_id") == requestId }

        fun post(raw: String, origin: String = ORIGIN, mainFrame: Boolean = true) {
            SupportLibReflectionUtil.postMessage(webView, raw, origin, mainFrame)
            idle()
        }

        /** Sends a bridge command as the page does and returns its reply, if one came. */
        fun call(type: String, payload: JSONObject = JSONObject(), requestId: String = type): JSONObject? {
            post(JSONObject().put("type", type).put("request_id", requestId).put("payload", payload).toString())
            return reply(requestId)
        }

        /** Answers the app's pending permission request with what the host now grants, as the system does. */
        fun answerPermissions() {
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            val results = IntArray(names.size) { activity.checkSelfPermission(names[it]) }
            shadowOf(activity).receiveResult(
                request,
                Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
            )
            idle()
        }
    }
}
