/*
 * Robolectric tests of how MainActivity opens the gym's system. They cover the first request's
 * path, user agent and cookie, the page named in the "url" extra, the WebView history kept across
 * a saved state, and the back button. Each test gets an empty visit log and a running stub server,
 * and the value of Navegador.carregar is checked as the page's HTTP status.
 */
package app.academia.web

import android.content.Intent
import android.os.Bundle

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubs.Navegador
import stubs.ServidorAcademia

@RunWith(RobolectricTestRunner::class)
class AbrirSistemaTest {

    /**
     * limpar empties the visit log before each test, which the single() checks depend on.
     */
    @Before fun ligarServidor() { ServidorAcademia.limpar(); ServidorAcademia.iniciar() }
    @After fun desligarServidor() = ServidorAcademia.parar()

    @Test fun abreOSistemaComAgenteECookie() {
        val web = Navegador.web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The system's pages need both JavaScript and DOM storage switched on.
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(200, Navegador.carregar(web))
        val visita = ServidorAcademia.visitas.single()
        assertEquals("/", visita.caminho)
        // The test expects the WebView's user agent to end with " AcademiaApp/7" and the cookie
        // academia_app=7 to be sent.
        assertTrue(visita.agente!!.endsWith(" AcademiaApp/7"))
        assertEquals("academia_app=7", visita.cookie)
    }

    @Test fun abreAPaginaDoExtraUrl() {
        val intencao = Intent().putExtra("url", "https://treino.example/agenda")
        val web = Navegador.web(Robolectric.buildActivity(MainActivity::class.java, intencao).setup().get())
        assertEquals(200, Navegador.carregar(web))
        // The extra replaces the start page, so the only request is for /agenda.
        assertEquals("/agenda", ServidorAcademia.visitas.single().caminho)

        // Um endereço de fora no extra não entra na sessão: abre o sistema.
        val fora = Intent().putExtra("url", "https://outro.example/")
        val outra = Navegador.web(Robolectric.buildActivity(MainActivity::class.java, fora).setup().get())
        assertEquals("https://treino.example/", shadowOf(outra).lastLoadedUrl)
    }

    @Test fun historicoVoltaDoEstadoSalvo() {
        // The state saved from this activity is handed to a new one, which should restore the
        // history: current page /agenda, with the root behind it.
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        val anterior = Navegador.web(controle.get())
        Navegador.carregar(anterior)
        anterior.loadUrl("https://treino.example/agenda")
        Navegador.carregar(anterior)
        val estado = Bundle()
        controle.saveInstanceState(estado)
        val web = Navegador.web(Robolectric.buildActivity(MainActivity::class.java).setup(estado).get())
        assertEquals("https://treino.example/agenda", web.url)
        assertTrue(web.canGoBack())
    }

    @Test fun voltarAndaNoHistoricoEDepoisFechaATela() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Navegador.web(tela)
        Navegador.carregar(web)
        web.loadUrl("https://treino.example/agenda")
        Navegador.carregar(web)
        // The first back press moves back in the WebView's history. The second, with no history
        // left, is expected to close the activity without another goBack call.
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("https://treino.example/", web.url)
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(tela.isFinishing)
    }
}
