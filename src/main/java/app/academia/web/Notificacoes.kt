/*
 * Keeps the notification token and this install's id, and talks to the system's app API: fetches
 * the new notifications and shows each with its action buttons, shows the answer to a button, and
 * sends the FCM token. Like AcaoReceiver, every network failure is caught.
 */
package app.academia.web

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Notificações do app: token guardado, busca no servidor e exibição.
 */
object Notificacoes {

    /**
     * The channel id is shared by criarCanais and every builder. On Android 8 and later, the
     * channel has to exist before notifications on it are shown.
     */
    private const val CANAL = "avisos"
    private const val API = "https://app.example/app-celular/publico/"
    private const val URL_SISTEMA = "https://treino.example/"

    /**
     * A single private preferences file, "app", holds both the token and the install id.
     */
    fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = preferencias(ctx).getString("token", null)

    /**
     * Passing null removes the key, so token() returns null and both buscar and enviarFcm then
     * skip the network.
     */
    fun guardarToken(ctx: Context, token: String?) {
        val editor = preferencias(ctx).edit()
        if (token == null) editor.remove("token") else editor.putString("token", token)
        editor.apply()
    }

    // Identificador deste aparelho, criado uma vez.
    fun aparelho(ctx: Context): String {
        // The first call stores a random UUID. apply() writes in the background, but the value is
        // already in the in-memory preferences, so later calls in the same process return the same
        // id.
        val preferencias = preferencias(ctx)
        return preferencias.getString("aparelho", null)
            ?: UUID.randomUUID().toString().also {
                preferencias.edit().putString("aparelho", it).apply()
            }
    }

    /**
     * True only when the app's notifications are switched on and, from Android 13,
     * POST_NOTIFICATIONS has been granted.
     */
    fun permitidas(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun criarCanais(ctx: Context) {
        // Channels exist only from Android 8. Creating one with an id that already exists does not
        // add a second channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CANAL, "Avisos da academia", NotificationManager.IMPORTANCE_HIGH))
    }

    /** Busca e mostra as notificações novas; false quando o servidor não respondeu como deve. */
    fun buscar(ctx: Context): Boolean {
        // Without a token there is nothing to fetch, and that counts as success rather than
        // failure.
        val token = token(ctx) ?: return true
        // enviar gives null on any network error or on any status other than 200.
        val resposta = enviar("notificacoes/", "text/plain", token) ?: return false
        return try {
            // The expected body is
            // {"notificacoes":[{"id","titulo","corpo","url","botoes":[{"titulo","token"}]}]}. A
            // missing array, id or button token throws and makes the result false, but
            // notifications already shown stay on screen.
            val lista = JSONObject(resposta).getJSONArray("notificacoes")
            for (i in 0 until lista.length()) {
                val aviso = lista.getJSONObject(i)
                // The server's id is used as the notification id, so fetching the same
                // notification again replaces it instead of adding another.
                val id = aviso.getInt("id")
                val url = aviso.optString("url", "/")
                val construtor = construtor(ctx, id, aviso.optString("titulo"),
                    aviso.optString("corpo"), url)
                val botoes = aviso.optJSONArray("botoes")
                // A notification without "botoes" gets no actions.
                for (j in 0 until (botoes?.length() ?: 0)) {
                    val botao = botoes!!.getJSONObject(j)
                    val acao = Intent(ctx, AcaoReceiver::class.java)
                        .putExtra(AcaoReceiver.TOKEN, botao.getString("token"))
                        .putExtra(AcaoReceiver.ID, id)
                        .putExtra("url", url)
                    // The request code is the hash of the button's token, so each button keeps its
                    // own PendingIntent. If they shared one code, FLAG_UPDATE_CURRENT would
                    // overwrite the earlier button's extras with the later one's.
                    construtor.addAction(0, botao.optString("titulo"), PendingIntent.getBroadcast(
                        ctx, botao.getString("token").hashCode(), acao,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
                mostrar(ctx, id, construtor)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    // Mostra a resposta do servidor no lugar da notificação, sem botões.
    fun resposta(ctx: Context, id: Int, titulo: String, corpo: String, url: String) {
        // The answer uses the same id and a builder without actions, so it replaces the
        // notification and its buttons disappear.
        mostrar(ctx, id, construtor(ctx, id, titulo, corpo, url))
    }

    fun enviarFcm(ctx: Context, tokenFcm: String) {
        val token = token(ctx) ?: return
        val dados = JSONObject().put("token", token).put("fcm", tokenFcm).toString()
        // The network call cannot run on the main thread, and its result is ignored.
        thread { enviar("fcm/", "application/json", dados) }
    }

    // Sem configuração do Firebase não há token FCM: nada é enviado.
    fun enviarFcm(ctx: Context) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { enviarFcm(ctx, it) }
        } catch (e: Exception) {
        }
    }

    private fun construtor(
        ctx: Context,
        id: Int,
        titulo: String,
        corpo: String,
        url: String
    ): NotificationCompat.Builder {
        // O toque abre o app na página da notificação.
        val abrir = Intent(ctx, MainActivity::class.java)
            .putExtra("url", URL_SISTEMA + url.trimStart('/'))
        // The content PendingIntent uses the notification id as its request code, so two
        // notifications open two different pages. Auto-cancel removes the notification when it is
        // tapped.
        return NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    private fun mostrar(ctx: Context, id: Int, construtor: NotificationCompat.Builder) {
        try {
            // A SecurityException from notify is swallowed, so a notification that cannot be
            // posted never makes buscar or resposta fail.
            NotificationManagerCompat.from(ctx).notify(id, construtor.build())
        } catch (e: SecurityException) {
        }
    }

    /** Envia um POST à API do sistema e devolve o corpo da resposta, ou null. */
    private fun enviar(caminho: String, tipo: String, corpo: String): String? {
        return try {
            // This is a blocking call: connecting and reading can each wait up to 10 s.
            val conexao = URL(API + caminho).openConnection() as HttpURLConnection
            try {
                conexao.requestMethod = "POST"
                conexao.connectTimeout = 10_000
                conexao.readTimeout = 10_000
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", tipo)
                // The body is sent as UTF-8. Reading responseCode afterwards waits for the
                // server's answer.
                conexao.outputStream.use { it.write(corpo.toByteArray()) }
                // Any status other than 200 gives null, the same result as a failed connection.
                if (conexao.responseCode != 200) null
                else conexao.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // This runs after both a response and an exception; the outer catch still turns
                // the exception into null.
                conexao.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
