package it.seldeto.utils.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Configurazione della webapplication, caricata all'avvio.
 * 
 */
public class ConfigManager {

  /** Proprieta' caricate */
  private static final Properties proprieta = new Properties();

  /**
   * Carica le proprieta' dallo stream, che viene poi chiuso.
   * 
   * @param in stream del file di configurazione
   */
  public static void load(InputStream in) {
    // A null stream is not closed, but load then throws a NullPointerException.
    try (InputStream stream = in) {
      // Bytes are read as ISO-8859-1. Repeated loads add or overwrite keys and never clear old
      // ones.
      proprieta.load(stream);
    } catch (IOException e) {
      // The exception is rethrown unchecked, so callers need no throws clause and a read error
      // still aborts startup.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @param chiave nome della proprieta'
   * @return il valore della proprieta', null se assente
   */
  public static String getProperty(String chiave) {
    return proprieta.getProperty(chiave);
  }

}
