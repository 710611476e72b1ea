/*
 * Handles a tap on a notification action button: onReceive reads the action token, notification id
 * and app path from the intent, then on a background thread posts the token through enviar and
 * passes the returned title and body to Notificacoes.resposta for the same id. enviar turns any
 * failure, including a reply that is not JSON, into a fixed offline message, so resposta still
 * runs.
 */
package app.academia.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Recebe o toque num botão de ação de uma notificação, envia o token da
 * ação ao servidor e mostra a resposta na notificação.
 */
class AcaoReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intencao: Intent) {
        // Without a token there is nothing to send, so the broadcast ends with no network call and
        // no notification update.
        val token = intencao.getStringExtra(TOKEN) ?: return
        val idNotif = intencao.getIntExtra(ID, 0)
        val urlApp = intencao.getStringExtra("url") ?: "/"

        // goAsync mantém o broadcast ativo enquanto a rede responde numa thread.
        val resultado = goAsync()
        thread {
            try {
                val resposta = enviar(token)
                Notificacoes.resposta(ctx, idNotif, resposta.first, resposta.second, urlApp)
            } finally {
                // finish runs even if enviar or resposta throws, so the pending broadcast is
                // released in every case.
                resultado.finish()
            }
        }
    }

    /** Devolve (título, corpo) vindos da resposta do servidor, ou um aviso sem conexão. */
    private fun enviar(token: String): Pair<String, String> {
        val conexao = URL("https://app.example/app-celular/publico/acao/")
            .openConnection() as HttpURLConnection

        return try {
            conexao.requestMethod = "POST"
            conexao.connectTimeout = 10_000
            conexao.readTimeout = 10_000
            conexao.doOutput = true
            conexao.setRequestProperty("Content-Type", "text/plain")
            conexao.outputStream.use { it.write(token.toByteArray()) }
            // Codes of 400 and above are read from errorStream, so a JSON error body can still
            // supply titulo and corpo.
            val fluxo = if (conexao.responseCode < 400) conexao.inputStream
            else conexao.errorStream
            val texto = fluxo.bufferedReader().use { it.readText() }
            val json = JSONObject(texto)
            Pair(
                json.optString("titulo", "Pronto"),
                json.optString("corpo"),
            )
        } catch (e: Exception) {
            Pair("Não registrado", "Sem conexão com o sistema. Toque para abrir o app.")
        } finally {
            conexao.disconnect()
        }
    }

    companion object {
        const val ID = "id"
        const val TOKEN = "token"
    }
}
