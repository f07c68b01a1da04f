package ru.pelveno.printer.reply;

import android.annotation.TargetApi;
import android.util.Log;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelveno.reader.codec.ByteArrays;
import ru.pelveno.reader.codec.ByteUtils;
import ru.pelveno.reader.codec.HexUtils;
import ru.pelveno.terminal.model.TransactionReceipt;
import ru.pelveno.terminal.protocol.EntryMode;
import ru.pelveno.terminal.transport.SharedString;
import ru.pelveno.terminal.transport.TransactionCallback;

public class ReceiptParser implements ReplyListener {

  private final TransactionCallback callback;
  private final SharedString sharedString;

  public ReceiptParser(TransactionCallback callback, SharedString sharedString) {
    this.callback = callback;
    this.sharedString = sharedString;
  }

  @Override
  @TargetApi(9)
  public void onReply(byte[] reply) {
    Log.i("D200", "Hex command execution result: " + HexUtils.toHex(reply));

    int sequenceNumber = ByteUtils.fromLittleEndian(ByteArrays.copyRange(reply, 7, 9));
    String authCode = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 9, 16)), Charset.forName("windows-1251")).trim();

    String merchantId = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 16, 29)), Charset.forName("windows-1251")).trim();
    String terminalId = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 29, 34)), Charset.forName("windows-1251")).trim();
    String cardNumber = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 34, 54)), Charset.forName("windows-1251")).trim();
    String cardholderName = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 54, 60)), Charset.forName("windows-1251")).trim();
    String currencyCode = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 60, 92)), Charset.forName("windows-1251")).trim();

    int dateInt = ByteUtils.fromLittleEndian(ByteArrays.copyRange(reply, 92, 96));
    int timeInt = ByteUtils.fromLittleEndian(ByteArrays.copyRange(reply, 96, 100));
    String receiptText = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 101, 110)), Charset.forName("windows-1251")).trim();

    String retrievalReference = new String(ByteArrays.unmaskBytes(ByteArrays.copyRange(reply, 110, 142)), Charset.forName("windows-1251")).trim();
    int pos = retrievalReference.indexOf("\u0000");
    if (pos != -1) retrievalReference = retrievalReference.substring(0, pos);

    String responseMessage = HexUtils.toHex(ByteArrays.copyRange(reply, 142, 162));

    int resultCode = ByteUtils.fromLittleEndian(ByteArrays.copyRange(reply, 195, 199));

    Date date = null;
    try {
      // the time is padded to six digits so that HHmmss lines up
      date = new SimpleDateFormat("yyyyMMddHHmmss").parse(dateInt + String.format(Locale.US, "%06d", timeInt));
    } catch (ParseException ignored) {
    }

    boolean approved = false;
    EntryMode entryMode;
    try {
      int entryModeInt = ByteUtils.fromLittleEndian(ByteArrays.copyRange(reply, 210, 214));
      approved = (0b000000110000000000000000 & entryModeInt) > 0;
      entryMode = EntryMode.fromCode(entryModeInt);
    } catch (Exception e) {
      Log.w("D200", "Unable to determine entry mode", e);
      entryMode = EntryMode.MAGNETIC_STRIPE;
    }

    TransactionReceipt transactionReceipt = new TransactionReceipt.Builder()
        .setSequenceNumber(sequenceNumber)
        .setAuthCode(authCode)
        .setMerchantId(merchantId)
        .setTerminalId(terminalId)
        .setCardNumber(cardNumber)
        .setCardholderName(cardholderName)
        .setCurrencyCode(currencyCode)
        .setDateTime(date)
        .setReceiptText(receiptText)
        .setRetrievalReference(retrievalReference)
        .setResponseMessage(responseMessage)
        .setResultCode(resultCode)
        .setEntryMode(entryMode)
        .setApproved(approved)
        .setOperatorId(sharedString.getValue())
        .build();
    callback.onReceipt(transactionReceipt);
  }
}
