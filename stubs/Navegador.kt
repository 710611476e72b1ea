/*
 * Stand-in for the WebView's page loading, which Chromium does and Robolectric does not: fetches
 * the last URL the app asked its WebView to load, with the WebView's user agent and the cookies of
 * CookieManager, and calls the WebView's client as Chromium would for the main frame.
 */
package stubs

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.robolectric.Shadows.shadowOf

object Navegador {

    /** Carrega a página pedida e devolve o código HTTP, ou null quando o servidor não responde. */
    fun carregar(web: WebView): Int? {
        val sombra = shadowOf(web)
        val url = sombra.lastLoadedUrl
        val cliente = sombra.webViewClient
        val pedido = Principal(Uri.parse(url))
        val codigo = try {
            val conexao = URL(url).openConnection() as HttpURLConnection
            conexao.connectTimeout = 5000
            conexao.readTimeout = 5000
            conexao.setRequestProperty("User-Agent", web.settings.userAgentString)
            CookieManager.getInstance().getCookie(url)?.let { conexao.setRequestProperty("Cookie", it) }
            conexao.responseCode.also { conexao.disconnect() }
        } catch (e: IOException) {
            null
        }
        cliente.onPageStarted(web, url, null)
        when {
            codigo == null -> cliente.onReceivedError(web, pedido, Falha)
            codigo >= 400 -> cliente.onReceivedHttpError(web, pedido,
                WebResourceResponse("text/html", "utf-8", codigo, "Erro", emptyMap(), null))
        }
        cliente.onPageFinished(web, url)
        return codigo
    }

    private class Principal(private val endereco: Uri) : WebResourceRequest {
        override fun getUrl() = endereco
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private object Falha : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }
}
