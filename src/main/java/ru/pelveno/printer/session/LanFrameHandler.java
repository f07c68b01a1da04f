/*
 * Carries out LAN commands from the device over a real TCP socket and answers each one with a
 * 12-byte reply frame. The command code at byte 7 picks open, write, read or close. OPEN creates a
 * SocketConnection thread that holds the socket. Later commands reuse that connection, so an OPEN
 * must come before them. Each handler builds a reply template from the command and hands it to the
 * connection. The connection replies on success or failure.
 */
package ru.pelveno.printer.session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codes.CommandCode;

public class LanFrameHandler implements FrameListener {

  private final FrameEncoder listener;
  private SocketConnection connection;

  public LanFrameHandler(FrameEncoder listener) {
    this.listener = listener;
  }

  @Override
  public void onFrame(byte[] command) {
    // Codes other than the four listed fall through the switch with no reply.
    CommandCode code = CommandCode.fromCode(command[7]);
    switch (code) {
      case OPEN:
        handleOpen(command);
        break;
      case WRITE:
        handleWrite(command);
        break;
      case READ:
        handleRead(command);
        break;
      case CLOSE:
        handleClose(command);
        break;
    }
  }

  // Получаем хост, к которому хотим подключиться
  private void handleOpen(byte[] command) {
    StringBuilder host = new StringBuilder();
    for (int i = 14; i < 18; i++) {
      host.append(command[i] & 0xFF);
      if (i != 17) host.append(".");
    }
    // The port is little-endian in bytes 18–19. For example, 0x90 0x1F gives 144 + 31*256 = 8080.
    int port = (command[18] & 0xFF) + (command[19] & 0xFF) * 256;

    // Создать шаблон ответа
    byte[] responseTemplate = new byte[12];
    // Byte 0 is copied from the command. Success replies in SocketConnection set it to zero, so an
    // unchanged template is what goes back on failure.
    responseTemplate[00] = command[0];
    // Bytes 1–2 equal the frame length minus 7 in every reply built here, which is 5 for a bare
    // 12-byte frame.
    responseTemplate[01] = 0x05;
    responseTemplate[02] = 0x00;
    System.arraycopy(command, 3, responseTemplate, 3, 3);
    responseTemplate[06] = (byte) 0b10000000;
    // copy device type
    responseTemplate[8] = command[8];

    // The old socket is closed quietly with no reply, so only the new open answers.
    if (connection != null) connection.release();
    connection = new SocketConnection(host.toString(), port, listener, responseTemplate);
    // The connect runs on the new thread, so the reply to OPEN is sent later from run().
    connection.start();
  }

  // Получаем данные для операции записи
  private void handleWrite(byte[] command) {
    // Создать шаблон ответа
    byte[] responseTemplate = new byte[12];
    responseTemplate[00] = command[0];
    responseTemplate[01] = 0x05;
    responseTemplate[02] = 0x00;
    System.arraycopy(command, 3, responseTemplate, 3, 3);
    responseTemplate[06] = (byte) 0b10000000;
    // copy device type
    responseTemplate[8] = command[8];

    // Получаем размер записываемых данных
    short datasize = ByteBuffer.wrap(command, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    // The size comes from bytes 10–11, and the data starts at byte 12. A size that would read past
    // the frame gets the template back unchanged.
    if (datasize < 0 || datasize > command.length - 12) {
      listener.send(responseTemplate);
      return;
    }

    // Получаем записываемые данные
    byte[] bytes = new byte[datasize];
    System.arraycopy(command, 12, bytes, 0, datasize);

    // The header is set before the write so that the reply carries this command's bytes 3–5 and
    // device type.
    connection.setHeader(responseTemplate);
    connection.write(bytes);
  }

  // Получаем зачитываемые данные
  private void handleRead(byte[] command) {
    // Создать шаблон ответа
    byte[] responseTemplate = new byte[12];
    responseTemplate[00] = command[0];
    responseTemplate[01] = 0x05;
    responseTemplate[02] = 0x00;
    System.arraycopy(command, 3, responseTemplate, 3, 3);
    responseTemplate[06] = (byte) 0b10000000;
    // copy device type
    responseTemplate[8] = command[8];

    // Получаем размер зачитываемых данных
    short size = ByteBuffer.wrap(command, 12, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    if (size < 0) {
      listener.send(responseTemplate);
      return;
    }

    connection.setHeader(responseTemplate);
    connection.read(size);
  }

  // Закрываем соединение
  private void handleClose(byte[] command) {
    // Создать шаблон ответа
    byte[] responseTemplate = new byte[12];
    responseTemplate[00] = command[0];
    responseTemplate[01] = 0x05;
    responseTemplate[02] = 0x00;
    System.arraycopy(command, 3, responseTemplate, 3, 3);
    responseTemplate[06] = (byte) 0b10000000;
    // copy device type
    responseTemplate[8] = command[8];

    // The template is replaced instead of the header because close() builds its reply from the
    // template.
    connection.setTemplate(responseTemplate);
    connection.close();
  }
}
