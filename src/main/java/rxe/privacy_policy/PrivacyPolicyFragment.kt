/*
 * Shows a policy in a WebView inside a fragment. The fragment inflates its layout, finds the
 * WebView and hands it to the companion's setup routine, which reads the policy from the shared
 * DATA reference, so DATA must be set before the view is created. The setup fills the HTML
 * placeholders and loads the result. It also exposes a Host object to page scripts under the name
 * "host", and installs WebViewClientEx, which intercepts every link.
 */
package rxe.privacy_policy

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import rxe.privacy_policy_with_ui.R

class PrivacyPolicyFragment: Fragment() {
    /**
     * The view is not attached to the container here, because the fragment machinery attaches it
     * later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(
            R.layout.rxe__privacy_policy_with_ui__fragment__privacy_policy,
            container,
            false
        )!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout must contain this WebView id, or the non-null assertion throws.
        setup_web_view_and_load(requireContext(), view.findViewById<WebView>(R.id.rxe__privacy_policy_with_ui__web)!!)
    }

    companion object {
        /**
         * Throws if the resource is missing, unlike load_and_format_html, which returns null. The
         * stream is closed after reading.
         */
        internal fun load_res(res_path: String): String =
            PrivacyPolicy::class.java.getResourceAsStream(res_path)!!
                .use {
                    it.readBytes().toString(Charsets.UTF_8)
                }

        /**
         * Built on first use; a missing version resource makes the first log call throw.
         */
        private val TAG by lazy {
            "rxe-pp-ui::${load_res("/rxe/privacy-policy-with-ui/version").trim()}"
        }

        /**
         * Shared by every fragment instance; while it holds null, the fragment shows nothing.
         */
        val DATA: AtomicReference<PrivacyPolicy?>
            = AtomicReference<PrivacyPolicy?>(null)

        @SuppressLint("SetJavaScriptEnabled")
        private fun setup_web_view_and_load(context: Context, web_view: WebView, text_color: Int? = null) {
            // With no policy set, the WebView is left unconfigured and empty.
            val policy = DATA.get() ?: return

            web_view.run {
                setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
                // A fully transparent background lets the surrounding view's background show
                // through.
                setBackgroundColor(0x00000000)
                webViewClient = WebViewClientEx(context)
                settings.javaScriptEnabled = true
                addJavascriptInterface(
                    Host(text_color ?: context.theme.let {
                        val typed_value = TypedValue()

                        if (!it.resolveAttribute(
                                android.R.attr.textColorPrimary,
                                typed_value,
                                true
                            )
                        )
                            throw RuntimeException("Failed calling resolveAttribute() for `android.R.attr.textColorPrimary`")

                        context.getColor(typed_value.resourceId)
                    }),
                    "host"
                )

                // The HTML is encoded as Base64 so that characters such as '#' or '%' cannot be
                // read as URL syntax; NO_PADDING drops the trailing '='.
                loadData(
                    Base64.encodeToString(
                        load_res(policy.res_path())
                            .replace("{{{name}}}", policy.name())
                            .replace("{{{email}}}", policy.email())
                            .toByteArray(Charsets.UTF_8),
                        Base64.NO_PADDING
                    ),
                    "text/html",
                    "base64"
                )
            }
        }
    }

    /**
     * Gives page scripts the text color as lowercase #RRGGBBAA, with alpha last. For example,
     * 0x80102030 becomes "#10203080".
     */
    class Host(@Suppress("CanBeParameter") private val text_color: Int): Any() {
        @JavascriptInterface
        fun text_color(): String =
            "#%02x%02x%02x%02x".format(
                Color.red(text_color),
                Color.green(text_color),
                Color.blue(text_color),
                Color.alpha(text_color)
            )
    }

    class WebViewClientEx(private val context: Context): WebViewClient() {
        /**
         * Always returns true, so the WebView never navigates by itself.
         */
        private fun process_uri(uri: Uri): Boolean {
            uri.toString().let {
                if (it.startsWith("mailto:"))
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_SEND)
                                .setType("message/rfc822")
                                .putExtra(Intent.EXTRA_EMAIL, arrayOf(it.substring(7)))
                        )
                    }
                    catch (x: Throwable) {
                        Log.e(TAG, x.message, x)
                    }
                else
                    Log.i(TAG, "Ignored: ${it}")
            }

            return true
        }

        /**
         * Both overloads send the URL to the same handler.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            process_uri(request.url)

        override fun shouldOverrideUrlLoading(view: WebView, url: String) =
            process_uri(Uri.parse(url))
    }
}
