/*
 * Runs as a thread that opens a non-blocking TCP channel in run(), then serves write, read and
 * close calls made from the caller's thread. Each operation sends exactly one reply frame through
 * the encoder. On success the reply is a copy of template or header with bytes 0 and 7 set to
 * zero. On failure the unchanged array is sent.
 */
package ru.pelveno.printer.session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codec.ByteUtils;

public class SocketConnection extends Thread {

  private final String host;
  private final int port;
  private final FrameEncoder listener;
  private SocketChannel channel;
  /**
   * This is the reply base for connect, close and empty writes.
   */
  private byte[] template;
  /**
   * This is the reply base for data writes and reads. It must be set before write() or read().
   */
  private byte[] header;

  public SocketConnection(String host, int port, FrameEncoder listener, byte[] template) {
    this.host = host;
    this.port = port;
    this.listener = listener;
    this.template = template;
  }

  public void setTemplate(byte[] template) {
    this.template = template;
  }

  public void setHeader(byte[] header) {
    this.header = header;
  }

  @Override
  public void run() {
    try {
      channel = SocketChannel.open();
      // In non-blocking mode connect may return before it finishes, so finishConnect is polled
      // until it succeeds or throws. A refused connection ends up in the catch below.
      channel.configureBlocking(false);
      channel.connect(new InetSocketAddress(host, port));
      while (!channel.finishConnect()) ;
      // The template is cloned so the original stays unchanged for later failure replies.
      byte[] response = template.clone();
      response[07] = 0x00;
      response[00] = 0x00;
      listener.send(response);
    } catch (Exception e) {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException ignored) {
        }
      }
      listener.send(template);
    }
  }

  public void write(byte[] bytes) {
    try {
      byte[] response;
      if (bytes.length > 0) {
        // The loop keeps writing because a non-blocking write may send only part of the buffer.
        ByteBuffer bbuf = ByteBuffer.allocate(bytes.length);
        ((Buffer) bbuf).clear();
        bbuf.put(bytes);
        ((Buffer) bbuf).flip();
        while (bbuf.hasRemaining()) channel.write(bbuf);
        // The reply is the header plus a 2-byte body. Bytes 10–11 hold 2, bytes 1–2 hold 14 − 7 =
        // 7, and bytes 12–13 hold the count written. For example, 300 bytes gives 0x2C 0x01.
        response = new byte[header.length + 2];
        System.arraycopy(header, 0, response, 0, header.length);
        response[00] = 0x00;
        response[07] = 0x00;
        System.arraycopy(ByteUtils.toLittleEndian(2), 0, response, 10, 2);
        System.arraycopy(ByteUtils.toLittleEndian(7), 0, response, 01, 2);
        System.arraycopy(ByteUtils.toLittleEndian(bytes.length), 0, response, 12, 2);
      } else {
        // An empty payload sends nothing and replies with a zeroed copy of template, not header.
        response = template.clone();
        response[00] = 0x00;
        response[07] = 0x00;
      }
      listener.send(response);
    } catch (IOException e) {
      listener.send(template);
    }
  }

  public void read(int size) {
    ByteBuffer rbuf = ByteBuffer.allocate(size);
    try {
      byte[] response;
      int readBytes;
      // A single non-blocking read may return fewer than size bytes, 0 when nothing is waiting, or
      // −1 at end of stream.
      if ((readBytes = channel.read(rbuf)) > 0) {
        byte[] buf = new byte[readBytes];
        System.arraycopy(rbuf.array(), 0, buf, 0, readBytes);
        // replace data in response and in body size and total size
        response = new byte[header.length + readBytes];
        System.arraycopy(header, 0, response, 0, header.length);
        response[00] = 0x00;
        response[07] = 0x00;
        System.arraycopy(ByteUtils.toLittleEndian(readBytes), 0, response, 10, 2);
        System.arraycopy(ByteUtils.toLittleEndian(readBytes + 5), 0, response, 1, 2);
        System.arraycopy(buf, 0, response, 12, readBytes);
      } else {
        // When no data was read, the reply is the header alone with bytes 0 and 7 set to zero.
        response = header.clone();
        response[00] = 0x00;
        response[07] = 0x00;
      }
      listener.send(response);
    } catch (IOException e) {
      listener.send(header);
    }
  }

  // Closes the socket without a reply, for a connection that a new open replaces.
  void release() {
    try {
      if (channel != null) channel.close();
    } catch (IOException ignored) {
    }
  }

  public void close() {
    try {
      channel.close();
      // After the channel closes, the reply is a zeroed copy of the template set by handleClose.
      byte[] response = template.clone();
      response[00] = 0x00;
      response[07] = 0x00;
      listener.send(response);
    } catch (IOException e) {
      listener.send(template);
    }
  }
}
