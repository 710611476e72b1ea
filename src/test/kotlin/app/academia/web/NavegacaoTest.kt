/*
 * Tests that call MainActivity's WebView clients the way the WebView would. They check which links
 * stay inside, which go to other apps and how intent: links are restricted, plus downloads and the
 * file picker. Each test starts with an empty server log and the start page loaded, and the server
 * is stopped afterwards.
 */
package app.academia.web

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.Navegador
import stubs.ServidorAcademia

/** Links, downloads e envio de arquivos, pelos clientes do WebView como ele os chamaria. */
@RunWith(RobolectricTestRunner::class)
class NavegacaoTest {

    private lateinit var tela: MainActivity
    private lateinit var web: WebView

    @Before fun abrir() {
        ServidorAcademia.limpar(); ServidorAcademia.iniciar()
        tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = Navegador.web(tela)
        Navegador.carregar(web)
    }

    @After fun desligarServidor() = ServidorAcademia.parar()

    /**
     * Returns the client's answer for the link: false lets the WebView load it, and true means the
     * app took the link itself.
     */
    private fun clicar(url: String) = Navegador.clicar(web, url)

    @Test fun linksDoSistemaFicamELinksDeForaAbremEmOutroApp() {
        assertFalse(clicar("https://treino.example/agenda"))
        assertEquals("/agenda", ServidorAcademia.visitas.last().caminho)
        // Host matching ignores case, and the http scheme also stays inside.
        assertFalse(clicar("http://TREINO.example/"))
        assertTrue(clicar("https://outro.example/"))
        val fora = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fora.action)
        assertEquals("https://outro.example/", fora.dataString)
        assertTrue(fora.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(clicar("intent://pagar#Intent;scheme=pix;package=app.banco;" +
            "component=app.academia.web/.MainActivity;SEL;component=app.academia.web/.MainActivity;end"))
        val pix = shadowOf(tela).nextStartedActivity
        assertEquals("app.banco", pix.`package`)
        assertEquals("pix://pagar", pix.dataString)
        assertNull(pix.component)
        assertNull(pix.selector)
    }

    @Test fun semAppParaOLinkMostraOAviso() {
        // With checkActivities on, Robolectric fails startActivity when no app resolves the
        // intent, and that should produce the toast.
        shadowOf(tela.application).checkActivities(true)
        assertTrue(clicar("https://outro.example/"))
        assertEquals("Nenhum app para abrir este link.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun downloadDoSistemaVaiAoDownloadManagerComCookieEAgente() {
        val agente = web.settings.userAgentString
        // A download from the system goes to DownloadManager with the session cookie and the
        // WebView's user agent. It is titled with the file name from Content-Disposition.
        shadowOf(web).downloadListener.onDownloadStart("https://treino.example/recibo?id=4", agente,
            "attachment; filename=\"recibo.pdf\"", "application/pdf", 10)
        val gerenciador = shadowOf(tela.getSystemService(DownloadManager::class.java))
        val pedido = shadowOf(gerenciador.getRequest(0))
        val cabecalhos = pedido.requestHeaders.associate { it.first to it.second }
        assertEquals("academia_app=7", cabecalhos["Cookie"])
        assertEquals(agente, cabecalhos["User-Agent"])
        assertEquals("recibo.pdf", pedido.title)
        assertEquals("Baixando recibo.pdf", ShadowToast.getTextOfLatestToast())

        // A download from another host makes no second request (the count stays at 1) and is
        // opened as a link instead.
        shadowOf(web).downloadListener.onDownloadStart("https://outro.example/a.pdf", agente,
            null, "application/pdf", 10)
        assertEquals(1, gerenciador.requestCount)
        assertEquals("https://outro.example/a.pdf", shadowOf(tela).nextStartedActivity.dataString)
    }

    @Test fun envioDeArquivoDevolveOEscolhidoOuNadaAoCancelar() {
        // Collects each value passed to the callback. A cancel must still call it, with null.
        val respostas = mutableListOf<Array<Uri>?>()
        val escolher = {
            shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { respostas.add(it) }, Parametros)
        }
        val arquivo = Uri.parse("content://fotos/1")
        assertTrue(escolher())
        val pedido = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.action)
        // An OK result with data delivers a one-element array holding that uri.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(arquivo))
        assertArrayEquals(arrayOf(arquivo), respostas.single())

        assertTrue(escolher())
        shadowOf(tela).receiveResult(shadowOf(tela).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        assertEquals(2, respostas.size)
        assertNull(respostas[1])
    }

    /**
     * Fixed chooser parameters. createIntent returns the ACTION_GET_CONTENT intent that the test
     * expects the activity to start.
     */
    private object Parametros : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
    }
}
