package com.fh.lib_androidchatwootweb

import app.bridge.MenuClickListener

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import app.bridatec.config.ToolbarInsetsListener

import com.google.android.material.appbar.MaterialToolbar

import webview.MultiModeWebChromeClient

import webclient.PreviewWebViewClient

class BridatecImagePreviewActivity : AppCompatActivity() {
   lateinit var rootView: View
   lateinit var toolbar: MaterialToolbar
   lateinit var progressBar: ProgressBar
   lateinit var previewWebView: WebView

   protected override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Content is drawn behind the system bars. The insets listener set below must pad rootView,
      // and requestApplyInsets makes it run straight away.
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
      getWindow().setStatusBarColor(Color.TRANSPARENT)
      getWindow().setNavigationBarColor(Color.BLACK)
      this.setContentView(R.layout.activity_bridatec_image_preview)
      this.rootView = this.findViewById(R.id.preview_root)
      this.toolbar = this.findViewById(R.id.preview_toolbar)
      this.progressBar = this.findViewById(R.id.preview_progress)
      this.previewWebView = this.findViewById(R.id.preview_web_view)
      this.toolbar.setTitle(this.getString(R.string.image_preview_title))
      this.toolbar.setNavigationOnClickListener(MenuClickListener(this, 2))
      ViewCompat.setOnApplyWindowInsetsListener(this.rootView, ToolbarInsetsListener(this))
      ViewCompat.requestApplyInsets(this.rootView)
      val settings = this.previewWebView.getSettings()
      // Scripting and DOM storage are off, so the page is static markup showing one image.
      settings.setJavaScriptEnabled(false)
      settings.setDomStorageEnabled(false)
      settings.setLoadsImagesAutomatically(true)
      settings.setLoadWithOverviewMode(true)
      settings.setUseWideViewPort(true)
      settings.setBuiltInZoomControls(true)
      settings.setDisplayZoomControls(false)
      settings.setCacheMode(WebSettings.LOAD_DEFAULT)
      // file: URLs are blocked while content: URIs stay loadable.
      settings.setAllowFileAccess(false)
      settings.setAllowContentAccess(true)
      this.previewWebView.setBackgroundColor(Color.BLACK)
      this.previewWebView.setWebChromeClient(MultiModeWebChromeClient(this, 4))
      this.previewWebView.setWebViewClient(PreviewWebViewClient(1))
      val imageUrl = this.getIntent().getStringExtra("extra_image_url")
      // A missing or blank URL shows a toast and closes the screen without loading anything.
      if (imageUrl != null && !imageUrl.isBlank()) {
         val escapedUrl = jsStringLiteral(imageUrl)
         val html = """
            <!doctype html>
            <html>
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=5, user-scalable=yes">
              <style>
                html, body {
                  margin: 0;
                  padding: 0;
                  width: 100%;
                  height: 100%;
                  background: #000;
                  overflow: auto;
                }
                body {
                  display: flex;
                  align-items: center;
                  justify-content: center;
                }
                img {
                  max-width: 100%;
                  max-height: 100%;
                  object-fit: contain;
                }
              </style>
            </head>
            <body>
              <img src=$escapedUrl alt="preview" />
            </body>
            </html>
        """.trimIndent()
         // The image URL is also the base URL, so the page and the image share one origin and
         // relative parts resolve against the image.
         this.previewWebView.loadDataWithBaseURL(imageUrl, html, "text/html", "utf-8", null)
      } else {
         Toast.makeText(this, R.string.image_preview_missing_url, Toast.LENGTH_SHORT).show()
         this.finish()
      }
   }

   /**
    * Wraps the value in double quotes for the src attribute. A quote becomes an entity, and a
    * backslash and line breaks become escape pairs. For example, a"b becomes "a&quot;b".
    */
   fun jsStringLiteral(s: String): String {
      val sb = StringBuilder("\"")

      for (c in s) {
         if (c == '\\') {
            sb.append("\\\\")
         } else if (c == '"') {
            // an HTML entity, so the value cannot close the quoted src attribute
            sb.append("&quot;")
         } else if (c == '\n') {
            sb.append("\\n")
         } else if (c == '\r') {
            sb.append("\\r")
         } else if (c == '\t') {
            sb.append("\\t")
         } else {
            sb.append(c)
         }
      }

      sb.append('"')
      return sb.toString()
   }

   /**
    * Loading is stopped and the WebView destroyed before the activity itself is torn down.
    */
   protected override fun onDestroy() {
      this.previewWebView.stopLoading()
      this.previewWebView.destroy()
      super.onDestroy()
   }

   override fun onSupportNavigateUp(): Boolean {
      this.finish()
      return true
   }
}
