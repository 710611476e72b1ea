/*
 * Stand-in for the WebView's page loading, which Chromium does and Robolectric does not: fetches
 * the last URL the app asked its WebView to load, with the WebView's user agent and the cookies of
 * CookieManager, adds each page the server answers to the WebView's history, and calls the
 * WebView's client as Chromium would for the main frame. EscolhaDeArquivos is Chromium's reading
 * of the file chooser's result (a shadow named in robolectric.properties).
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object Navegador {

    /** O WebView da tela: o primeiro filho da raiz que a tela põe no conteúdo. */
    fun web(tela: Activity): WebView =
        (tela.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
            .getChildAt(0) as WebView

    /** Roda a fila da thread principal, como o celular faria, até a condição valer (até 10 s). */
    fun esperar(condicao: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Carrega a página pedida e devolve o código HTTP, ou null quando o servidor não responde. */
    fun carregar(web: WebView, url: String = shadowOf(web).lastLoadedUrl): Int? {
        val sombra = shadowOf(web)
        val cliente = sombra.webViewClient
        val pedido = Principal(Uri.parse(url), false)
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
        if (codigo != null) sombra.pushEntryToHistory(url)
        cliente.onPageStarted(web, url, null)
        when {
            codigo == null -> cliente.onReceivedError(web, pedido, Falha)
            codigo >= 400 -> cliente.onReceivedHttpError(web, pedido,
                WebResourceResponse("text/html", "utf-8", codigo, "Erro", emptyMap(), null))
        }
        cliente.onPageFinished(web, url)
        return codigo
    }

    /** Um toque num link da página: o cliente decide e, quando o WebView fica com ele, carrega. */
    fun clicar(web: WebView, url: String): Boolean {
        val fica = !shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Principal(Uri.parse(url), true))
        if (fica) carregar(web, url)
        return !fica
    }

    private class Principal(private val endereco: Uri, private val toque: Boolean) : WebResourceRequest {
        override fun getUrl() = endereco
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = toque
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private object Falha : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }
}

@Implements(WebChromeClient.FileChooserParams::class)
class EscolhaDeArquivos {
    companion object {
        /** Os arquivos escolhidos, ou null quando a escolha foi cancelada. */
        @JvmStatic @Implementation
        fun parseResult(codigo: Int, dados: Intent?): Array<Uri>? {
            if (codigo != Activity.RESULT_OK || dados == null) return null
            val varios = dados.clipData
            if (varios != null) return Array(varios.itemCount) { varios.getItemAt(it).uri }
            return dados.data?.let { arrayOf(it) }
        }
    }
}
