/*
 * Stand-in for the page side of the WebView's message bridge, which Chromium runs and Robolectric
 * does not: the host supports WEB_MESSAGE_LISTENER, keeps the listener that the app registers for
 * each WebView, and a page of a given origin posts text to it and reads the replies that come back
 * through the reply proxy. Shadows named in robolectric.properties.
 */
package stubs

import android.net.Uri
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class RecursosDoWebView {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(recurso: String) = true
    }
}

@Implements(WebViewCompat::class)
class PonteDoWebView {
    companion object {
        @JvmStatic @Implementation
        fun addWebMessageListener(web: WebView, nome: String, origens: Set<String>,
                                  ouvinte: WebViewCompat.WebMessageListener) {
            Pagina.ouvintes[web] = Triple(nome, origens, ouvinte)
        }
    }
}

object Pagina {

    internal val ouvintes =
        WeakHashMap<WebView, Triple<String, Set<String>, WebViewCompat.WebMessageListener>>()

    /** Nome do objeto que a página recebe, ou null quando o app não registrou nenhum. */
    fun objeto(web: WebView) = ouvintes[web]?.first

    /**
     * Envia a mensagem como a página da origem faria e devolve as respostas, que continuam
     * chegando depois (como a do pedido de permissão). Fora das origens aceitas, a página não
     * tem o objeto e nada é entregue.
     */
    fun enviar(web: WebView, mensagem: String, origem: String = "https://treino.example"): List<String> {
        val respostas = CopyOnWriteArrayList<String>()
        val (_, origens, ouvinte) = ouvintes[web] ?: return respostas
        if (origem !in origens) return respostas
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(texto: String) { respostas.add(texto) }
            override fun postMessage(bytes: ByteArray) { respostas.add(String(bytes)) }
        }
        ouvinte.onPostMessage(web, WebMessageCompat(mensagem), Uri.parse(origem), true, proxy)
        return respostas
    }
}
