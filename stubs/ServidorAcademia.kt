/*
 * Stand-in for the gym's server, which can't be had here: a small HTTPS server on this machine for
 * https://treino.example/ (the system's pages and manifest.webmanifest) and for the app API under
 * https://app.example/app-celular/publico/ (notificacoes/, acao/, fcm/). The run and the tests point
 * both names at 127.0.0.1 (jdk.net.hosts.file) and trust its key (javax.net.ssl.trustStore), so the
 * app's fixed addresses stay as they are. It keeps what it is sent and answers from it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONObject

/** Um pedido de página recebido: caminho, agente e cookies. */
data class Visita(val caminho: String, val agente: String?, val cookie: String?)

object ServidorAcademia {

    private var servidor: HttpsServer? = null

    /** Notificações à espera de cada token, entregues uma vez só. */
    private val filas = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Token de cada botão entregue: o botão e a sua notificação. */
    private val botoes = ConcurrentHashMap<String, Pair<JSONObject, JSONObject>>()

    /** Código com que as páginas respondem; 502 a 504 fazem o papel de um gateway sem o sistema. */
    @Volatile var codigoDasPaginas = 200

    val visitas = CopyOnWriteArrayList<Visita>()
    val buscas = CopyOnWriteArrayList<String>()
    val fcm = CopyOnWriteArrayList<JSONObject>()

    fun iniciar(porta: Int = 443) {
        val senha = "academia".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("servidor.chaves", "target/servidor.p12"))
            .use { chaves.load(it, senha) }
        val gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        gerente.init(chaves, senha)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(gerente.keyManagers, null, null)

        val novo = HttpsServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        novo.httpsConfigurator = HttpsConfigurator(ssl)
        novo.createContext("/") { troca -> atender(troca) }
        novo.start()
        servidor = novo
    }

    fun parar() {
        servidor?.stop(0)
        servidor = null
    }

    /** Põe na fila do token uma notificação; cada botão é (título, token do botão). */
    fun enfileirar(token: String, id: Int, titulo: String, corpo: String, url: String,
                   vararg botoes: Pair<String, String>) {
        val lista = JSONArray()
        botoes.forEach { (rotulo, chave) -> lista.put(JSONObject().put("titulo", rotulo).put("token", chave)) }
        filas.getOrPut(token) { CopyOnWriteArrayList() }.add(JSONObject().put("id", id)
            .put("titulo", titulo).put("corpo", corpo).put("url", url).put("botoes", lista))
    }

    fun limpar() {
        filas.clear(); botoes.clear(); visitas.clear(); buscas.clear(); fcm.clear()
        codigoDasPaginas = 200
    }

    private fun atender(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val corpo = troca.requestBody.bufferedReader().use { it.readText() }
        val host = troca.requestHeaders.getFirst("Host")?.substringBefore(':')
        when {
            host == "app.example" && caminho == "/app-celular/publico/notificacoes/" -> {
                buscas.add(corpo)
                val novas = filas.remove(corpo) ?: emptyList<JSONObject>()
                novas.forEach { aviso ->
                    val lista = aviso.getJSONArray("botoes")
                    for (i in 0 until lista.length()) {
                        botoes[lista.getJSONObject(i).getString("token")] = lista.getJSONObject(i) to aviso
                    }
                }
                responder(troca, 200, "application/json",
                    JSONObject().put("notificacoes", JSONArray(novas)).toString())
            }
            host == "app.example" && caminho == "/app-celular/publico/acao/" -> {
                val (botao, aviso) = botoes[corpo] ?: return responder(troca, 404,
                    "application/json", JSONObject().put("titulo", "Ação inválida")
                        .put("corpo", "Este botão não vale mais.").toString())
                responder(troca, 200, "application/json", JSONObject()
                    .put("titulo", "${botao.getString("titulo")}: feito")
                    .put("corpo", "Resposta a \"${aviso.getString("titulo")}\" registrada.").toString())
            }
            host == "app.example" && caminho == "/app-celular/publico/fcm/" -> {
                fcm.add(JSONObject(corpo))
                responder(troca, 200, "application/json", "{\"ok\":true}")
            }
            host == "treino.example" && caminho == "/manifest.webmanifest" ->
                responder(troca, 200, "application/manifest+json",
                    "{\"name\":\"Studio Forma\",\"start_url\":\"/\",\"display\":\"standalone\"}")
            host == "treino.example" -> {
                visitas.add(Visita(caminho, troca.requestHeaders.getFirst("User-Agent"),
                    troca.requestHeaders.getFirst("Cookie")))
                val titulo = if (caminho == "/") "Studio Forma" else "Studio Forma - $caminho"
                responder(troca, codigoDasPaginas, "text/html; charset=utf-8",
                    "<!doctype html><html><head><title>$titulo</title></head>" +
                        "<body><h1>$titulo</h1></body></html>")
            }
            else -> responder(troca, 404, "text/plain", "Não encontrado")
        }
    }

    private fun responder(troca: HttpExchange, codigo: Int, tipo: String, texto: String) {
        val bytes = texto.toByteArray()
        troca.responseHeaders.set("Content-Type", tipo)
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }
}
