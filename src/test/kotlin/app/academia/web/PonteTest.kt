/*
 * Tests the AppAndroid bridge as the page would use it. Pagina.enviar posts a message from the
 * system's origin unless another origin is given, and its result is used as the list of replies.
 * Requests carry an "acao" and an "id" that the reply echoes. The tests cover origin filtering,
 * printing, notification permission and state, the token with its scheduled fetch, battery
 * settings, and unknown or invalid requests. Printing is intercepted by a shadow of PrintManager.
 */
package app.academia.web

import android.Manifest
import android.content.pm.PackageManager
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.Settings
import android.webkit.WebView

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import stubs.Navegador
import stubs.Pagina
import stubs.ServidorAcademia

/** Os pedidos da página pela ponte AppAndroid, enviados como a página os enviaria. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PonteTest.Impressora::class])
class PonteTest {

    /**
     * Replaces PrintManager.print during these tests. It records only the job name and returns no
     * print job.
     */
    @Implements(PrintManager::class)
    class Impressora {
        @Implementation
        fun print(nome: String, adaptador: PrintDocumentAdapter?, atributos: PrintAttributes?): PrintJob? {
            // trabalhos lives in the companion because Robolectric creates the shadow instance
            // itself. It is cleared in @Before.
            trabalhos.add(nome)
            return null
        }
    }

    private lateinit var tela: MainActivity
    private lateinit var web: WebView

    @Before fun abrir() {
        trabalhos.clear()
        ServidorAcademia.limpar(); ServidorAcademia.iniciar()
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = Navegador.web(tela)
        Navegador.carregar(web)
    }

    @After fun desligarServidor() = ServidorAcademia.parar()

    /**
     * Sends a request and expects exactly one reply, parsed as JSON.
     */
    private fun pedir(pedido: String): JSONObject =
        JSONObject(Pagina.enviar(web, pedido).single())

    /**
     * The state of the unique work "buscar-notificacoes", or null when that work was never
     * enqueued.
     */
    private fun trabalho() = WorkManager.getInstance(tela)
        .getWorkInfosForUniqueWork("buscar-notificacoes").get().singleOrNull()?.state

    @Test fun soAOrigemDoSistemaRecebeAPonte() {
        assertEquals("AppAndroid", Pagina.objeto(web))
        // A message from another origin gets no reply.
        assertTrue(Pagina.enviar(web, "{\"acao\":\"estado\",\"id\":1}", "https://outro.example").isEmpty())
    }

    @Test fun imprimirComecaUmTrabalhoComOTituloDaPagina() {
        // The script injected into the loaded page sends 'imprimir'. That request gets no reply
        // and starts one job named after the page title.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("AppAndroid.postMessage('imprimir')"))
        assertTrue(Pagina.enviar(web, "imprimir").isEmpty())
        assertEquals(listOf(web.title), trabalhos)
    }

    @Test fun estadoELigarSeguemAPermissao() {
        val estado = pedir("{\"acao\":\"estado\",\"id\":1}")
        // Before any request, the permission reads "perguntar" and notifications are off.
        assertEquals("perguntar", estado.getString("permissao"))
        assertEquals(false, estado.getBoolean("ligado"))
        assertEquals(Notificacoes.aparelho(tela), estado.getString("aparelho"))
        assertEquals(1, estado.getInt("id"))

        // ligar asks for POST_NOTIFICATIONS and does not reply yet. The reply appears in this same
        // list only after onRequestPermissionsResult.
        val respostas = Pagina.enviar(web, "{\"acao\":\"ligar\",\"id\":2}")
        val pedido = shadowOf(tela).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pedido.requestedPermissions.toList())
        assertTrue(respostas.isEmpty())
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, JSONObject(respostas.single()).getBoolean("permitido"))
        // After a denial the state reads "negada". Once the permission is granted, ligar replies
        // at once without asking again.
        assertEquals("negada", pedir("{\"acao\":\"estado\",\"id\":3}").getString("permissao"))

        shadowOf(tela.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("concedida", pedir("{\"acao\":\"estado\",\"id\":4}").getString("permissao"))
        val ligado = pedir("{\"acao\":\"ligar\",\"id\":5}")
        assertEquals(true, ligado.getBoolean("permitido"))
        assertEquals(5, ligado.getInt("id"))
    }

    @Test fun tokenLigaEDesligarDesliga() {
        // Saving a token enqueues the unique fetch work and triggers a fetch with that token.
        // desligar clears the token and cancels the work.
        assertEquals(true, pedir("{\"acao\":\"token\",\"token\":\"tk-1\",\"id\":7}").getBoolean("ok"))
        assertEquals("tk-1", Notificacoes.token(tela))
        assertEquals(WorkInfo.State.ENQUEUED, trabalho())
        assertTrue(Navegador.esperar { ServidorAcademia.buscas.contains("tk-1") })
        assertEquals(true, pedir("{\"acao\":\"estado\",\"id\":8}").getBoolean("ligado"))

        assertEquals(true, pedir("{\"acao\":\"desligar\",\"id\":9}").getBoolean("ok"))
        assertNull(Notificacoes.token(tela))
        assertEquals(WorkInfo.State.CANCELLED, trabalho())
    }

    @Test fun bateriaLiberarEPedidosDesconhecidos() {
        val energia = shadowOf(tela.getSystemService(PowerManager::class.java))
        // The app counts as restricted until the package ignores battery optimizations. The reply
        // also carries Build.MANUFACTURER.
        assertEquals(true, pedir("{\"acao\":\"bateria\",\"id\":1}").getBoolean("restrito"))
        energia.setIgnoringBatteryOptimizations(tela.packageName, true)
        val bateria = pedir("{\"acao\":\"bateria\",\"id\":2}")
        assertEquals(false, bateria.getBoolean("restrito"))
        assertEquals(android.os.Build.MANUFACTURER, bateria.getString("fabricante"))

        // liberar_bateria opens the system's request screen with this package's URI.
        assertEquals(true, pedir("{\"acao\":\"liberar_bateria\",\"id\":3}").getBoolean("ok"))
        val ajuste = shadowOf(tela).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ajuste.action)
        assertEquals("package:app.academia.web", ajuste.dataString)

        // An unknown action gets an "erro" reply. Text that is not JSON gets no reply at all.
        assertEquals("Pedido desconhecido.", pedir("{\"acao\":\"voar\",\"id\":4}").getString("erro"))
        assertTrue(Pagina.enviar(web, "não é json").isEmpty())
    }

    companion object {
        val trabalhos = mutableListOf<String>()
    }
}
