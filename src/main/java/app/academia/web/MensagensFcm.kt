/*
 * Turns FCM events into Notificacoes calls: each incoming message, whatever its payload, starts an
 * immediate fetch whose result is ignored, and each new token is passed to enviarFcm.
 */
package app.academia.web

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recebe os avisos do FCM e busca as notificações na hora.
 */
class MensagensFcm : FirebaseMessagingService() {

    override fun onMessageReceived(mensagem: RemoteMessage) {
        // O push só avisa; o conteúdo vem da busca.
        Notificacoes.buscar(applicationContext)
    }

    /**
     * Chamado quando o token FCM é criado ou muda; repassa o novo token.
     */
    override fun onNewToken(token: String) {
        Notificacoes.enviarFcm(applicationContext, token)
    }
}
