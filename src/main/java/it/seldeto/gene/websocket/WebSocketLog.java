/*
 * Keeps a static registry of WebSocket sessions on /websocketlogging and switches log4j verbosity
 * with it. onOpen prunes closed sessions, registers the new one and calls setLogMassimo, which
 * raises levels and attaches an asynchronous appender chain ending in a websocket appender.
 * onMessageAll writes a text to each open session and drops closed ones. When the registry
 * empties, in onMessageAll or in onClose, setLogMinimo restores INFO levels and detaches the
 * chain.
 */
package it.seldeto.gene.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@ServerEndpoint(value = "/websocketlogging")
public class WebSocketLog {
  
  /**
   * Static so every endpoint instance sees one registry; the values are unused placeholders, and
   * ConcurrentHashMap allows removal while iterating.
   */
  private static Map<Session, String> sessioniUtente = new ConcurrentHashMap<Session, String>();

  public WebSocketLog() {
    
  }

  @OnMessage
  public void onMessage(String message, Session session) throws IOException,
      InterruptedException {
  }

  @OnOpen
  public void onOpen(Session sessionMia) throws IOException {
    Set<Map.Entry<Session, String>> sessioni = sessioniUtente.entrySet();

    sessionMia.setMaxTextMessageBufferSize(2000);

    // Prunes sessions that closed without onClose removing them; removing through the live entry
    // set also removes the map entry.
    for (Map.Entry<Session, String> voce : sessioni) {
      if (!voce.getKey().isOpen()) {
        sessioni.remove(voce);
      }
    }
    
    sessioniUtente.put(sessionMia, "");
    
    // The entry set is a live view, so this count already includes the session just put.
    if (sessioni.size() > 0){
      setLogMassimo();
    } 
  }

  @OnClose
  public void onClose(Session sessionMia) {
    Set<Map.Entry<Session, String>> sessioni = sessioniUtente.entrySet();

    // Removing from the map shrinks the entry set fetched above, so the last session to leave
    // drops logging back to the minimal setup.
    sessioniUtente.remove(sessionMia);

    if (sessioni.size() == 0) {
      setLogMinimo();
    }
  }

  @OnError
  public void onError(Session session, Throwable error) throws IOException {

  }

  public void onMessageAll(String message) throws IOException {

    Set<Map.Entry<Session, String>> sessioni = sessioniUtente.entrySet();

    for (Map.Entry<Session, String> voce : sessioni) {

      Session s = voce.getKey();

      // Locking on the session keeps concurrent callers from interleaving sends on its basic
      // remote endpoint.
      synchronized (s) {
        if (s.isOpen()) {
          s.getBasicRemote().sendText(message);
        } else {
          // A closed session is dropped here; if it was the last one, verbose logging is turned
          // off.
          sessioni.remove(voce);
          if (sessioni.size() == 0) {
            setLogMinimo();  
          }
        }
      }
    }
  }

  
  /**
   * Restores INFO on each listed category, lowers the file appender to INFO and detaches the
   * websocket output. The root logger must already hold an appender named applicationLog extending
   * AppenderSkeleton, or the cast or setThreshold throws.
   */
  private void setLogMinimo() {
    org.apache.log4j.Logger logger;
    Appender appenderFile;
    Appender w;
    Appender a;
    
    AppenderSkeleton as;
    
    Properties props = new Properties();
    
    props.put("log4j.logger.org.apache.axis", "INFO");
    props.put("log4j.logger.org.apache.axis.encoding", "INFO");
    props.put("log4j.logger.org.apache.axis.utils", "INFO");
    props.put("log4j.logger.org.apache.axis.message", "INFO");
    props.put("log4j.logger.org.apache.axis.ConfigurationException", "INFO");
    props.put("log4j.logger.it.seldeto.gene.db.dao.jdbc", "INFO");
    props.put("log4j.logger.com.ibatis", "INFO");
    props.put("log4j.logger.com.ibatis.common.jdbc.SimpleDataSource", "INFO");
    props.put("log4j.logger.com.ibatis.common.jdbc.ScriptRunner", "INFO");
    props.put("log4j.logger.com.ibatis.sqlmap.engine.impl.SqlMapClientDelegate", "INFO");
    props.put("log4j.logger.java.sql", "INFO");
    props.put("log4j.logger.java.sql.Connection", "INFO");
    props.put("log4j.logger.java.sql.Statement", "INFO");
    props.put("log4j.logger.java.sql.PreparedStatement", "INFO");
    props.put("log4j.logger.java.sql.ResultSet", "INFO");
    PropertyConfigurator.configure(props);
    
    logger = Logger.getRootLogger();
    appenderFile = logger.getAppender("applicationLog");
    as = ((AppenderSkeleton)appenderFile);
    as.setThreshold(Level.INFO);
    
    w = logger.getAppender("websocketout");
    if (w != null){
      logger.removeAppender("websocketout");
    }

    // Detaching the async appender also cuts off the websocket appender nested inside it.
    a = logger.getAppender("asyncappender");
    if (a != null){
      logger.removeAppender("asyncappender");  
      // close() attende il thread dell'AsyncAppender, che qui puo' essere
      // il chiamante (da onMessageAll): si chiude da un altro thread
      new Thread(a::close).start();
    } 
    
  }

  /**
   * Raises the axis and DAO jdbc categories and the file appender to DEBUG, then attaches the
   * websocket chain once.
   */
  private void setLogMassimo() {
    org.apache.log4j.Logger logger;
    Appender appenderFile;
    Appender a;

    AppenderSkeleton as;

    Properties props = new Properties();

    props.put("log4j.logger.org.apache.axis", "DEBUG");
    props.put("log4j.logger.org.apache.axis.encoding", "INFO");
    props.put("log4j.logger.org.apache.axis.utils", "INFO");
    props.put("log4j.logger.org.apache.axis.message", "INFO");
    props.put("log4j.logger.org.apache.axis.ConfigurationException", "INFO");
    props.put("log4j.logger.it.seldeto.gene.db.dao.jdbc", "DEBUG");
    props.put("log4j.logger.com.ibatis", "INFO");
    props.put("log4j.logger.com.ibatis.common.jdbc.SimpleDataSource", "INFO");
    props.put("log4j.logger.com.ibatis.common.jdbc.ScriptRunner", "INFO");
    props.put("log4j.logger.com.ibatis.sqlmap.engine.impl.SqlMapClientDelegate", "INFO");
    props.put("log4j.logger.java.sql", "INFO");
    props.put("log4j.logger.java.sql.Connection", "INFO");
    props.put("log4j.logger.java.sql.Statement", "INFO");
    props.put("log4j.logger.java.sql.PreparedStatement", "INFO");
    props.put("log4j.logger.java.sql.ResultSet", "INFO");

    PropertyConfigurator.configure(props);

    logger = Logger.getRootLogger();
    appenderFile = logger.getAppender("applicationLog");
    as = ((AppenderSkeleton)appenderFile);
    as.setThreshold(Level.DEBUG);

    // Checking by name keeps repeated calls, one per opened session, from stacking duplicate
    // chains.
    a = logger.getAppender("asyncappender");
    if (a == null){  
      Log4jWebSocketAppender w = new Log4jWebSocketAppender();
      w.setThreshold(Level.DEBUG);
      w.setName("websocketout");
      // Wrapping the websocket appender in an AsyncAppender with a 500-event buffer moves sending
      // onto the async dispatcher thread.
      Log4jAsyncAppender a2 = new Log4jAsyncAppender();
      a2.setName("asyncappender");
      a2.setBufferSize(500);
      a2.setThreshold(Level.DEBUG);
      a2.addAppender(w);
      logger.addAppender(a2);
    } 
  }

}
