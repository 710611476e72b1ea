/*
 * Tests of fetching, showing and answering notifications through Notificacoes, MainActivity,
 * BuscaWorker and MensagensFcm against the stub server. Before each test the token "tk-1" is saved
 * and notification 41 is queued with the buttons "Vou" and "Não vou". WorkManager runs in its test
 * mode, so scheduling work needs no device.
 */
package app.academia.web

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper

import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper

import com.google.firebase.messaging.RemoteMessage

import java.time.Duration
import java.util.concurrent.Executors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.Navegador
import stubs.ServidorAcademia

@RunWith(RobolectricTestRunner::class)
class NotificacoesTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every call reads the notification manager's current state.
     */
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun aviso(id: Int): Notification? = avisos.getNotification(id)
    private fun titulo(id: Int) = aviso(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Before fun ligarServidor() {
        ServidorAcademia.limpar(); ServidorAcademia.iniciar()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Notificacoes.guardarToken(app, "tk-1")
        ServidorAcademia.enfileirar("tk-1", 41, "Aula extra", "Sábado às 9h", "/agenda/41",
            "Vou" to "bt-vou", "Não vou" to "bt-nao")
    }

    @After fun desligarServidor() = ServidorAcademia.parar()

    @Test fun buscarMostraCadaNotificacaoComSeusBotoes() {
        assertTrue(Notificacoes.buscar(app))
        val notificacao = aviso(41)!!
        assertEquals("Aula extra", titulo(41))
        assertEquals(listOf("Vou", "Não vou"), notificacao.actions.map { it.title.toString() })
        // A second fetch still leaves one notification, because the same id replaces it.
        assertTrue(Notificacoes.buscar(app))
        assertEquals(1, avisos.size())
        ServidorAcademia.parar()
        // With the server down the result is false. Without a token the fetch returns true at
        // once.
        assertEquals(false, Notificacoes.buscar(app))
        Notificacoes.guardarToken(app, null)
        assertTrue(Notificacoes.buscar(app))
    }

    @Test fun telaAbertaBuscaACada30s() {
        // Opening the screen triggers the first fetch.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Navegador.esperar { aviso(41) != null })
        Thread.sleep(5_000) // o limite de 5 s entre buscas conta no relógio do aparelho
        // Advancing the looper by 30 s should reach the periodic fetch, giving exactly two fetches
        // in the server's log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(Navegador.esperar { ServidorAcademia.buscas.size == 2 })
    }

    @Test fun buscaWorkerBuscaETentaDeNovoNaFalha() {
        // doWork runs synchronously on this thread. It should return success after a good fetch
        // and retry when the server is down.
        val trabalho = TestWorkerBuilder.from(app, BuscaWorker::class.java, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), trabalho.doWork())
        assertEquals("Aula extra", titulo(41))
        ServidorAcademia.parar()
        assertEquals(ListenableWorker.Result.retry(), trabalho.doWork())
    }

    @Test fun mensagemDoFcmBuscaENovoTokenVaiAoServidor() {
        val servico = Robolectric.buildService(MensagensFcm::class.java).create().get()
        // An empty message is enough, since any message triggers a fetch.
        servico.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals("Aula extra", titulo(41))
        // The new FCM token is posted together with the app token on a background thread, so the
        // test waits for it.
        servico.onNewToken("fcm-9")
        assertTrue(Navegador.esperar { ServidorAcademia.fcm.isNotEmpty() })
        assertEquals("tk-1", ServidorAcademia.fcm.single().getString("token"))
        assertEquals("fcm-9", ServidorAcademia.fcm.single().getString("fcm"))
    }

    @Test fun botaoMostraARespostaDoServidorOuNaoRegistrado() {
        Notificacoes.buscar(app)
        // The first button's broadcast should end with the server's answer replacing notification
        // 41, now without buttons.
        aviso(41)!!.actions[0].actionIntent.send()
        assertTrue(Navegador.esperar { titulo(41) == "Vou: feito" })
        assertEquals("Resposta a \"Aula extra\" registrada.",
            aviso(41)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(aviso(41)!!.actions.isNullOrEmpty())

        Notificacoes.buscar(app)
        ServidorAcademia.enfileirar("tk-1", 42, "Avaliação", "Amanhã", "/", "Confirmar" to "bt-ok")
        Notificacoes.buscar(app)
        ServidorAcademia.parar()
        // With the server stopped, the button on notification 42 should end with "Não registrado".
        aviso(42)!!.actions[0].actionIntent.send()
        assertTrue(Navegador.esperar { titulo(42) == "Não registrado" })
    }

    @Test fun toqueAbreOAppNaPaginaDaNotificacao() {
        Notificacoes.buscar(app)
        // The content PendingIntent's saved intent opens MainActivity at the full system URL built
        // from "/agenda/41".
        val abrir = shadowOf(aviso(41)!!.contentIntent).savedIntent
        val controle = Robolectric.buildActivity(MainActivity::class.java, abrir).setup()
        val web = Navegador.web(controle.get())
        assertEquals("https://treino.example/agenda/41", shadowOf(web).lastLoadedUrl)

        Notificacoes.resposta(app, 43, "Treino novo", "Veja", "treinos/3")
        // A new intent to the running activity loads the new page. "treinos/3", without a leading
        // slash, still maps under the system's root.
        controle.newIntent(shadowOf(aviso(43)!!.contentIntent).savedIntent)
        assertEquals("https://treino.example/treinos/3", shadowOf(web).lastLoadedUrl)
    }
}
