/*
 * Checks that starting the Struts plug-in with a mocked servlet loads compositore.properties, read
 * through the servlet context, into the static ConfigManager.
 */
package it.seldeto.gene.web.struts;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import it.seldeto.utils.properties.ConfigManager;

import java.io.ByteArrayInputStream;

import javax.servlet.ServletContext;

import org.apache.struts.action.ActionServlet;
import org.junit.Test;

public class ServerCompositoreStartupPlugInTest {

  /** All'avvio il plugin carica compositore.properties in ConfigManager. */
  @Test
  public void caricaLaConfigurazioneAllAvvio() throws Exception {
    ServletContext contesto = mock(ServletContext.class);
    // Only this exact path is stubbed, so reading any other resource gets Mockito's default null;
    // ISO-8859-1 matches the encoding Properties.load uses for byte streams.
    when(contesto.getResourceAsStream("/WEB-INF/classes/compositore.properties"))
        .thenReturn(new ByteArrayInputStream("server.nome=compositore".getBytes("ISO-8859-1")));
    ActionServlet servlet = mock(ActionServlet.class);
    when(servlet.getServletContext()).thenReturn(contesto);

    new ServerCompositoreStartupPlugIn().init(servlet, null);

    // ConfigManager is static, so this value stays loaded for later tests in the same JVM.
    assertEquals("compositore", ConfigManager.getProperty("server.nome"));
  }

}
