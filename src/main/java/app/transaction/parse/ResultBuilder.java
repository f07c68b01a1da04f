/*
 * Builds a TransactionResult2 from a terminal response. The bytes are verified and parsed into a
 * tag map, and populate copies the known tags into the builder: it combines BIN and masked PAN,
 * picks the scheme, auth code and timestamp, and applies the CVM flags. The filled builder is then
 * checked by a validator chosen by operation type. Null or empty data, or a response with no
 * fields, yields an empty builder.
 */
package app.transaction.parse;

import app.pos.io.PclCallback;
import app.pos.transaction.TransactionResult2;
import app.pos.util.card.CardScheme;
import app.pos.util.card.CardTechnology;
import app.pos.util.card.command.CommandCode;
import app.pos.util.card.command.OperationType;
import app.pos.core.util.protocol.message.ByteCodec;
import app.task.ValidatorFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ResultBuilder {

    private ResponseParser2 parser;

    public ResultBuilder() {
        this.parser = new ResponseParser2();
    }

    public TransactionResult2.Builder build(OperationType opType, byte[] data, long[] head, PclCallback event) {
        CvmFlags cvmFlags = new CvmFlags();
        // When the callback reports ready, signature is set off and online on before the CVM code
        // is read; the CVM code can still change both.
        if (event.isReady()) {
            cvmFlags.setSignatureFlag(false);
            cvmFlags.setOnlineFlag(true);
        }
        TransactionResult2.Builder builder = new TransactionResult2.Builder();
        if (data != null && data.length > 0) {
            ByteCodec.verify(data);
            ResponseParser2 parser = new ResponseParser2();
            Map parameters = parser.parse(data, head);
            if (parameters != null && !parameters.isEmpty()) {
                builder = populate(opType, builder, parameters, cvmFlags, event);
            }
        }
        return builder;
    }

    private TransactionResult2.Builder populate(
            OperationType opType,
            TransactionResult2.Builder builder,
            Map<String, String> params,
            CvmFlags cvmFlags,
            PclCallback callback) {
        builder.setStatusCode(params.get(CommandCode.RESPONSE_STATUS_CODE.getCode()));
        final String reference = params.get(CommandCode.REFERENCE_TRANSACTION.getCode());
        builder.setReference(reference);
        String pid = params.get(CommandCode.RESPONSE_CARD_BIN.getCode());
        String data = params.get(CommandCode.RESPONSE_MASKED_PAN.getCode());
        // The card number is the BIN followed by whatever the masked PAN holds beyond the BIN's
        // length.
        String cardNumber = TextUtils2.appendTail(pid, data);
        builder.setCardNumber(cardNumber);
        final String code = params.get(CommandCode.RESPONSE_CARD_TECHNOLOGY.getCode());
        builder.setOperation(CardTechnology.fromCode(code));
        final String cvmCode = params.get(CommandCode.RESPONSE_CVM_RESULT.getCode());
        cvmFlags.applyCvmCode(cvmCode);
        // The CVM signature flag becomes the approved value and the online flag becomes the
        // printed value. With no recognised CVM code, these stay at signature off and online on.
        builder.setApproved(cvmFlags.getSignatureFlag());
        builder.setPrinted(cvmFlags.getOnlineFlag());

        String s = params.get(CommandCode.RESPONSE_CARD_BIN.getCode());
        CardSchemeResolver cardSchemeResolver = new CardSchemeResolver();
        // The scheme found from the BIN prefix is kept unless the payment system name maps to a
        // scheme other than UNKNOWN, which then replaces it.
        CardScheme cardScheme = cardSchemeResolver.detectScheme(s);
        builder.setInfo(cardScheme);
        s = params.get(CommandCode.RESPONSE_PAYMENT_SYSTEM_NAME.getCode());
        String paymentSystem = ByteCodec.normalize(s);
        if (paymentSystem != null && CardScheme.fromName(paymentSystem) != CardScheme.UNKNOWN) {
            builder.setInfo(CardScheme.fromName(paymentSystem));
        }
        // Several fields go to setters with other names: terminal id to transaction date,
        // cardholder name to details, expiry date to merchant name, transaction number to terminal
        // id, and host result code to signature.
        s = params.get(CommandCode.RESPONSE_TERMINAL_ID.getCode());
        String terminal = ByteCodec.normalize(s);
        builder.setTransactionDate(terminal);
        s = params.get(CommandCode.RESPONSE_CARDHOLDER_NAME.getCode());
        String cardholderName = ByteCodec.normalize(s);
        builder.setDetails(cardholderName);
        s = params.get(CommandCode.RESPONSE_EXPIRE_DATE.getCode());
        String expireDate = ByteCodec.normalize(s);
        builder.setMerchantName(expireDate);
        // The host result code is used as the auth code only when no authorized-code tag is
        // present.
        if (params.get(CommandCode.RESPONSE_AUTHORIZED_CODE.getCode()) != null) {
            s = params.get(CommandCode.RESPONSE_AUTHORIZED_CODE.getCode());
            String authorizedCode = ByteCodec.normalize(s);
            builder.setAuthCode(authorizedCode);
        } else {
            s = params.get(CommandCode.RESPONSE_HOST_RESULT_CODE.getCode());
            String hostResultCode = ByteCodec.normalize(s);
            builder.setAuthCode(hostResultCode);
        }

        s = params.get(CommandCode.RESPONSE_TRANSACTION_NUMBER.getCode());
        String transactionNumber = ByteCodec.normalize(s);
        builder.setTerminalId(transactionNumber);
        s = params.get(CommandCode.RESPONSE_HOST_RESULT_CODE.getCode());
        String hostResultCode = ByteCodec.normalize(s);
        builder.setSignature(hostResultCode);
        Date date = null;
        try {
            // Date and time are joined into twelve digits and read as yyMMddHHmmss. If parsing
            // throws ParseException, for example when both tags are missing and the text is
            // "nullnull", the timestamp stays null.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyMMddHHmmss");
            s = params.get(CommandCode.RESPONSE_TRANSACTION_DATE.getCode());
            date = inputFormat.parse(s + params.get(CommandCode.RESPONSE_TRANSACTION_TIME.getCode()));
        } catch (ParseException e){
        }
        builder.setTimestamp(date);
        ValidatorFactory metaFactory = new ValidatorFactory();
        // The validator receives the normalized terminal id, but the reference and status code are
        // passed raw.
        metaFactory.createValidator(opType).validate(opType, builder,
                ByteCodec.normalize(params.get(CommandCode.RESPONSE_TERMINAL_ID.getCode())),
                params.get(CommandCode.REFERENCE_TRANSACTION.getCode()),
                params.get(CommandCode.RESPONSE_STATUS_CODE.getCode()));
        return builder;
    }
}
