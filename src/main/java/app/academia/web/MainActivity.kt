/*
 * Hosts the whole app in one full-screen WebView that shows only the system's host and hands other
 * links to outside apps. The page talks to the activity through a message bridge of JSON requests,
 * each answered with the same id. These requests turn notifications on and off, ask for the
 * notification permission and check battery optimization. A polling loop runs between onResume and
 * onPause, and a throttle in buscarNotificacoes limits how often the fetch runs. When the main
 * page fails to load, a local offline page is shown and a retry loop probes the server every 20 s
 * until it answers, then reloads the last system URL.
 */
package app.academia.web

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.print.PrintManager
import android.provider.Settings
import android.text.format.DateUtils
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/*
 * Tela única do app: carrega o sistema num WebView, faz a ponte com a
 * página e busca os avisos enquanto está aberta.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before configurar runs, so every other member must only be used after
     * onCreate.
     */
    private lateinit var web: WebView

    /**
     * The page the retry loop reloads once the server answers. It is only updated from system
     * URLs, so it never points to the offline page or an outside site.
     */
    private var ultimaUrl: String = URL_BASE
    /**
     * True while the offline page is shown. The back button then leaves the screen instead of
     * stepping back, and a retry result is ignored once this is false again.
     */
    private var semConexao = false

    /**
     * The WebView's pending file-chooser callback. It must get exactly one answer, either a result
     * or null, before it is dropped.
     */
    private var arquivoPedido: ValueCallback<Array<Uri>>? = null
    /**
     * One slot for the bridge request waiting on the permission dialog. A second "ligar" before
     * the answer overwrites the first, so only the last gets a reply.
     */
    private var esperandoPermissao: Pair<JavaScriptReplyProxy, Int>? = null

    /**
     * Two separate handlers, so clearing the retry queue in tentarDeNovo never cancels the polling
     * loop, and the other way round.
     */
    private val relogio = Handler(Looper.getMainLooper())
    private val tentativas = Handler(Looper.getMainLooper())

    // Enquanto a tela está visível, busca os avisos a cada 30 s.
    private var ultimaBusca = 0L
    /**
     * Reposts itself after each run, so the loop only stops when onPause or onDestroy removes it
     * from relogio.
     */
    private val buscarDeTempos = object : Runnable {
        override fun run() {
            buscarNotificacoes()
            relogio.postDelayed(this, 30_000)
        }
    }

    // Depois do pedido de permissão, responde à página que pediu para ligar.
    private val pedirPermissao =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { concedida ->
            esperandoPermissao?.let { (proxy, id) ->
                responderLigar(proxy, id)
            }
            // Cleared after the reply so a later result cannot answer the same request twice.
            esperandoPermissao = null
        }

    private val escolherArquivo =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { resultado ->
            arquivoPedido?.onReceiveValue(
                WebChromeClient.FileChooserParams
                    .parseResult(resultado.resultCode, resultado.data)
            )
            // parseResult gives null on cancel, which still completes the callback; clearing the
            // slot lets the next chooser start fresh.
            arquivoPedido = null
        }

    // ----------------------------------------------------------------
    // Ciclo de vida
    // ----------------------------------------------------------------

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)

        // Black fills the area behind the system bars, because the window is drawn edge to edge on
        // the next line.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val raiz = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            web = WebView(this@MainActivity)
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        setContentView(raiz)

        // Afasta o conteúdo das barras do sistema e do teclado.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { view, insets ->
            val limites = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.ime()
            )
            // Padding on the root shrinks the WebView by the bar and keyboard sizes. With the
            // keyboard open, the bottom inset is the keyboard height, so form fields stay visible.
            view.setPadding(
                limites.left,
                limites.top,
                limites.right,
                limites.bottom
            )
            // Consuming the insets stops them reaching the WebView, so they are not applied twice.
            WindowInsetsCompat.CONSUMED
        }

        val barras = WindowInsetsControllerCompat(window, raiz)
        // False means light icons, which suit the black background.
        barras.isAppearanceLightStatusBars = false
        barras.isAppearanceLightNavigationBars = false

        configurar()
        Notificacoes.criarCanais(this)

        // A stored token means notifications were switched on, so the worker is scheduled and
        // enviarFcm runs again on every creation.
        if (Notificacoes.token(this) != null) {
            BuscaWorker.agendar(this)
            Notificacoes.enviarFcm(this)
        }

        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // History is only walked while a system page is shown. From the offline page,
                    // goBack would return into loadDataWithBaseURL history.
                    if (!semConexao && web.canGoBack()) {
                        web.goBack()
                    } else {
                        // Disabling this callback before re-dispatching lets the default handling
                        // run, which closes the activity, instead of looping back here.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            })

        val inicial = intent?.getStringExtra("url")?.takeIf { doSistema(it.toUri()) }
        // A "url" extra on the system host always wins; any other is ignored. Otherwise the saved
        // history is restored, and restoreState is only tried when a Bundle exists. A null return
        // means nothing was restored, so the base URL is loaded.
        if (inicial != null || estado == null ||
            web.restoreState(estado) == null) {
            web.loadUrl(inicial ?: URL_BASE)
        }
    }

    private fun configurar() {
        val ajustes = web.settings
        ajustes.javaScriptEnabled = true
        ajustes.domStorageEnabled = true
        // File and content URLs cannot be read by pages, and with multiple windows off, links that
        // ask for a new window load in this same WebView.
        ajustes.allowFileAccess = false
        ajustes.allowContentAccess = false
        ajustes.setSupportMultipleWindows(false)
        ajustes.userAgentString = "${ajustes.userAgentString} $SUFIXO_UA"

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Cookies de terceiros ficam recusados.
        cookies.setAcceptThirdPartyCookies(web, false)
        // Max-Age 31536000 seconds is 365 days; the cookie is only sent over HTTPS to the base
        // URL.
        cookies.setCookie(URL_BASE,
            "academia_app=7; Path=/; Max-Age=31536000; Secure; SameSite=Lax")

        web.webViewClient = Cliente()
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                web: WebView,
                pedido: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // An earlier chooser still pending is answered with null first, so its callback is
                // not left waiting forever.
                arquivoPedido?.onReceiveValue(null)
                arquivoPedido = pedido
                return try {
                    escolherArquivo.launch(params.createIntent())
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returning false with the slot cleared tells the WebView no chooser was
                    // shown.
                    arquivoPedido = null
                    false
                }
            }
        }

        // Downloads do sistema vão para o DownloadManager com os cookies da
        // sessão; os de fora abrem em outro app.
        web.setDownloadListener { url, agente, disposicao, mime, _ ->
            baixar(url, agente, disposicao, mime)
        }

        ponte()
    }

    // ----------------------------------------------------------------
    // Ponte com a página
    //
    // Só a origem do sistema recebe o objeto AppAndroid. Os pedidos chegam
    // em JSON com "acao" e "id"; a resposta volta com o mesmo id.
    // ----------------------------------------------------------------

    private fun ponte() {
        // Without this feature the page never gets the AppAndroid object, so the bridge and the
        // print override in onPageFinished stay off.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return

        // Origin rules take scheme and host only, so the trailing slash of URL_BASE is removed.
        val origem = URL_BASE.trimEnd('/')
        WebViewCompat.addWebMessageListener(web, "AppAndroid", setOf(origem)) {
                _, mensagem, _, _, proxy ->

            val bruto = mensagem.data ?: return@addWebMessageListener

            // Pedido enviado pelo window.print substituído em onPageFinished.
            if (bruto == "imprimir") {
                imprimir()
                return@addWebMessageListener
            }

            // Text that is not JSON is dropped with no reply, since there is no id to answer.
            val pedido = try {
                JSONObject(bruto)
            } catch (e: Exception) {
                return@addWebMessageListener
            }
            // A missing or non-numeric id becomes 0, so such replies all carry id 0.
            val id = pedido.optInt("id")

            // Qualquer falha vira resposta JSON com o erro.
            try {
                when (pedido.optString("acao")) {
                    "estado" -> responder(proxy, id, estadoNotificacoes())
                    "ligar" -> ligar(proxy, id)
                    "token" -> {
                        // A blank or missing token is passed as null. After the reply, a forced
                        // fetch runs so it is not held back by the 5 s limit.
                        Notificacoes.guardarToken(
                            this,
                            pedido.optString("token").takeIf { it.isNotBlank() }
                        )
                        BuscaWorker.agendar(this)
                        Notificacoes.enviarFcm(this)
                        responder(proxy, id, JSONObject().put("ok", true))
                        buscarNotificacoes(true)
                    }
                    "desligar" -> {
                        Notificacoes.guardarToken(this, null)
                        BuscaWorker.cancelar(this)
                        responder(proxy, id, JSONObject().put("ok", true))
                    }
                    "bateria" -> {
                        // "restrito" is true when the app is not exempt from battery optimization.
                        responder(proxy, id, JSONObject()
                            .put("restrito", !semRestricaoDeBateria())
                            .put("fabricante", Build.MANUFACTURER ?: ""))
                    }
                    "liberar_bateria" -> {
                        liberarBateria()
                        responder(proxy, id, JSONObject().put("ok", true))
                    }
                    else -> responder(proxy, id, JSONObject()
                        .put("erro", "Pedido desconhecido."))
                }
            } catch (erro: Throwable) {
                // The reply carries the exception class name plus its message, or an empty string
                // when there is no message.
                responder(proxy, id, JSONObject()
                    .put("erro", "Erro no app: ${erro.javaClass.simpleName} ${erro.message ?: ""}"))
            }
        }
    }

    private fun responder(
        proxy: JavaScriptReplyProxy,
        id: Int,
        dados: JSONObject
    ) {
        // put adds the id to the caller's object, and that object is serialized once for both
        // channels.
        val resposta = dados.put("id", id).toString()
        // Responde pelo proxy e também pela função global da página, se existir.
        try { proxy.postMessage(resposta) } catch (e: Throwable) {}
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // function gets a string. The guard skips the call when the function is not defined.
        web.evaluateJavascript(
            "window.__appAndroidResposta && window.__appAndroidResposta(${JSONObject.quote(resposta)});",
            null
        )
    }

    private fun semRestricaoDeBateria(): Boolean {
        val energia = getSystemService(Context.POWER_SERVICE) as PowerManager
        return energia.isIgnoringBatteryOptimizations(packageName)
    }

    // Pede a liberação da otimização de bateria; se não der, abre a lista
    // de apps ou orienta a pessoa.
    private fun liberarBateria() {
        // The first intent asks about this package directly. If it cannot start, the general
        // settings list is tried, and a toast is the last resort.
        try {
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            try {
                startActivity(Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                Toast.makeText(this,
                    "Abra Configurações > Bateria e libere este app.",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun estadoNotificacoes(): JSONObject {
        val preferencias = Notificacoes.preferencias(this)
        val perguntou = preferencias.getBoolean("pediu_permissao", false)
        // The cases are checked in order. Granted wins on any version; on 33 or newer, asked once
        // with no rationale to show gives "negada". Below 33, a missing permission is "negada",
        // because it cannot be requested at runtime. On 34, a first call with pediu_permissao
        // unset gives "perguntar".
        val permissao = when {
            Notificacoes.permitidas(this) -> "concedida"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    perguntou &&
                    !shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS) -> "negada"
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "negada"
            else -> "perguntar"
        }
        return JSONObject()
            .put("permissao", permissao)
            .put("ligado", Notificacoes.token(this) != null)
            .put("aparelho", Notificacoes.aparelho(this))
    }

    private fun ligar(proxy: JavaScriptReplyProxy, id: Int) {
        // Below 33 there is no runtime dialog, so the page gets the current state at once.
        if (Notificacoes.permitidas(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            responderLigar(proxy, id)
            return
        }
        // The flag is written before the dialog so estadoNotificacoes can tell "never asked" from
        // "denied".
        Notificacoes.preferencias(this).edit()
            .putBoolean("pediu_permissao", true)
            .apply()
        esperandoPermissao = proxy to id
        pedirPermissao.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun responderLigar(proxy: JavaScriptReplyProxy, id: Int) {
        // Permission is read again instead of trusting the dialog result, so the reply always
        // matches the system's current state.
        responder(proxy, id, JSONObject()
            .put("permitido", Notificacoes.permitidas(this))
            .put("aparelho", Notificacoes.aparelho(this)))
    }

    private fun buscarNotificacoes(forcar: Boolean = false) {
        // No fetch without a stored token.
        if (Notificacoes.token(this) == null) return
        val agora = System.currentTimeMillis()
        // No máximo uma busca a cada 5 s, a menos que seja forçada.
        if (!forcar && agora - ultimaBusca < 5_000) return
        // The time is recorded before the thread starts, so a failed fetch still counts. For
        // example, a fetch at 100000 ms blocks an unforced call at 103000 ms but not one at 105000
        // ms.
        ultimaBusca = agora

        // A busca roda fora da thread da interface.
        thread {
            Notificacoes.buscar(applicationContext)
        }
    }

    private fun imprimir() {
        // A null or blank page title falls back to the fixed name for the print job.
        val nome = web.title.orEmpty().ifBlank { "Studio Forma" }
        val servico = getSystemService(PRINT_SERVICE) as PrintManager
        servico.print(nome, web.createPrintDocumentAdapter(nome), null)
    }

    // ----------------------------------------------------------------
    // Links e arquivos
    // ----------------------------------------------------------------

    private fun doSistema(uri: Uri): Boolean {
        // Only http or https to the exact base host, ignoring case, counts; port and path are not
        // compared. A URI without a host never matches.
        val esquema = uri.scheme
        return (esquema == "https" || esquema == "http") &&
            uri.host.equals(
                URL_BASE.toUri().host,
                ignoreCase = true
            )
    }

    private fun abrirFora(uri: Uri) {
        try {
            // "intent:" links are parsed into the Intent they describe, without the component and
            // selector, so a page never names the activity; any other scheme becomes a plain VIEW
            // intent.
            val abertura = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }

            // Só apps que aceitam links vindos do navegador.
            abertura.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(abertura)
        } catch (e: Exception) {
            // Any failure, whether a parse error or no matching activity, ends in the same toast.
            Toast.makeText(this, "Nenhum app para abrir este link.",
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun baixar(
        url: String,
        agente: String,
        disposicao: String?,
        mime: String?
    ) {
        val uri = url.toUri()
        // Only downloads from the system host go to DownloadManager, so session cookies are never
        // sent elsewhere.
        if (!doSistema(uri)) {
            abrirFora(uri)
            return
        }

        // The file name comes from Content-Disposition, the MIME type or the URL, in the way
        // URLUtil guesses it.
        val nome = URLUtil.guessFileName(url, disposicao, mime)
        val pedido = DownloadManager.Request(uri)
        // DownloadManager does not share the WebView's cookies, so the session cookie and user
        // agent are copied onto the request.
        CookieManager.getInstance().getCookie(url)?.let {
            pedido.addRequestHeader("Cookie", it)
        }
        pedido.addRequestHeader("User-Agent", agente)
        pedido.setMimeType(mime)
        pedido.setTitle(nome)
        pedido.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // From API 29 the file goes to the public Downloads folder; on older versions it goes to
        // the app's own external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pedido.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
        } else {
            pedido.setDestinationInExternalFilesDir(
                this, Environment.DIRECTORY_DOWNLOADS, nome)
        }

        val gerenciador =
            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        gerenciador.enqueue(pedido)
        Toast.makeText(this, "Baixando $nome", Toast.LENGTH_SHORT).show()
    }

    // ----------------------------------------------------------------
    // Rede
    // ----------------------------------------------------------------

    private fun preferencias() =
        getSharedPreferences("app", MODE_PRIVATE)

    private fun mostrarSemConexao(url: String) {
        // Only a system URL replaces ultimaUrl. If an outside page fails, the retry still returns
        // to the last system page.
        if (doSistema(url.toUri())) ultimaUrl = url
        semConexao = true

        val ultimo = preferencias().getLong(ULTIMO_ACESSO, 0L)
        // Whole days since the last successful system page, rounded down. With no record the count
        // is 0, and 31 × 86,400,000 ms gives 31, which selects the "deactivated" wording.
        val dias = if (ultimo == 0L) 0L
            else (System.currentTimeMillis() - ultimo) / DateUtils.DAY_IN_MILLIS
        val desativado = dias >= 30

        val modelo = assets.open("sem_conexao.html").bufferedReader().use { it.readText() }

        // Preenche o modelo da página de aviso.
        val html = modelo
            .replace("{{cor}}", "#000000")
            .replace("{{texto}}", "#fff")
            .replace("{{endereco}}", ultimaUrl)
            .replace("{{titulo}}", if (desativado)
                "O app pode ter sido desativado"
                else "Indisponível no momento")
            .replace("{{texto_aviso}}", if (desativado)
                "Faz $dias dias que o app não consegue falar com o " +
                "sistema da Studio Forma. A academia pode ter " +
                "desativado o app: fale com a recepção."
                else "Sem conexão com o sistema da Studio Forma. Confira a " +
                "internet do celular.")

        // With the base URL, the offline page's links point at the system while nothing is fetched
        // to show it.
        web.loadDataWithBaseURL(URL_BASE, html, "text/html", "utf-8", null)
        tentarDeNovo()
    }

    private fun tentarDeNovo() {
        // Pending retries are dropped first, so repeated errors never stack more than one 20 s
        // timer.
        tentativas.removeCallbacksAndMessages(null)
        tentativas.postDelayed({
            thread {
                val alcancou = try {
                    // The network probe runs off the UI thread, and each timeout is 8 s.
                    val conexao = URL("${URL_BASE}manifest.webmanifest")
                        .openConnection() as HttpURLConnection
                    conexao.connectTimeout = 8000
                    conexao.readTimeout = 8000
                    val codigo = conexao.responseCode
                    conexao.disconnect()

                    // Qualquer resposta abaixo de 500 mostra que o sistema
                    // voltou a responder.
                    codigo in 200..499
                } catch (e: Exception) { false }

                runOnUiThread {
                    // If a system link was followed meanwhile, semConexao is already false, or if
                    // the screen was destroyed, the result is thrown away.
                    if (!semConexao || isDestroyed) return@runOnUiThread

                    if (alcancou) {
                        semConexao = false
                        web.loadUrl(ultimaUrl)
                    } else {
                        tentarDeNovo()
                    }
                }
            }
        }, 20_000)
    }

    // ----------------------------------------------------------------
    // Relação com o resto do Android
    // ----------------------------------------------------------------

    override fun onNewIntent(intencao: Intent) {
        super.onNewIntent(intencao)
        // Updates getIntent so later reads see this intent's extras, not the launch intent's.
        setIntent(intencao)
        // Like a system link, a system URL clears the offline flag.
        intencao.getStringExtra("url")?.takeIf { doSistema(it.toUri()) }?.let {
            semConexao = false
            web.loadUrl(it)
        }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Removing before posting keeps a single loop running. The first fetch runs right away,
        // then every 30 s, within the 5 s throttle.
        relogio.removeCallbacks(buscarDeTempos)
        relogio.post(buscarDeTempos)
    }

    override fun onPause() {
        relogio.removeCallbacks(buscarDeTempos)
        // Writes the in-memory cookies to storage so the session survives if the process is
        // killed.
        CookieManager.getInstance().flush()
        web.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(estado: Bundle) {
        super.onSaveInstanceState(estado)
        // Saves the WebView history that onCreate hands back to restoreState.
        web.saveState(estado)
    }

    override fun onDestroy() {
        // Both queues are emptied before destroy so no pending runnable touches a destroyed
        // WebView.
        relogio.removeCallbacksAndMessages(null)
        tentativas.removeCallbacksAndMessages(null)
        web.destroy()
        super.onDestroy()
    }

    // ----------------------------------------------------------------

    private inner class Cliente : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            pedido: WebResourceRequest
        ): Boolean {
            val uri = pedido.url
            // System links load in place and clear the offline flag, which also stops the retry
            // loop at its next check.
            if (doSistema(uri)) {
                semConexao = false
                return false
            }
            // Returning true cancels the load in the WebView after the link is handed to an
            // outside app.
            abrirFora(uri)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Só páginas do sistema contam como último acesso; a página de
            // aviso de falta de conexão fica de fora.
            if (!semConexao && doSistema(url.toUri())) {
                // The time saved here feeds the day count on the offline page.
                ultimaUrl = url
                preferencias().edit()
                    .putLong(ULTIMO_ACESSO, System.currentTimeMillis())
                    .apply()

                buscarNotificacoes()

                // window.print passa a pedir a impressão ao app pela ponte.
                view.evaluateJavascript(
                    "if (window.AppAndroid) { window.print = function () " +
                        "{ AppAndroid.postMessage('imprimir'); }; }",
                    null
                )
            }
        }

        override fun onReceivedError(
            view: WebView,
            pedido: WebResourceRequest,
            erro: WebResourceError
        ) {
            // Subresource failures are ignored; only the main document switches to the offline
            // page.
            if (pedido.isForMainFrame) mostrarSemConexao(pedido.url.toString())
        }

        override fun onReceivedHttpError(
            view: WebView,
            pedido: WebResourceRequest,
            resposta: WebResourceResponse
        ) {
            // Erros 502 a 504 na página principal mostram o aviso de falta
            // de conexão.
            if (pedido.isForMainFrame &&
                resposta.statusCode in 502..504) {
                mostrarSemConexao(pedido.url.toString())
            }
        }
    }

    companion object {
        /**
         * Key in the "app" preferences file that holds the time of the last successful system
         * page, in epoch milliseconds.
         */
        private const val ULTIMO_ACESSO = "ultimo_acesso"
        private const val URL_BASE = "https://treino.example/"
        /**
         * Appended to the WebView's default user agent in configurar, and also sent on downloads
         * through the agente argument.
         */
        private const val SUFIXO_UA = "AcademiaApp/7"
    }
}
