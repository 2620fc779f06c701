package it.seldeto.gene.websocket;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender log4j che invia ogni evento di log, come messaggio di testo,
 * a tutti i client collegati a {@link WebSocketLog}.
 * 
 */
public class Log4jWebSocketAppender extends AppenderSkeleton {

  /** Formato del messaggio: data, livello, logger e messaggio */
  private final Layout formato = new PatternLayout("%d %-5p %c - %m");

  /** Endpoint che inoltra il messaggio ai client */
  private final WebSocketLog webSocketLog = new WebSocketLog();

  /**
   * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
   */
  protected void append(LoggingEvent event) {
    try {
      // The session map in WebSocketLog is static, so this one endpoint instance reaches every
      // connected client.
      webSocketLog.onMessageAll(formato.format(event));
    } catch (IOException e) {
      // A failed send goes to the error handler and does not propagate into the code that logged
      // the event.
      errorHandler.error("Invio del log ai client WebSocket fallito", e, ErrorCode.WRITE_FAILURE);
    }
  }

  /**
   * @see org.apache.log4j.Appender#close()
   */
  public void close() {
    // This only marks the appender closed; the sessions stay open and remain in WebSocketLog's
    // map.
    closed = true;
  }

  /**
   * @see org.apache.log4j.Appender#requiresLayout()
   */
  public boolean requiresLayout() {
    // The fixed layout above is always used, so any layout set from configuration is ignored.
    return false;
  }

}
