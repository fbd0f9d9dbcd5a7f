/*
 * Hosts a web chat widget in a WebView by building an HTML page that loads the chat SDK script
 * from the configured base URL, passes the user's identity to the SDK's setUser with an optional
 * identifier hash, and reports events through the BridatecAndroid JavaScript interface. Each load
 * gets a fresh UUID in sessionToken, and onIdentifierChanged ignores any value that differs from
 * it. Control runs setupChat, then fetchIdentifierHash (from cache or on a new thread), then
 * loadChatHtml, which posts a timeout on the main handler. A failed initial load may schedule up
 * to three delayed retries before showError. Attachment links go to a system save dialog, one at a
 * time.
 */
package com.fh.lib_androidchatwootweb

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import api.ApiBaseUrls
import app.bridatec.config.BridatecClickListener
import app.bridatec.config.BridatecConfiguration
import app.bridatec.config.BridatecDownloadListener
import app.bridatec.config.BridatecJsBridge
import app.bridatec.config.BridatecMessageTask
import app.bridatec.config.BridatecResultListener
import app.bridatec.config.BridatecUiCallback
import app.bridatec.config.DownloadRequest
import app.bridatec.config.ValueFormatter
import bridatec.RetryState
import app.bridatec.config.WebViewClientImpl
import bridatec.toJsString
import identity.IdentifierFetchTask
import java.util.UUID
import java.util.concurrent.Executors
import tasks.RunnableHelper
import app.bridatec.util.BridatecHelper
import webview.MultiModeWebChromeClient

class BridatecActivity : AppCompatActivity() {

    /**
     * All views are bound in onCreate right after setContentView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var rootView: View
    internal lateinit var webView: WebView
    internal lateinit var progressBar: ProgressBar
    internal lateinit var errorContainer: View
    internal lateinit var errorTitleView: TextView
    internal lateinit var errorMessageView: TextView
    internal lateinit var retryButton: AppCompatButton
    internal lateinit var closeButton: AppCompatButton

    /**
     * Read from the intent in onCreate, then replaced in setupChat with a copy that has a trimmed
     * website token and the safe timeout value.
     */
    internal lateinit var configuration: BridatecConfiguration
    /**
     * Timeout and retry runnables are posted here, so they run on the UI thread, and cancelTimeout
     * and cancelRetry remove them from this same handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A UUID per load. Null means no load is active, for example after an invalid token or in
     * onDestroy, and then onIdentifierChanged returns at once.
     */
    internal var sessionToken: String? = null
    internal var retryState: RetryState? = null
    /**
     * The last value that onIdentifierChanged accepted. setupChat clears it, so each load reacts
     * to a given value once.
     */
    internal var currentIdentifier: String? = null
    internal var timeoutTask: BridatecMessageTask? = null
    internal var retryTask: RunnableHelper? = null
    /**
     * Counts automatic retries of the current initial load. onIdentifierChanged keeps it between 0
     * and 3.
     */
    internal var retryCount = 0
    /**
     * Must be answered exactly once; onDestroy answers it with null if it is still pending.
     */
    internal var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds at most one download that is waiting for the save dialog; saveAttachment refuses new
     * ones while it is set.
     */
    internal var pendingDownload: DownloadRequest? = null
    /**
     * A single worker thread, so submitted tasks run one at a time in the order they are
     * submitted. onDestroy shuts it down.
     */
    internal val backgroundExecutor = Executors.newSingleThreadExecutor()

    // View state code: 1 initial, 2 loading, 4 error
    internal var viewState = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as?` cast yields null both for a missing extra and for one of another type, and
        // either case throws here.
        @Suppress("DEPRECATION")
        configuration = intent.getSerializableExtra(EXTRA_CONFIGURATION) as? BridatecConfiguration
            ?: throw IllegalStateException("Missing BridatecConfiguration")

        if (configuration.showNavigationBar) {
            supportActionBar?.show()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.title_chat)
        } else {
            supportActionBar?.hide()
        }
        // Content is laid out behind the system bars. The status bar is transparent, and
        // light-status-bar mode gives it dark icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        setContentView(R.layout.activity_bridatec)
        rootView = findViewById(R.id.chatRoot)
        webView = findViewById(R.id.chatWebView)
        progressBar = findViewById(R.id.chatProgressBar)
        errorContainer = findViewById(R.id.chatErrorContainer)
        errorTitleView = findViewById(R.id.chatErrorTitle)
        errorMessageView = findViewById(R.id.chatErrorMessage)
        retryButton = findViewById(R.id.retryButton)
        closeButton = findViewById(R.id.closeButton)
        rootView.setBackgroundColor(configuration.backgroundColor)
        webView.setBackgroundColor(configuration.backgroundColor)
        ViewCompat.setOnApplyWindowInsetsListener(
            rootView,
            BridatecResultListener(this, 0)
        )
        // Asks for insets to be dispatched now, so the listener set just above runs without
        // waiting for the next change in insets.
        ViewCompat.requestApplyInsets(rootView)
        retryButton.text = configuration.texts.retryButtonTitle
        closeButton.text = configuration.texts.closeButtonTitle
        retryButton.setOnClickListener(BridatecClickListener(this, 0))
        closeButton.setOnClickListener(BridatecClickListener(this, 1))

        // With multiple-window support on, window.open and target=_blank links are passed to the
        // WebChromeClient's onCreateWindow instead of loading in this view. With the user-gesture
        // rule off, media may start playing without a tap. File URLs are blocked, but content URIs
        // stay readable.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = false
            loadWithOverviewMode = false
        }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isScrollbarFadingEnabled = true
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // The name "BridatecAndroid" must match window.BridatecAndroid in the page script and the
        // removal in onDestroy.
        webView.addJavascriptInterface(BridatecJsBridge(this), "BridatecAndroid")
        webView.setDownloadListener(BridatecDownloadListener(this))
        webView.webChromeClient = MultiModeWebChromeClient(this, 3)
        webView.webViewClient = WebViewClientImpl(this, 1)

        // Passing false marks an unforced first load, so automatic retries stay possible if
        // retryCount is 0 and no hash is cached.
        setupChat(isInitialLoadValue = false)
    }

    /**
     * Starts a fresh load. It checks the token, normalizes the configuration, decides whether
     * automatic retries apply, creates the session token, shows the spinner and starts the hash
     * lookup.
     */
    fun setupChat(isInitialLoadValue: Boolean) {
        // Removes any pending retry so it cannot start a second load on top of this one.
        cancelRetry()
        val token = configuration.websiteToken.trim()
        // A blank token ends the load with no retry button. Clearing sessionToken makes
        // onIdentifierChanged ignore later calls for this attempt.
        if (token.isEmpty()) {
            sessionToken = null
            retryState = null
            showError(configuration.texts.invalidWebsiteTokenMessage, allowRetry = false)
            return
        }

        // Rebuilt so that later reads get the trimmed token. For example, " abc " becomes "abc" in
        // the page's websiteToken.
        configuration = BridatecConfiguration(
            websiteToken = token,
            baseUrl = configuration.baseUrl,
            projectName = configuration.projectName,
            userContext = configuration.userContext,
            customAttributes = configuration.customAttributes,
            texts = configuration.texts,
            showNavigationBar = configuration.showNavigationBar,
            backgroundColor = configuration.backgroundColor,
            timeoutIntervalSeconds = configuration.timeoutIntervalSecondsSafe,
            locale = configuration.locale,
            apiBaseUrl = configuration.apiBaseUrl
        )

        // Identifiers are trimmed, stripped of dashes and cut to 32 characters
        val identifierForHash = configuration.userContext?.identifier
            ?.trim()?.replace("-", "")?.take(32)?.takeIf { it.isNotEmpty() }.orEmpty()
        // For example, " 1234-5678 " becomes "12345678". A 36-character UUID with four dashes
        // becomes its 32 hex digits.
        val projectName = configuration.projectName.trim()
        val apiBaseUrl = configuration.apiBaseUrl
        val identifier = identifierForHash.trim().replace("-", "").take(32)
        // A cached hash counts only when both the identifier and the project name are non-empty.
        // The cache key is the identifier, the project name and the normalized API base URL.
        val hasIdentifierHash = if (identifier.isEmpty() || projectName.isEmpty()) {
            false
        } else {
            val cachedHash = BridatecHelper.getCachedIdentifierHash(this, identifier, projectName, ApiBaseUrls.normalize(apiBaseUrl))
            !cachedHash.isNullOrBlank()
        }
        // Automatic retries are only allowed for a first, non-forced load without a cached hash
        val isInitialLoad = !isInitialLoadValue && retryCount == 0 && !hasIdentifierHash
        // A new token per load lets the page events and callbacks of an older load be told apart
        // from the current one.
        val generatedToken = UUID.randomUUID().toString()
        sessionToken = generatedToken
        currentIdentifier = null
        retryState = RetryState(isInitialLoad)
        // A forced load, or one that does not qualify as initial (for example because a hash is
        // cached or retryCount is already above 0), resets retryCount to 0. An unforced first load
        // keeps its count.
        if (isInitialLoadValue || !isInitialLoad) {
            retryCount = 0
        }
        // The spinner is shown before the lookup, because a cached hash makes the callback run
        // synchronously inside fetchIdentifierHash.
        showLoading()
        fetchIdentifierHash(generatedToken)
    }

    /**
     * Gets the identifier hash for the configured user and hands it, through a callback tied to
     * this load's token, toward loading the page. With no identifier, it loads the page at once
     * with no hash.
     */
    internal fun fetchIdentifierHash(token: String) {
        val identifier = configuration.userContext?.identifier
            ?.trim()?.replace("-", "")?.take(32)?.takeIf { it.isNotEmpty() }.orEmpty()
        if (identifier.isEmpty()) {
            loadChatHtml(token, null)
            return
        }

        val timeoutSeconds = configuration.timeoutIntervalSecondsSafe
        val callback = BridatecUiCallback(this, token)
        val projectName = configuration.projectName
        val apiBaseUrl = configuration.apiBaseUrl
        val normalizedIdentifier = identifier.trim().replace("-", "").take(32)
        val normalizedProjectName = projectName.trim()
        if (normalizedIdentifier.isEmpty()) {
            // Bad input is reported through the same callback as a failed Result, so there is only
            // one path to the UI.
            callback(Result.failure(IllegalArgumentException("Identifier is empty")))
        } else if (normalizedProjectName.isEmpty()) {
            callback(Result.failure(IllegalArgumentException("Project name is empty")))
        } else {
            val key = ApiBaseUrls.normalize(apiBaseUrl)
            val cachedHash = BridatecHelper.getCachedIdentifierHash(this, normalizedIdentifier, normalizedProjectName, key)
            // A non-blank cached hash succeeds synchronously on the calling thread, and no network
            // call is made.
            if (!cachedHash.isNullOrBlank()) {
                callback(Result.success(cachedHash))
            } else {
                // Otherwise IdentifierFetchTask runs on a new thread. It gets the callback, the
                // normalized inputs, the timeout and the normalized API URL key.
                Thread(
                    IdentifierFetchTask(
                        callback,
                        normalizedIdentifier,
                        normalizedProjectName,
                        timeoutSeconds,
                        key,
                        this
                    )
                ).start()
            }
        }
    }

    /**
     * Arms the load timeout, builds the chat page with the configuration values embedded, and
     * loads it with the chat host as its base URL.
     */
    internal fun loadChatHtml(token: String, identifierHash: String?) {
        // Removing the old timeout first keeps at most one pending. The delay is in milliseconds,
        // so 20 seconds becomes 20000.
        cancelTimeout()
        val timeoutTask = BridatecMessageTask(this, token, 0)
        mainHandler.postDelayed(
            timeoutTask,
            configuration.timeoutIntervalSecondsSafe * 1000L
        )
        this.timeoutTask = timeoutTask

        // A trailing slash is dropped, so the script path "/packs/js/sdk.js" joins with exactly
        // one slash. A blank base URL falls back to the same host used as the page's base URL
        // below.
        val baseUrl = configuration.baseUrl.trim().ifEmpty { "https://chat.example" }.removeSuffix("/")
        val safeIdentifier = configuration.userContext?.identifier
            ?.trim()?.replace("-", "")?.take(32)?.takeIf { it.isNotEmpty() }.orEmpty()
        // If the name is empty, the page sends the identifier as the user name. If the identifier
        // is empty, setUser is not called at all.
        val safeUserName = configuration.userContext?.name.orEmpty()
        // An empty hash leaves identifier_hash out of the setUser payload. A click on a link that
        // wraps an img opens a native image preview only when the link has no URL, ends in an
        // image extension, or equals the image's src. A link to a .pdf that wraps a thumbnail is
        // left to normal navigation.
        val safeIdentifierHash = identifierHash.orEmpty()
        // Kotlin values enter the script only through toJsString or ENTRY_FORMATTER. Every native
        // notification carries this load's token as loadIdentifier. An empty customAttributes map
        // becomes "{}", and the key-count check then skips setCustomAttributes. iframes are
        // rescanned every second for attachment clicks, and the install flags stop handlers from
        // being added twice.
        val html = """
            <!doctype html>
            <html>
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
              <title>Bridatec</title>
              <style>
                html, body {
                  margin: 0;
                  padding: 0;
                  width: 100%;
                  max-width: 100%;
                  overflow-x: hidden;
                  touch-action: pan-y;
                }
              </style>
            </head>
            <body>
              <script>
                window.bridatecSettings = {
                  hideMessageBubble: true,
                  locale: ${configuration.locale.trim().ifEmpty { "zh_CN" }.toJsString()}
                };

                function notifyNative(state, loadIdentifier) {
                  if (window.BridatecAndroid && typeof window.BridatecAndroid.onEvent === "function") {
                    window.BridatecAndroid.onEvent(
                      JSON.stringify({
                        state: state,
                        loadIdentifier: loadIdentifier
                      })
                    );
                  }
                }

                function notifyNativeDownload(url) {
                  if (window.BridatecAndroid && typeof window.BridatecAndroid.onDownload === "function") {
                    window.BridatecAndroid.onDownload(
                      JSON.stringify({
                        url: url
                      })
                    );
                  }
                }

                function notifyNativeImagePreview(url) {
                  if (window.BridatecAndroid && typeof window.BridatecAndroid.onImagePreview === "function") {
                    window.BridatecAndroid.onImagePreview(
                      JSON.stringify({
                        url: url
                      })
                    );
                  }
                }

                function installAttachmentClickHandler(doc) {
                  if (!doc || doc.__bridatecAndroidAttachmentHandlerInstalled) {
                    return;
                  }

                  doc.__bridatecAndroidAttachmentHandlerInstalled = true;
                  doc.addEventListener("click", function(event) {
                    var target = event.target;
                    var link = target && target.closest ? target.closest("a[href]") : null;
                    if (!link) {
                      return;
                    }

                    var previewImage = link.querySelector ? link.querySelector("img") : null;
                    if (!previewImage) {
                      return;
                    }

                    var linkUrl = resolveAbsoluteUrl(link.getAttribute("href"));
                    var imageUrl = resolveAbsoluteUrl(previewImage.getAttribute("src"));
                    var previewUrl = imageUrl || linkUrl;
                    if (previewUrl && (!linkUrl || isImageUrl(linkUrl) || linkUrl === imageUrl)) {
                      event.preventDefault();
                      event.stopPropagation();
                      notifyNativeImagePreview(previewUrl);
                    }
                  }, true);
                }

                function installAttachmentHandlerIntoFrames() {
                  var frames = document.querySelectorAll("iframe");
                  frames.forEach(function(frame) {
                    try {
                      var frameDocument = frame.contentDocument || (frame.contentWindow && frame.contentWindow.document);
                      installAttachmentClickHandler(frameDocument);
                    } catch (error) {
                    }
                  });
                }

                function resolveAbsoluteUrl(rawUrl) {
                  try {
                    return new URL(rawUrl, window.location.href).href;
                  } catch (error) {
                    return "";
                  }
                }

                function isImageUrl(url) {
                  if (!url) {
                    return false;
                  }

                  try {
                    var pathname = new URL(url).pathname.toLowerCase();
                    return [".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".svg", ".heic", ".heif"]
                      .some(function(extension) { return pathname.endsWith(extension); });
                  } catch (error) {
                    return false;
                  }
                }

                function installNativeDownloadHandler() {
                  if (window.__bridatecAndroidDownloadHandlerInstalled) {
                    return;
                  }
                  window.__bridatecAndroidDownloadHandlerInstalled = true;
                  installAttachmentClickHandler(document);
                  installAttachmentHandlerIntoFrames();
                  window.setInterval(installAttachmentHandlerIntoFrames, 1000);
                }

                window.addEventListener("bridatec:ready", function() {
                  if (!window.${'$'}bridatec) {
                    return;
                  }

                  try {
                    var identifier = ${safeIdentifier.toJsString()};
                    var userName = ${safeUserName.toJsString()};
                    var identifierHash = ${safeIdentifierHash.toJsString()};
                    var customAttributes = ${configuration.customAttributes.entries.joinToString(prefix = "{", postfix = "}") {
                        ValueFormatter.ENTRY_FORMATTER.format(it)
                    }};

                    if (identifier && typeof window.${'$'}bridatec.setUser === "function") {
                      var userPayload = { name: userName || identifier };
                      if (identifierHash) {
                        userPayload.identifier_hash = identifierHash;
                      }
                      window.${'$'}bridatec.setUser(identifier, userPayload);
                    }

                    if (
                      customAttributes &&
                      Object.keys(customAttributes).length > 0 &&
                      typeof window.${'$'}bridatec.setCustomAttributes === "function"
                    ) {
                      setTimeout(function() {
                        window.${'$'}bridatec.setCustomAttributes(customAttributes);
                      }, 500);
                    }

                    window.${'$'}bridatec.toggleBubbleVisibility("hide");
                    window.${'$'}bridatec.toggle("open");
                    installNativeDownloadHandler();
                    notifyNative("ready", ${token.toJsString()});
                  } catch (error) {
                    notifyNative("error", ${token.toJsString()});
                  }
                });

                window.addEventListener("bridatec:opened", function() {
                  notifyNative("opened", ${token.toJsString()});
                });

                window.addEventListener("bridatec:closed", function() {
                  notifyNative("closed", ${token.toJsString()});
                });

                (function(d, t) {
                  var baseUrl = ${baseUrl.toJsString()};
                  var g = d.createElement(t), s = d.getElementsByTagName(t)[0];
                  g.src = baseUrl + "/packs/js/sdk.js";
                  g.async = true;
                  s.parentNode.insertBefore(g, s);
                  g.onload = function() {
                    window.bridatecSDK.run({
                      websiteToken: ${configuration.websiteToken.toJsString()},
                      baseUrl: baseUrl
                    });
                  };
                  g.onerror = function() {
                    notifyNative("error", ${token.toJsString()});
                  };
                })(document, "script");
              </script>
            </body>
            </html>
        """.trimIndent()
        // The page's origin is the chat host, so relative URLs in the SDK resolve against it. The
        // last argument is a null history URL.
        webView.loadDataWithBaseURL(
            if (configuration.baseUrl.trim().isNotEmpty()) {
                configuration.baseUrl.trim().removeSuffix("/")
            } else {
                "https://chat.example"
            },
            html,
            "text/html",
            "utf-8",
            null
        )
    }

    /**
     * Acts only when the argument equals the current sessionToken, and only the first time for
     * each value. On an initial load it schedules up to three retries 800 ms apart. After that, or
     * when the load is not initial, it shows an error with a retry button.
     */
    internal fun onIdentifierChanged(identifier: String) {
        val token = sessionToken ?: return
        if (token != identifier) {
            return
        }
        if (currentIdentifier == identifier) {
            return
        }
        currentIdentifier = identifier

        val currentRetryState = retryState
        if (currentRetryState != null) {
            // Trace: with retryCount at 0, 1 and 2, it schedules retries 1, 2 and 3. The next call
            // sees 3, resets the count to 0 and falls through to showError.
            if (currentRetryState.isInitialLoad && retryCount < 3) {
                retryCount += 1
                // The timeout and any earlier retry are removed, so only this scheduled retry can
                // fire.
                cancelTimeout()
                cancelRetry()
                val retry = RunnableHelper(
                    29,
                    this,
                    currentRetryState
                )
                mainHandler.postDelayed(retry, 800L)
                retryTask = retry
                return
            }
            // Reached when retries are used up or the load is not initial. If retryState is null,
            // it goes straight to the error.
            retryCount = 0
        }

        showError(configuration.texts.loadFailureMessage, allowRetry = true)
    }

    internal fun showLoading() {
        viewState = 2
        // INVISIBLE rather than GONE keeps the WebView's layout size while it loads in the
        // background.
        webView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
    }

    internal fun showError(message: String, allowRetry: Boolean) {
        viewState = 4
        // The timeout is removed so it cannot fire after the error is already on screen.
        cancelTimeout()
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        errorTitleView.text = getString(R.string.loading_failed_title)
        errorMessageView.text = message
        retryButton.visibility = if (allowRetry) View.VISIBLE else View.GONE
    }

    /**
     * removeCallbacks drops only pending posts of this runnable. Setting the field to null makes
     * another call do nothing.
     */
    internal fun cancelTimeout() {
        timeoutTask?.let(mainHandler::removeCallbacks)
        timeoutTask = null
    }

    internal fun cancelRetry() {
        retryTask?.let(mainHandler::removeCallbacks)
        retryTask = null
    }

    /**
     * The up arrow, shown when showNavigationBar is set, closes the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Opens the system create-document dialog for one attachment URL and records it in
     * pendingDownload. A blank URL is ignored, and a second request while one is pending only
     * shows a toast.
     */
    internal fun saveAttachment(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        if (url == null || url.isBlank()) {
            return
        }

        if (pendingDownload != null) {
            Toast.makeText(this, "已有文件正在等待保存", Toast.LENGTH_SHORT).show()
            return
        }

        // The last path segment, decoded once, is preferred when it has an extension. For example,
        // ".../files/report%20q1.pdf" gives "report q1.pdf". Otherwise URLUtil guesses a name, and
        // "bridatec_attachment" is the final fallback.
        val fileName = runCatching { Uri.parse(url) }.getOrNull()
            ?.encodedPath
            ?.let(Uri::decode)
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() && '.' in it }
            ?: URLUtil.guessFileName(url, contentDisposition, mimeType).takeIf { it.isNotBlank() }
            ?: "bridatec_attachment"
        // A blank or missing MIME type becomes the generic binary type, so the dialog accepts any
        // file.
        val resolvedMimeType = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

        // Recorded before the dialog opens. If launch throws, it is cleared again, which frees the
        // single slot checked above.
        pendingDownload = DownloadRequest(
            url = url,
            userAgent = userAgent,
            suggestedFileName = fileName
        )
        // CATEGORY_OPENABLE asks for a location that can be opened as a stream. EXTRA_TITLE fills
        // in the suggested file name.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = resolvedMimeType
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        runCatching {
            saveDocumentLauncher.launch(intent)
        }.onFailure {
            pendingDownload = null
            Toast.makeText(this, "无法打开系统文件保存器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The pending file chooser callback gets null, since WebView expects each chooser callback to
     * be answered. Timers are removed, and the load's token dropped so that a hash fetched after
     * destroy is dropped too, so no runnable touches the WebView after destroy. The JavaScript
     * interface is removed before the WebView is destroyed.
     */
    override fun onDestroy() {
        sessionToken = null
        cancelTimeout()
        cancelRetry()
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null
        pendingDownload = null
        // shutdownNow interrupts a running task and discards queued ones.
        backgroundExecutor.shutdownNow()
        webView.removeJavascriptInterface("BridatecAndroid")
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Registered as property initializers, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    internal val pickFileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        BridatecResultListener(this, 1)
    )

    internal val saveDocumentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        BridatecResultListener(this, 2)
    )

    companion object {
        const val EXTRA_CONFIGURATION = "extra_configuration"

        // Returns true only when the URL is taken over as an attachment download. It returns false
        // for blank, unparsable or non-http(s) URLs, or for paths without an attachment marker.
        internal fun handleAttachmentLink(
            activity: BridatecActivity,
            url: String?,
            userAgent: String?
        ): Boolean {
            if (url == null || url.isBlank()) {
                return false
            }

            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
            // Schemes such as mailto, data or intent, and a URL with no scheme, give false.
            if (uri.scheme !in listOf("http", "https")) {
                return false
            }

            val path = uri.path.orEmpty()
            // For example, a path "/rails/active_storage/blobs/x/report.pdf" matches. It is then
            // saved with no content disposition and no MIME type, so the name comes from the path
            // and the type falls back to octet-stream.
            val isAttachment = path.contains("/rails/active_storage/") ||
                path.contains("/rails/active_storage/blobs/") ||
                path.contains("/rails/active_storage/representations/") ||
                path.contains("/rails/active_storage/disk/") ||
                path.contains("/attachments/")

            if (!isAttachment) {
                return false
            }

            activity.saveAttachment(url, userAgent, null, null)
            return true
        }
    }
}
