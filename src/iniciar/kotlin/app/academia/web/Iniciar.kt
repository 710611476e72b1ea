/*
 * The start of the README (mvn -B test -Piniciar): starts the stub of the gym's server, then runs
 * the app in Robolectric as a phone would (MainActivity created, started and resumed, its looper
 * run, the page loaded by stubs.Navegador) and prints what the screen and the notifications show.
 */
package app.academia.web

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper

import androidx.work.testing.WorkManagerTestInitHelper

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.Navegador
import stubs.ServidorAcademia

@RunWith(RobolectricTestRunner::class)
class Iniciar {

    /**
     * The Robolectric application that the saved token, the test WorkManager and the notification
     * shadow below all share.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks the notification manager's shadow again and sees the
     * notifications posted since the last check.
     */
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Prints one line for the notification under that id: title, text and button titles, an empty
     * list when it has no actions, or "nenhuma" when nothing is posted.
     */
    private fun mostrar(id: Int) {
        val aviso = avisos.getNotification(id) ?: return println("  notificação $id: nenhuma")
        println("  notificação $id: ${aviso.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
            " / ${aviso.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            " / botões ${aviso.actions?.map { it.title } ?: emptyList()}")
    }

    @Test fun iniciar() {
        // The server starts and the token "membro-1" is saved before the activity is built, so the
        // fetch the screen triggers finds notification 1 queued with its two buttons.
        ServidorAcademia.iniciar()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Notificacoes.guardarToken(app, "membro-1")
        ServidorAcademia.enfileirar("membro-1", 1, "Aula extra de spinning", "Sábado às 9h",
            "/agenda", "Vou" to "vou-1", "Não vou" to "nao-1")

        // setup() creates, starts, resumes and shows the activity.
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Navegador.web(tela)
        println("Tela carregou ${shadowOf(web).lastLoadedUrl}: HTTP ${Navegador.carregar(web)}")
        ServidorAcademia.visitas.last().let { println("  agente: ${it.agente}\n  cookie: ${it.cookie}") }

        // The fetch does not finish on this thread, so the run waits until notification 1 is
        // posted.
        Navegador.esperar { avisos.getNotification(1) != null }
        println("Notificações buscadas pelo token membro-1:")
        mostrar(1)

        println("Toque no botão \"Vou\":")
        // The actions are kept here because the answer replaces the notification with one that has
        // no buttons, and "Não vou" is pressed later from this array.
        val botoes = avisos.getNotification(1)!!.actions
        botoes[0].actionIntent.send()
        Navegador.esperar { avisos.getNotification(1)?.actions.isNullOrEmpty() }
        mostrar(1)

        val abrir = shadowOf(avisos.getNotification(1)!!.contentIntent).savedIntent
        println("Toque na notificação abre ${abrir.component?.shortClassName} em ${abrir.getStringExtra("url")}")

        // With the server stopped, the second button's answer cannot be registered, and the
        // notification is expected to end up titled "Não registrado".
        ServidorAcademia.parar()
        println("Servidor parado; toque no botão \"Não vou\":")
        botoes[1].actionIntent.send()
        Navegador.esperar { avisos.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "Não registrado" }
        mostrar(1)
        println("Link para /agenda, aberto fora: ${Navegador.clicar(web, "https://treino.example/agenda")}")
        // The offline page is loaded as data rather than from a URL, so its heading is taken from
        // the HTML with a regex.
        val aviso = shadowOf(web).lastLoadDataWithBaseURL.data
        println("  página sem conexão: " + Regex("<h1>(.*)</h1>").find(aviso)?.groupValues?.get(1))
        ServidorAcademia.iniciar()
        // Advancing the main looper by 20 seconds reaches the retry, which should reload /agenda
        // now that the server answers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Navegador.esperar { shadowOf(web).lastLoadedUrl.endsWith("/agenda") }
        println("Servidor de volta; após 20 s a tela recarregou ${shadowOf(web).lastLoadedUrl}:" +
            " HTTP ${Navegador.carregar(web)}")
        ServidorAcademia.parar()
    }
}
