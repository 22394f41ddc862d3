/*
 * Runs a full-screen WebView that loads a saved camera link and lets the page use this phone's
 * camera and microphone. onCreate applies the saved window settings, builds the view, sets up the
 * WebView clients, asks for runtime permissions, then either loads the saved URL or opens the
 * settings dialog. The URL, resolution, keep-awake and dim choices live in one private
 * SharedPreferences file. Every load first passes the URL through applyResolutionToUrl, so the
 * query ends with a single res value. A page's camera request is granted at once when the OS
 * permission exists; otherwise it waits in pendingWebPermissionRequest until
 * onRequestPermissionsResult answers it.
 */
package com.altarel.camlink

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Cliente camera-only para links /cam/<token> do Blackline.
 *
 * Abre o link configurado num WebView e usa a câmara local deste telemóvel, sem login.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before buildRootView and configureWebView, which both use it; touching
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    /**
     * Main-looper handler for the delayed reloads; onDestroy clears all its callbacks so none runs
     * after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the page's request while the OS permission dialog is open; onRequestPermissionsResult
     * grants or denies it and resets this to null.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep-awake defaults to on and dim to off when nothing was saved.
        applyKeepAwake(prefs().getBoolean(KEY_KEEP_AWAKE, true))
        applyDim(prefs().getBoolean(KEY_DIM, false))
        enterImmersive()

        // Must exist before buildRootView, which adds it to the layout.
        webView = WebView(this)
        setContentView(buildRootView())
        configureWebView()
        // A long press on the page opens settings as well as the gear button; returning true
        // consumes the event.
        webView.setOnLongClickListener {
            showConfigDialog()
            true
        }

        requestRuntimePermissions()
        // Called on every onCreate, whether or not a URL is saved.
        KioskService.start(this)

        val url = prefs().getString(KEY_URL, null)
        // With no saved link nothing loads and the dialog opens; it cannot then be dismissed by
        // back or by tapping outside (see showConfigDialog).
        if (url.isNullOrBlank()) {
            showConfigDialog()
        } else {
            webView.loadUrl(applyResolutionToUrl(url, prefs().getString(KEY_RESOLUTION, null)))
        }
    }

    /** Raiz empilhada: o WebView que preenche tudo + um botão de configuração discreto. */
    private fun buildRootView(): View {
        val root = FrameLayout(this)
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val gear = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_manage)
            contentDescription = "Configurar link da camera"
            alpha = 0.82f
            setOnClickListener { showConfigDialog() }
        }
        // 52 dp and 12 dp in pixels; at density 3.0 that is 156 px and 36 px.
        val size = (52 * resources.displayMetrics.density).toInt()
        val margin = (12 * resources.displayMetrics.density).toInt()
        val lp = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
            setMargins(margin, margin, margin, margin)
        }
        // Added after the WebView, so the FrameLayout draws it on top, in the top-right corner.
        root.addView(gear, lp)
        return root
    }

    /**
     * The single private preferences file read and written by every settings access.
     */
    private fun prefs() = getSharedPreferences(PREFS, MODE_PRIVATE)

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start camera playback without a tap.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // File and content access are off, so the page cannot load file: or content: URIs.
            allowFileAccess = false
            allowContentAccess = false
            // Appends a marker to the stock user agent, keeping the stock value in front.
            userAgentString = userAgentString + " BlacklineCamLink/1.0.4-webview"
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Sem permissão de câmara, o pedido fica pendente até à resposta do sistema.
                runOnUiThread {
                    if (hasCameraPermission()) {
                        grantWebPermission(request)
                    } else {
                        // Uses the same PERM_REQUEST code as requestRuntimePermissions, so both
                        // paths end in onRequestPermissionsResult.
                        pendingWebPermissionRequest = request
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                            PERM_REQUEST
                        )
                    }
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Falha da página principal: tentar de novo após 5 s.
                if (request.isForMainFrame) {
                    // Subresource failures are ignored; each main-frame failure posts its own
                    // reload.
                    handler.postDelayed({ view.reload() }, 5000)
                }
            }
        }
    }

    // --- fullscreen / imersão ----------------------
    @Suppress("DEPRECATION")
    private fun enterImmersive() {
        // Hides the status and navigation bars with sticky immersion; onWindowFocusChanged
        // reapplies it on each focus gain.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }

    private fun applyDim(dim: Boolean) {
        val lp = window.attributes
        // Dim sets brightness to 0.02 of full; otherwise the override is removed and the system
        // brightness applies.
        lp.screenBrightness = if (dim) 0.02f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes must be assigned back for the change to take effect.
        window.attributes = lp
    }

    private fun applyKeepAwake(keepAwake: Boolean) {
        if (keepAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Case-insensitive: 4K or 2160p give 4k, 720p stays, and anything else, null included, gives
     * 1080p.
     */
    private fun normalizeResolution(value: String?): String = when (value?.lowercase(Locale.ROOT)) {
        "4k", "2160p" -> "4k"
        "720p" -> "720p"
        else -> "1080p"
    }

    private fun applyResolutionToUrl(rawUrl: String, resolution: String?): String {
        val url = rawUrl.trim()
        // A blank input comes back as is, with no res parameter added.
        if (url.isBlank()) return url
        return try {
            val uri = Uri.parse(url)
            // The query is rebuilt so every resolucao, resolution or res parameter is dropped and
            // exactly one res goes at the end, while other names keep all their values. Example:
            // a=1&res=720p&a=2 with a saved 4K becomes a=1&a=2&res=4k.
            val builder = uri.buildUpon().clearQuery()
            for (name in uri.queryParameterNames) {
                if (name == "resolucao" || name == "resolution" || name == "res") continue
                uri.getQueryParameters(name).forEach { value -> builder.appendQueryParameter(name, value) }
            }
            builder.appendQueryParameter("res", normalizeResolution(resolution))
            builder.build().toString()
        } catch (_: Exception) {
            // Any parse or build failure falls back to the trimmed URL as typed.
            url
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun grantWebPermission(request: PermissionRequest) {
        // Only video and audio capture are granted; any other resource the page asked for is left
        // out.
        val allowed = request.resources.filter { resource ->
            resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE || resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
        request.grant(allowed)
    }

    private fun requestRuntimePermissions() {
        val needed = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so it is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed += Manifest.permission.POST_NOTIFICATIONS
        val toAsk = needed.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        // When everything is already granted no dialog opens, and onRequestPermissionsResult is
        // not called from here.
        if (toAsk.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, toAsk, PERM_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only camera permission decides the outcome; microphone and notification results are not
        // checked.
        if (requestCode != PERM_REQUEST) return
        if (!hasCameraPermission()) {
            // Without the camera permission the waiting page request is denied and cleared, so the
            // page still gets an answer.
            pendingWebPermissionRequest?.deny()
            pendingWebPermissionRequest = null
            Toast.makeText(this, "Autoriza a camera para este telemovel ficar ligado ao link.", Toast.LENGTH_LONG).show()
            return
        }
        val req = pendingWebPermissionRequest
        // A waiting page request is granted first, then the saved URL reloads with its resolution.
        if (req != null) grantWebPermission(req)
        pendingWebPermissionRequest = null
        val url = prefs().getString(KEY_URL, null)
        // Runs after any granted result, the startup request included, so a page opened before
        // permission is loaded again.
        if (!url.isNullOrBlank()) webView.loadUrl(applyResolutionToUrl(url, prefs().getString(KEY_RESOLUTION, null)))
    }

    // --- configuração ------------
    private fun showConfigDialog() {
        val pad = 48
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val input = EditText(this).apply {
            hint = "https://camlink.example/cam/<token>"
            // Fields start from the saved settings, with the same defaults onCreate uses.
            setText(prefs().getString(KEY_URL, ""))
            isSingleLine = true
        }
        val dim = CheckBox(this).apply {
            text = "Ecra esmaecido (poupar energia)"
            isChecked = prefs().getBoolean(KEY_DIM, false)
        }
        val keepAwake = CheckBox(this).apply {
            text = "Manter tela sempre ligada"
            isChecked = prefs().getBoolean(KEY_KEEP_AWAKE, true)
        }
        val resolutionValues = arrayOf("720p", "1080p", "4k")
        val resolutionLabels = arrayOf("Leve 720p", "HD 1080p", "4K Max")
        val resolution = Spinner(this)
        val resolutionAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            resolutionLabels,
        )
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        resolution.adapter = resolutionAdapter
        val savedResolution = normalizeResolution(prefs().getString(KEY_RESOLUTION, null))
        // normalizeResolution always returns one of the three values, so indexOf finds it;
        // coerceAtLeast(0) would turn a -1 into the first item.
        resolution.setSelection(resolutionValues.indexOf(savedResolution).coerceAtLeast(0))

        box.addView(TextView(this).apply {
            text = "Cole o link publico criado nas Configuracoes > Cameras/link."
        })
        box.addView(TextView(this).apply {
            text = "O APK abre esse /cam/<token> e usa a camera local deste telemovel, sem login."
            setPadding(0, 6, 0, 10)
        })
        box.addView(input)
        box.addView(TextView(this).apply {
            text = "Resolucao da camera"
            setPadding(0, pad / 2, 0, 0)
        })
        box.addView(resolution)
        box.addView(keepAwake)
        box.addView(dim)

        // Back and outside taps dismiss the dialog only if a URL was already saved when it opened;
        // the Cancel button closes it either way.
        AlertDialog.Builder(this)
            .setTitle("Camera auxiliar do telemovel")
            .setMessage("Este app associa este telemovel a um link de camera do Blackline.")
            .setView(box)
            .setPositiveButton("Guardar") { _, _ ->
                val url = input.text.toString().trim()
                // All four settings are written even when the URL is blank; a blank URL is stored
                // but not loaded.
                prefs().edit()
                    .putString(KEY_URL, url)
                    .putBoolean(KEY_KEEP_AWAKE, keepAwake.isChecked)
                    .putBoolean(KEY_DIM, dim.isChecked)
                    .putString(KEY_RESOLUTION, resolutionValues[resolution.selectedItemPosition])
                    .apply()
                applyKeepAwake(keepAwake.isChecked)
                applyDim(dim.isChecked)
                if (url.isNotBlank()) {
                    // Loads with the spinner value just saved, so res matches the new choice.
                    webView.loadUrl(applyResolutionToUrl(url, resolutionValues[resolution.selectedItemPosition]))
                }
            }
            .setNegativeButton("Cancelar", null)
            .setCancelable(!prefs().getString(KEY_URL, null).isNullOrBlank())
            .show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersive()
    }

    override fun onDestroy() {
        // Drops pending reloads so none reaches a destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Keys name values already stored on the device; renaming one loses that saved setting.
         */
        private const val PREFS = "camlink"
        private const val KEY_URL = "cam_url"
        private const val KEY_RESOLUTION = "camera_resolution"
        private const val KEY_KEEP_AWAKE = "keep_awake"
        private const val KEY_DIM = "dim_screen"
        /**
         * Request code shared by both permission requests and checked in
         * onRequestPermissionsResult.
         */
        private const val PERM_REQUEST = 1001
    }
}
