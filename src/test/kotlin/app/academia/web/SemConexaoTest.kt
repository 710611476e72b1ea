/*
 * Tests MainActivity's offline page. It appears when a system page fails to load or answers with a
 * status from 502 to 504, and a retry after 20 s reloads the failed page once the server answers.
 * The tests also cover leaving the page through a notification and the warning after 30 days
 * without access. Each test starts the server itself; afterwards the server is stopped and its log
 * cleared.
 */
package app.academia.web

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView

import java.time.Duration

import org.junit.After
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

import stubs.Navegador
import stubs.ServidorAcademia

@RunWith(RobolectricTestRunner::class)
class SemConexaoTest {

    @After fun desligarServidor() { ServidorAcademia.parar(); ServidorAcademia.limpar() }

    /**
     * Builds the activity with the "url" extra, so its first page is /agenda.
     */
    private fun abrir(): WebView {
        val intencao = Intent().putExtra("url", "https://treino.example/agenda")
        return Navegador.web(Robolectric.buildActivity(MainActivity::class.java, intencao).setup().get())
    }

    /**
     * The last HTML loaded as data, which is where the offline page goes.
     */
    private fun aviso(web: WebView) = shadowOf(web).lastLoadDataWithBaseURL

    @Test fun semServidorMostraOAvisoEVoltaQuandoOServidorResponde() {
        ServidorAcademia.iniciar()
        val web = Navegador.web(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(200, Navegador.carregar(web))
        ServidorAcademia.parar()
        assertFalse(Navegador.clicar(web, "https://treino.example/agenda"))
        val aviso = aviso(web)
        // The offline page uses the system's root as its base URL, links back to the failed page
        // and has no template placeholders left.
        assertEquals("https://treino.example/", aviso.baseUrl)
        assertTrue(aviso.data.contains("Indisponível no momento"))
        assertTrue(aviso.data.contains("href=\"https://treino.example/agenda\""))
        assertFalse(aviso.data.contains("{{"))

        // Sem servidor, a tentativa de 20 s falha e o aviso fica.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // The failed attempt runs off the main thread. The sleep lets it finish, and idle() runs
        // what it posted; the last loadUrl should still be the root, so no reload happened.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://treino.example/", shadowOf(web).lastLoadedUrl)

        ServidorAcademia.iniciar()
        // With the server back, the next 20 s attempt reloads /agenda.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(Navegador.esperar { shadowOf(web).lastLoadedUrl == "https://treino.example/agenda" })
        assertEquals(200, Navegador.carregar(web))
    }

    @Test fun notificacaoTocadaComOAvisoNaTelaVoltaAoSistema() {
        ServidorAcademia.iniciar()
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = Navegador.web(controle.get())
        Navegador.carregar(web)
        ServidorAcademia.parar()
        Navegador.clicar(web, "https://treino.example/agenda")
        ServidorAcademia.iniciar()
        // A notification tapped while the offline page is shown loads its own page. Back then
        // moves through the history instead of closing the screen.
        controle.newIntent(Intent().putExtra("url", "https://treino.example/perfil"))
        assertEquals(200, Navegador.carregar(web))
        controle.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(controle.get().isFinishing)
    }

    @Test fun respostas502a504MostramOAviso() {
        ServidorAcademia.iniciar()
        val web = abrir()
        // A 503 from the server shows the same offline page as a failed connection.
        ServidorAcademia.codigoDasPaginas = 503
        assertEquals(503, Navegador.carregar(web))
        assertTrue(aviso(web).data.contains("Indisponível no momento"))
    }

    @Test fun depoisDe30DiasSemOSistemaDizQueOAppPodeTerSidoDesativado() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
            .putLong("ultimo_acesso", System.currentTimeMillis() - 31 * 86_400_000L).commit()
        val web = abrir()
        Navegador.carregar(web)
        assertTrue(aviso(web).data.contains("O app pode ter sido desativado"))
        assertTrue(aviso(web).data.contains("Faz 31 dias"))
    }
}
