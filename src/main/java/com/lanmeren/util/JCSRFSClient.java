/*
 * Client for a remote file service that connects over a plain or TLS socket, deflate-compresses
 * both directions, and runs a fixed four-stage JSON exchange. execute sends hello, checks the
 * version, sends metadata and signals ready. processTransferFiles then decodes length-prefixed
 * column values into records in a concurrent queue, which hasRecord and poll drain, possibly from
 * another thread while execute runs. A client is single-use: execute marks it terminated on exit
 * whether or not it succeeded, and close releases the socket.
 */
package com.lanmeren.util;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMByteLenConverter;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JCSRFSClient implements AutoCloseable {
  
  private Log log = Log.logFor(JCSRFSClient.class);
  
  private static final byte END_OF_TRANSFER = -1;
  
  public static final String FORMAT_CSV = "csv";
  
  public static final String FORMAT_FIXED_CHAR = "fixed_char";
  
  public static final Set<String> JCSRFS_SUPPORT_VERSIONS = new HashSet<String>(Arrays.asList("1.0"));
  
  public static final Set<String> JCSRFS_SUPPORT_FORMATS = new HashSet<String>(Arrays.asList(FORMAT_CSV,
                                                                                             FORMAT_FIXED_CHAR));
  
  /**
   * Volatile so that isAlive and isTerminated, called from other threads, see the flag set in
   * execute's finally block.
   */
  private volatile boolean terminated = false;
  
  private final Socket socket;
  
  private final List<DMMetaColumn> metaColumns;
  
  private final List<String> fileTargets;
  
  private final Properties properties;
  
  private final String fileFormat;
  
  /**
   * Decoded records wait here until poll removes them, and the queue grows for as long as the
   * consumer lags behind the transfer.
   */
  private final Queue<IDMRecord> records = new ConcurrentLinkedQueue<IDMRecord>();
  
  private final DMByteLenConverter converter = new DMByteLenConverter();
  
  public JCSRFSClient(String fileFormat, List<DMMetaColumn> metaColumns,
                      List<String> fileTargets, Properties properties,
                      boolean useSSL) throws Exception {
    // The format is checked before any socket is created.
    if (!JCSRFS_SUPPORT_FORMATS.contains(fileFormat))
      throw new RuntimeException("Unsupported file format : " + fileFormat);
    this.fileFormat = fileFormat;
    this.metaColumns = metaColumns;
    this.fileTargets = fileTargets;
    this.properties = properties;
    
    if (useSSL) {
      SSLContext sslContext = SSLContext.getInstance("SSL");
      // default trust store of the JVM
      sslContext.init(null, getTrustManager(null), new SecureRandom());
      // The socket stays unconnected until execute. The HTTPS identification algorithm makes the
      // TLS handshake check that the server certificate matches the host name passed to execute.
      SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
      SSLParameters sslParameters = sslSocket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      sslSocket.setSSLParameters(sslParameters);
      socket = sslSocket;
    } else {
      socket = new Socket();
    }
  }
  
  public boolean hasRecord() {
    return !records.isEmpty();
  }
  
  public IDMRecord poll() {
    return records.poll();
  }
  
  public boolean isClosed() {
    return socket.isClosed();
  }
  
  public boolean isTerminated() {
    return terminated;
  }
  
  public boolean isAlive() {
    if (isClosed() || isTerminated()) return false;
    return true;
  }
  
  public synchronized void execute(String host, int port)
                                                         throws IOException {
    // A client cannot run twice, because closing the streams at the end of the try block also
    // closes the socket.
    if (terminated) throw new RuntimeException("Already terminated.");
    socket.connect(new InetSocketAddress(host, port));
    
    // The deflater is built with syncFlush true, so each flush pushes a complete message to the
    // server instead of holding it in the compressor. Without this, each request/response turn
    // would wait on data that never leaves.
    try (
        BufferedInputStream bis = new BufferedInputStream(new InflaterInputStream(socket.getInputStream()));
        BufferedOutputStream bos = new BufferedOutputStream(new DeflaterOutputStream(socket.getOutputStream(),
                                                                                     true))) {
      // The client speaks first. Every later stage reads the server's reply to the previous
      // request before it writes the next one.
      Stage stage = Stage.init();
      Map<String, Object> helloMsg = new LinkedHashMap<String, Object>();
      helloMsg.put("status", "open");
      writeSimpleJSONRequest(helloMsg, bos);
      
      LOOP: while (true) {
        switch (stage) {
        case VERSION: {
          Map<String, Object> response = readSimpleJSONResponse(bis);
          // A reply without a version fails here too, since the set never contains null.
          String version = (String) response.get("version");
          if (!JCSRFS_SUPPORT_VERSIONS.contains(version))
            throw new RuntimeException("Not supported JCS Remote File Service version : " + version);
            
          // Sends format, targets, column definitions and properties, serialized by JsonBuilder.
          Map<String, Object> metaInfo = getMetaInfo();
          writeSimpleJSONRequest(metaInfo, bos);
          stage = stage.nextStage();
          continue;
        }
        case META_INFO: {
          Map<String, Object> response = readSimpleJSONResponse(bis);
          checkResponse(response);
          
          Map<String, Object> request = new HashMap<String, Object>();
          request.put("status", "ready");
          writeSimpleJSONRequest(request, bos);
          stage = stage.nextStage();
          continue;
        }
        case TRANSFER_FILES: {
          // Reads column data until a JSON status message or the end marker arrives, then
          // acknowledges with another ready.
          processTransferFiles(bis);
          
          Map<String, Object> request = new HashMap<String, Object>();
          request.put("status", "ready");
          writeSimpleJSONRequest(request, bos);
          stage = stage.nextStage();
          continue;
        }
        case END: {
          Map<String, Object> response = readSimpleJSONResponse(bis);
          checkResponse(response);
          try {
            // Used only for the log line; a missing field prints as null.
            Number receiveBytes = (Number) response.get("serverWrittenBytes");
            Number sendBytes = (Number) response.get("serverReadBytes");
            log.message("Received Bytes : " + receiveBytes + ", Send Bytes : "
                        + sendBytes + ".");
          } catch (NumberFormatException e) {
            log.error(e.getMessage());
          }
          break LOOP;
        }
        default:
          throw new RuntimeException("Abnormally reach the end of jcs rfs protocol comunication.");
        }
      }
    } finally {
      // Set even when the exchange throws, so isAlive reports false after any outcome.
      terminated = true;
    }
  }
  
  private Map<String, Object> getMetaInfo() {
    Map<String, Object> metaInfo = new HashMap<String, Object>();
    metaInfo.put("fileFormat", fileFormat);
    metaInfo.put("returnFormat", "dm");
    metaInfo.put("fileTargets", fileTargets);
    metaInfo.put("metaColumns", metaColumns);
    metaInfo.put("prop", properties);
    return metaInfo;
  }
  
  /**
   * Drains the rest of the stream so that the server's raw text appears in the exception message,
   * which blocks until the server closes the connection. More input than the buffer's remaining
   * space makes put throw BufferOverflowException.
   */
  private RuntimeException readUnexpectedMessage(BufferedInputStream bis,
                                                 ByteBuffer buffer)
      throws IOException {
    byte b;
    while ((b = (byte) bis.read()) != -1) {
      buffer.put(b);
    }
    return new RuntimeException("Unexpected jcs rfs server response : "
                                + new String(buffer.array(),
                                             0,
                                             buffer.position(),
                                             StandardCharsets.UTF_8));
  }
  
  /**
   * Reads exactly one JSON object from an unframed stream. It peeks the first byte, then counts
   * braces until they balance, so later bytes stay unread for the next reader. Example: for
   * {"a":{"b":1}} the count goes 1, 2, 1, 0 and stops at the last brace. Braces inside string
   * values are counted as well. Anything not starting with '{' is drained and thrown, and the
   * object must fit in 8 KiB.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> readSimpleJSONResponse(BufferedInputStream bis)
      throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(8 * 1024);
    // mark/reset lets the first byte be inspected without consuming it.
    bis.mark(1);
    byte leftBrace = (byte) bis.read();
    bis.reset();
    
    if (leftBrace == '{') {
      byte rightBrace = '}';
      // The opening brace is stored here and already counted as 1, because the loop starts at the
      // byte after it.
      buffer.put((byte) bis.read());
      int braceCount = 1;
      byte b;
      while ((b = (byte) bis.read()) != END_OF_TRANSFER) {
        buffer.put(b);
        if (b == leftBrace)
          braceCount++;
        else if (b == rightBrace) braceCount--;
        if (braceCount == 0) break;
      }
      Map<String, Object> response = (Map<String, Object>) new JsonSlurper().parseText(new String(buffer.array(),
                                                                                                  0,
                                                                                                  buffer.position(),
                                                                                                  StandardCharsets.UTF_8));
      return response;
    } else if (leftBrace == '[') {
      byte rightBrace = ']';
      throw readUnexpectedMessage(bis, buffer);
    } else {
      throw readUnexpectedMessage(bis, buffer);
    }
  }
  
  /**
   * The JSON text is written with no delimiter or length prefix, and flush sends it out of the
   * compressor at once.
   */
  private void writeSimpleJSONRequest(Object request, OutputStream os)
      throws IOException {
    String s = new JsonBuilder(request).toString();
    os.write(s.getBytes(StandardCharsets.UTF_8));
    os.flush();
  }
  
  /**
   * Only a status of "error", in any letter case, fails; a missing status passes.
   */
  private void checkResponse(Map<String, Object> response) {
    if ("error".equalsIgnoreCase((String) response.get("status")))
      throw new RuntimeException("JCSRFS server response status : error, message : "
                                 + response.get("message"));
  }
  
  /**
   * Column values arrive back to back with no record boundary. Value i belongs to column i mod the
   * column count, and a record is queued once every column has a value. With 3 columns, values 1-3
   * form the first record and value 4 starts the second. A partly filled record at the end of data
   * is not queued.
   */
  private void processTransferFiles(BufferedInputStream bis)
      throws IOException {
    int columnSize = metaColumns.size();
    int currentColumnIndex = 0;
    IDMRecord currentRecord = new DMRecord(columnSize);
    while (true) {
      bis.mark(1);
      byte peek = (byte) bis.read();
      bis.reset();
      
      // '{' means a final status message, and '[' leads to readUnexpectedMessage and an exception.
      // A byte of -1 is the end marker and is consumed before returning.
      if (peek == '{' || peek == '[') {
        Map<String, Object> m = readSimpleJSONResponse(bis);
        checkResponse(m);
        return;
      } else if (peek == END_OF_TRANSFER) {
        bis.skip(1);
        return;
      }
      
      byte[] columnBytes = readDMColumnBytes(bis);
      DMMetaColumn metaColumn = metaColumns.get(currentColumnIndex);
      // type 8 columns are kept as raw bytes
      if (metaColumn.getType() == 8)
        currentRecord.addData(columnBytes);
      else
        currentRecord.addData(new String(columnBytes, StandardCharsets.UTF_8));
      
      currentColumnIndex++;
      if (currentColumnIndex == columnSize) {
        currentColumnIndex = 0;
        records.offer(currentRecord);
        currentRecord = new DMRecord(columnSize);
      }
    }
  }
  
  /**
   * A value is a variable-length size header followed by that many bytes. The first byte is only
   * peeked because getByteCount derives the header size from it, and byteToInt still needs it.
   * Reading in 8 KiB chunks makes short stream reads simply loop. The initial buffer is capped at
   * 8 KiB, so a large declared length does not preallocate memory.
   */
  private byte[] readDMColumnBytes(BufferedInputStream bis)
      throws IOException {
    bis.mark(1);
    byte b = (byte) bis.read();
    bis.reset();
    
    int sizeBytesCount = converter.getByteCount(b);
    byte[] sizeBytes = new byte[sizeBytesCount];
    bis.read(sizeBytes, 0, sizeBytesCount);
    int columnBytesCount = converter.byteToInt(sizeBytes);
    if (columnBytesCount < 0)
      throw new IOException("Invalid column length : " + columnBytesCount);
    
    ByteArrayOutputStream columnBytes = new ByteArrayOutputStream(Math.min(columnBytesCount, 8 * 1024));
    byte[] chunk = new byte[8 * 1024];
    int remaining = columnBytesCount;
    while (remaining > 0) {
      int n = bis.read(chunk, 0, Math.min(chunk.length, remaining));
      // A stream that ends mid-value raises EOFException instead of returning a truncated column.
      if (n == -1)
        throw new EOFException("Unexpected end of column data, expected "
                               + columnBytesCount + " bytes.");
      columnBytes.write(chunk, 0, n);
      remaining -= n;
    }
    
    return columnBytes.toByteArray();
  }
  
  /**
   * execute advances with nextStage, so the declaration order is the protocol order.
   */
  private enum Stage {
    VERSION, META_INFO, TRANSFER_FILES, END;
    
    public static Stage init() {
      return VERSION;
    }
    
    public Stage nextStage() {
      try {
        // Calling nextStage on END indexes past the array, and this is reported as a protocol
        // error.
        return values()[ordinal() + 1];
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new RuntimeException("Reach the end of jcs rfs protocol.");
      }
    }
  }
  
  /**
   * Builds trust managers for the given key store with the platform's default algorithm. The
   * checked NoSuchAlgorithmException is rethrown unchecked.
   */
  protected static TrustManager[] getTrustManager(KeyStore keyStore)
      throws KeyStoreException {
    TrustManagerFactory factory;
    try {
      factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    factory.init(keyStore);
    TrustManager[] trustManager = factory.getTrustManagers();
    return trustManager;
  }
  
  protected static TrustManager[] getTrustAllManager() {
    TrustManager tm = new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
      
      public void checkServerTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        return;
      }
      
      public void checkClientTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        return;
      }
    };
    
    return new TrustManager[] { tm };
  }
  
  @Override
  public void close() throws IOException {
    // Skips a socket that is already closed, such as one closed by execute's streams, so close can
    // be called repeatedly.
    if (socket != null && !socket.isClosed()) {
      socket.close();
    }
  }
}
