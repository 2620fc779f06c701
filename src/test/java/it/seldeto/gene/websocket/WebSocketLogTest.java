/*
 * Tests the WebSocket log endpoint with mocked sessions: once a client opens, log4j events should
 * reach its basic remote, with one added root appender shared by all clients. When the last client
 * closes, or its session reports closed, the async appender should go away, INFO levels should
 * come back and the dispatcher thread should end. Delivery and teardown are asynchronous, so
 * checks wait with Mockito timeouts or polling.
 */
package it.seldeto.gene.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Collections;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class WebSocketLogTest {

  /** Logger che WebSocketLog porta a DEBUG quando un client si collega */
  private static final Logger LOG = Logger.getLogger("it.seldeto.gene.db.dao.jdbc");

  private final Logger root = Logger.getRootLogger();

  private final WebSocketLog endpoint = new WebSocketLog();

  private static Session client() {
    Session s = mock(Session.class);
    when(s.isOpen()).thenReturn(true);
    when(s.getBasicRemote()).thenReturn(mock(RemoteEndpoint.Basic.class));
    return s;
  }

  private static void riceve(Session s, String testo) throws Exception {
    // Waits up to 5000 ms for a sendText call containing the text, since sending happens off the
    // logging thread.
    verify(s.getBasicRemote(), timeout(5000)).sendText(contains(testo));
  }

  /** Thread di invio degli AsyncAppender ancora vivi */
  private static long dispatcher() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.isAlive() && t.getName().startsWith("AsyncAppender-Dispatcher")).count();
  }

  /** Un client collegato riceve il log, anche al livello DEBUG. */
  @Test
  public void inviaIlLogAlClient() throws Exception {
    Session s = client();
    endpoint.onOpen(s);
    LOG.debug("query eseguita");
    riceve(s, "DEBUG it.seldeto.gene.db.dao.jdbc - query eseguita");
    endpoint.onClose(s);
  }

  /** Piu' client: un solo appender; il log si ferma, e l'appender si chiude, quando se ne va l'ultimo. */
  @Test
  public void piuClient() throws Exception {
    Session a = client();
    Session b = client();
    endpoint.onOpen(a);
    // Counted after the first client so the second open can be shown to add no appender.
    int appenders = Collections.list(root.getAllAppenders()).size();
    endpoint.onOpen(b);
    assertEquals(appenders, Collections.list(root.getAllAppenders()).size());
    LOG.info("primo");
    riceve(a, "primo");
    riceve(b, "primo");

    endpoint.onClose(a);
    LOG.info("secondo");
    riceve(b, "secondo");

    endpoint.onClose(b);
    // With no clients left, the test expects the async appender gone and both the applicationLog
    // threshold and the logger level back at INFO.
    assertNull(root.getAppender("asyncappender"));
    assertEquals(Level.INFO, ((AppenderSkeleton) root.getAppender("applicationLog")).getThreshold());
    assertEquals(Level.INFO, LOG.getLevel());

    Session c = client();
    endpoint.onOpen(c);
    assertNotNull(root.getAppender("asyncappender"));
    // From now on the session reports closed, so the next event is expected to drop this last
    // client and remove the appender without an onClose call.
    when(c.isOpen()).thenReturn(false);
    LOG.info("terzo");
    // Polls up to 100 times at 50 ms, about 5 seconds, because the removal may happen
    // asynchronously.
    for (int i = 0; i < 100 && root.getAppender("asyncappender") != null; i++) {
      Thread.sleep(50);
    }
    assertNull(root.getAppender("asyncappender"));
    // The dispatcher thread may outlive the removal briefly, so this waits until no thread with
    // that name is alive.
    for (int i = 0; i < 100 && dispatcher() > 0; i++) {
      Thread.sleep(50);
    }
    assertEquals(0, dispatcher());
  }

}
