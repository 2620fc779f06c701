package it.seldeto.gene.web.struts;

import it.seldeto.utils.properties.ConfigManager;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * Plugin per l'inizializzazione della configurazione della webapplication.
 * 
 */
public class ServerCompositoreStartupPlugIn implements PlugIn {
  
  /** Nome del file di configurazione */
  private static final String NOME_FILE_PROPERTIES = "compositore.properties";
  
  /** Cartella nella quale deve essere posizionato il properties */
  private static final String CARTELLA_CONTENITORE_PROPERTIES = "/WEB-INF/classes/";
  
  /**
   * @see org.apache.struts.action.PlugIn#destroy()
   */
  public void destroy() {
  }

  /**
   * @see org.apache.struts.action.PlugIn#init(org.apache.struts.action.ActionServlet, org.apache.struts.config.ModuleConfig)
   */
  public void init(ActionServlet actionServlet, ModuleConfig moduleConfig)
      throws ServletException {
    
    // Only the servlet context is used; the module config is never read, so init does not depend
    // on it.
    ServletContext contesto = actionServlet.getServletContext();
    // The path resolves to "/WEB-INF/classes/compositore.properties". If the file is absent this
    // stream is null and the load below throws, so init fails.
    InputStream in = contesto.getResourceAsStream(CARTELLA_CONTENITORE_PROPERTIES + NOME_FILE_PROPERTIES);
    // ConfigManager closes the stream once it has been read.
    ConfigManager.load(in);
    
  }

}
