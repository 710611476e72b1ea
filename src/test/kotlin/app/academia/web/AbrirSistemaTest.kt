package app.academia.web

import android.view.ViewGroup
import android.webkit.WebView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import stubs.Navegador
import stubs.ServidorAcademia

@RunWith(RobolectricTestRunner::class)
class AbrirSistemaTest {

    @Before fun ligarServidor() { ServidorAcademia.limpar(); ServidorAcademia.iniciar() }
    @After fun desligarServidor() = ServidorAcademia.parar()

    @Test fun abreOSistemaComAgenteECookie() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = ((tela.findViewById<ViewGroup>(android.R.id.content)!!).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        assertEquals(200, Navegador.carregar(web))
        val visita = ServidorAcademia.visitas.single()
        println(visita)
        assertEquals("/", visita.caminho)
        assertTrue(visita.agente!!.endsWith(" AcademiaApp/7"))
        assertEquals("academia_app=7", visita.cookie)
    }
}
