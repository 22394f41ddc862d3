/*
 * Checks MainActivity under Robolectric by starting it the way the launcher does, then driving its
 * WebView, settings dialog and permission flow through shadows. Settings go in before launch
 * through the same preferences file and keys the activity reads, so each test picks its start
 * state by what it saves. Views are found by child position, so those layout orders are pinned
 * here too. Page requests, load errors and permission answers are built as small local objects and
 * passed straight to what the activity installed.
 */
package com.altarel.camlink

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Launches the activity that the manifest's MAIN/LAUNCHER intent names, as Android does. */
fun launchApp(): ActivityController<out MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // asSubclass fails the test if the launcher activity is not MainActivity or a subclass of it.
    val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    // setup drives the activity through create, start, resume and visible, so startup work such as
    // the first dialog and permission request has run on return.
    return Robolectric.buildActivity(activityClass, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("camlink", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the values are in place before launchApp. A null resolution
     * removes the key, and the link then loads with res=1080p.
     */
    private fun save(url: String, resolution: String? = null) =
        prefs.edit().putString("cam_url", url).putString("camera_resolution", resolution).commit()

    /**
     * Expects the activity's own view as child 0 of the content frame, a FrameLayout holding the
     * WebView at 0 and the gear button at 1.
     */
    private fun root(activity: MainActivity) =
        activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    private fun webView(activity: MainActivity) = root(activity).getChildAt(0) as WebView

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Presses a dialog button; AlertDialog hands the click on through the main looper. */
    private fun press(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A page's camera request, as WebView hands it to WebChromeClient. */
    private class PageRequest(private vararg val asked: String) : PermissionRequest() {
        /**
         * Stays null while the request is neither granted nor denied, so null together with denied
         * false means the request is held.
         */
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://cam.test/")
        override fun getResources(): Array<out String> = asked
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * Fires the WebViewClient the activity installed with a host lookup error; mainFrame tells a
     * failed page load from a failed sub-resource.
     */
    private fun loadError(view: WebView, mainFrame: Boolean) {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://cam.test/cam/abc")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(view).webViewClient.onReceivedError(view, request, error)
    }

    @Test
    fun startWithNothingSavedShowsTheWebViewAndASettingsDialogThatCannotBeCancelled() {
        val activity = launchApp().get()
        val web = webView(activity)
        assertEquals(MATCH_PARENT, web.layoutParams.width)
        assertEquals(MATCH_PARENT, web.layoutParams.height)
        val gear = root(activity).getChildAt(1).layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.END, gear.gravity)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(mediaPlaybackRequiresUserGesture || allowFileAccess || allowContentAccess)
            assertTrue(userAgentString.endsWith(" BlacklineCamLink/1.0.4-webview"))
        }
        // Compared as an ordered list, so the activity must ask for all three at once and in this
        // order.
        assertEquals(
            listOf(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertTrue(latestDialog().isShowing)
        assertFalse(shadowOf(latestDialog()).isCancelable)
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun startWithASavedLinkLoadsItWithItsResolution() {
        save("https://cam.test/cam/abc", "720p")
        val activity = launchApp().get()
        assertEquals("https://cam.test/cam/abc?res=720p", shadowOf(webView(activity)).lastLoadedUrl)
        // A saved link skips the startup dialog entirely.
        assertNull(latestDialog())
    }

    @Test
    fun gearAndLongPressOpenTheSettingsDialogThatCancelCloses() {
        save("https://cam.test/cam/abc")
        val activity = launchApp().get()
        root(activity).getChildAt(1).performClick()
        val fromGear = latestDialog()
        // Unlike the startup dialog, this one can be cancelled, and the negative button closes it.
        assertTrue(fromGear.isShowing && shadowOf(fromGear).isCancelable)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(fromGear.isShowing)

        // WebView's own engine hands a long press to the view's listener; Robolectric has no engine.
        val web = webView(activity)
        assertTrue(shadowOf(web).onLongClickListener.onLongClick(web))
        // Identity check: a long press builds a fresh dialog instead of showing the closed one
        // again.
        assertTrue(latestDialog() !== fromGear && latestDialog().isShowing)
    }

    @Test
    fun saveStoresTheSettingsAppliesTheWindowFlagsAndLoadsTheLink() {
        val activity = launchApp().get()
        // Children are read by position: 2 is the link field, 4 the resolution spinner, and 5 and
        // 6 the two check boxes, so reordering the dialog breaks this test.
        val box = shadowOf(latestDialog()).view as LinearLayout
        (box.getChildAt(2) as EditText).setText("  https://cam.test/cam/abc  ")
        (box.getChildAt(4) as Spinner).setSelection(2)
        (box.getChildAt(5) as CheckBox).isChecked = false
        (box.getChildAt(6) as CheckBox).isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)

        assertEquals("https://cam.test/cam/abc", prefs.getString("cam_url", null))
        assertEquals("4k", prefs.getString("camera_resolution", null))
        assertFalse(prefs.getBoolean("keep_awake", true))
        assertTrue(prefs.getBoolean("dim_screen", false))
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(0.02f, activity.window.attributes.screenBrightness, 0f)
        assertEquals("https://cam.test/cam/abc?res=4k", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun aBlankLinkIsSavedAndNothingLoads() {
        val activity = launchApp().get()
        press(AlertDialog.BUTTON_POSITIVE)
        // An empty field is still saved, as an empty string, but nothing is loaded.
        assertEquals("", prefs.getString("cam_url", null))
        assertNull(shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun theLinkKeepsItsOtherParametersAndEndsWithOneNormalizedRes() {
        // Worked example: a=1, resolucao=720p, b=2, a=3, resolution=4k and res=720p, with 2160p
        // saved, come out as a=1&a=3&b=2&res=4k. Parameters are grouped by name with repeats kept
        // in order, the resolution-style ones are dropped, and one res goes last.
        save("https://cam.test/cam/abc?a=1&resolucao=720p&b=2&a=3&resolution=4k&res=720p", "2160p")
        assertEquals("https://cam.test/cam/abc?a=1&a=3&b=2&res=4k", shadowOf(webView(launchApp().get())).lastLoadedUrl)
        // A saved value outside the known set, here 8k, falls back to res=1080p.
        save("https://cam.test/cam/abc", "8k")
        assertEquals("https://cam.test/cam/abc?res=1080p", shadowOf(webView(launchApp().get())).lastLoadedUrl)
    }

    @Test
    fun withTheCameraAllowedOnlyVideoAndAudioCaptureAreGranted() {
        shadowOf(app).grantPermissions(CAMERA)
        val request = PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX, RESOURCE_AUDIO_CAPTURE)
        shadowOf(webView(launchApp().get())).webChromeClient.onPermissionRequest(request)
        // Only CAMERA is held, yet audio capture is granted along with video, while MIDI sysex is
        // left out of the grant.
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), request.granted)
    }

    /** Answers the latest permission prompt the way Android does, through the activity's result. */
    private fun answer(activity: MainActivity, allowCamera: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Grants go into the shadow application first, so the activity's own permission checks
        // agree with the result it is about to receive.
        if (allowCamera) shadowOf(app).grantPermissions(*asked)
        val results = IntArray(asked.size) { if (allowCamera) PERMISSION_GRANTED else PERMISSION_DENIED }
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The permission prompt is recorded as an activity started for result, so the answer goes
        // back through that intent with the names and results extras.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
    }

    /** The startup prompt is refused; then the page asks for the camera. */
    private fun heldPageRequest(activity: MainActivity): PageRequest {
        answer(activity, allowCamera = false)
        // Clears toasts from the refused startup prompt, so the later toast check sees only what
        // follows.
        ShadowToast.reset()
        val request = PageRequest(RESOURCE_VIDEO_CAPTURE)
        shadowOf(webView(activity)).webChromeClient.onPermissionRequest(request)
        return request
    }

    @Test
    fun withoutTheCameraThePageRequestIsHeldUntilTheSystemAllowsIt() {
        save("https://cam.test/cam/abc", "720p")
        val activity = launchApp().get()
        val request = heldPageRequest(activity)
        assertNull(request.granted)
        assertFalse(request.denied)
        // A held request makes the activity ask again for camera and microphone only, without the
        // notification permission.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // The link changes before the answer and the load below uses it, so a grant reads the
        // saved settings afresh instead of reusing those from launch.
        save("https://cam.test/cam/new")
        answer(activity, allowCamera = true)
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE), request.granted)
        assertEquals("https://cam.test/cam/new?res=1080p", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun whenTheSystemRefusesTheCameraTheHeldRequestIsDeniedWithAToast() {
        val activity = launchApp().get()
        val request = heldPageRequest(activity)
        answer(activity, allowCamera = false)
        assertTrue(request.denied)
        assertEquals("Autoriza a camera para este telemovel ficar ligado ao link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedMainFrameLoadReloadsFiveSecondsLaterAndASubResourceErrorDoesNot() {
        save("https://cam.test/cam/abc")
        val web = webView(launchApp().get())
        // The sub-resource error comes first and the main-frame error second, and exactly one
        // reload follows.
        loadError(web, mainFrame = false)
        loadError(web, mainFrame = true)
        // 4999 ms gives no reload and one more millisecond gives one, which pins the delay at
        // exactly 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertEquals(0, shadowOf(web).reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun onDestroyDropsThePendingReload() {
        save("https://cam.test/cam/abc")
        val controller = launchApp()
        val web = webView(controller.get())
        loadError(web, mainFrame = true)
        controller.pause().stop().destroy()
        // Idling a full 5 s after destroy shows the queued reload is removed, not just delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0, shadowOf(web).reloadInvocations)
    }
}
