/*
 * Gives AsyncAppender a project-local subclass without changing its behaviour.
 */
package it.seldeto.gene.websocket;

import org.apache.log4j.AsyncAppender;

public class Log4jAsyncAppender extends AsyncAppender {

}
