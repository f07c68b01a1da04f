/*
 * Builds the binary request sent to the payment terminal for one operation type. buildRequest
 * collects TlvValue items for the request-type tag. For some operations it also adds merchant id,
 * reference or operation-number items taken from the TransactionInputData given at construction.
 * It wraps them in a TlvGroup under the REQUEST tag, encodes that to hex text and hands it to
 * helper.toBytes. The two private add methods append to the list they receive and return it, so
 * they can be nested, and the nesting order fixes item order in the packet.
 */
package app.pos.terminal.core.protocol.request;

import android.util.Log;

import app.pos.util.Settings2;
import app.pos.core.util.protocol.message.ByteCodec;
import protocol.tlv.TlvGroup;
import protocol.tlv.TlvItem;
import protocol.tlv.TlvValue;
import app.pos.util.card.command.CommandCode;
import app.pos.util.card.command.OperationType;
import app.pos.transaction.TransactionInputData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestBuilder {

    /**
     * Shared helper, used here only to turn the encoded hex text into the returned byte array.
     */
    private Settings2 helper = new Settings2();
    /**
     * Source of merchant id, operation number and reference. It stays null with the no-argument
     * constructor, which suffices only for operations whose packet holds the request-type item
     * alone.
     */
    private TransactionInputData terminal;

    public RequestBuilder() {

    }

    public RequestBuilder(TransactionInputData terminal) {
        this.terminal = terminal;
    }

    /**
     * Returns null when operationType is null; otherwise returns the packet bytes for that
     * operation, with the request-type item first.
     */
    public byte[] buildRequest(OperationType operationType) {
        List<TlvItem> transaction;
        String packet = null;
        byte[] byteData = null;

        if (operationType != null) {
            switch (operationType) {
                case PAYMENT:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.PAYMENT.getCode()));
                    transaction = addMerchantId(transaction);
                    // Reads terminal without a null check, so PAYMENT requires the constructor
                    // that takes a terminal; the reference is encoded by toHexNumber.
                    transaction.add(new TlvValue(CommandCode.TRANSACTION_STATUS_BY_UNICAL_NUMBER.getTag(), toHexNumber(terminal.getReference())));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    Log.e("CODEAfterHex", "hexix = " + packet);
                    break;
                case REFUND:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.REFUND.getCode()));
                    // The inner call runs first, so the reference-transaction item comes before
                    // the merchant id item: type, reference, merchant.
                    transaction = addMerchantId(addReferenceNumber(transaction));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case REVERSAL:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.REVERSAL.getCode()));
                    transaction = addMerchantId(addReferenceNumber(transaction));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case REVERSAL_LAST:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.REVERSAL_LAST.getCode()));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case RECONCILIATION:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.RECONCILIATION.getCode()));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case RECONCILIATION_NOT_CLOSE_DAY:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.RECONCILIATION_NOT_CLOSE_DAY.getCode()));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case ENTER_SERVICE_MENU:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.ENTER_SERVICE_MENU.getCode()));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case REQUEST_LAST_TRANSACTION_INFORMATION:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.REQUEST_LAST_TRANSACTION_INFORMATION.getCode()));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case REQUEST_TERMINAL_ID_GROUP:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.REQUEST_TERMINAL_ID_GROUP.getCode()));
                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
                case TRANSACTION_STATUS_RESPONSE:
                    transaction = new ArrayList<>();
                    transaction.add(new TlvValue(CommandCode.REQUEST_TYPE.getTag(), OperationType.TRANSACTION_STATUS_RESPONSE.getCode()));
                    transaction = addMerchantId(transaction);
                    // Same layout as PAYMENT: type, merchant id if present, then the negated
                    // reference in hex.
                    transaction.add(new TlvValue(CommandCode.TRANSACTION_STATUS_BY_UNICAL_NUMBER.getTag(), toHexNumber(terminal.getReference())));

                    packet = new TlvGroup(transaction, CommandCode.REQUEST.getTag()).encode();
                    break;
            }


            // An empty packet, which TlvGroup returns for an empty child list, is not converted.
            if (packet != null && !packet.isEmpty()) {
                byteData = helper.toBytes(packet);
            }
            android.util.Log.e("CODE", "byteData ==   " + byteData.toString());
        }

        Log.e("TestData", Arrays.toString(byteData));
        return byteData;
    }

    /**
     * Appends the merchant id as hex of its String.getBytes() bytes under REQUEST_MERCHANT_ID. It
     * adds nothing when terminal or the id is null, and returns the same list it was given.
     */
    private List addMerchantId(List transaction) {
        if (terminal != null && terminal.getMerchantId() != null) {
            String merchantIdHex = ByteCodec.toHex(terminal.getMerchantId().getBytes());
            transaction.add(new TlvValue(CommandCode.REQUEST_MERCHANT_ID.getTag(), merchantIdHex));
        }
        return transaction;
    }

    /**
     * Same pattern for the operation number under REFERENCE_TRANSACTION; skipped when terminal or
     * the number is null.
     */
    private List addReferenceNumber(List transaction) {

        if (terminal != null && terminal.getOperationNumber() != null) {
            String transactionNumber = ByteCodec.toHex(terminal.getOperationNumber().getBytes());
            transaction.add(new TlvValue(CommandCode.REFERENCE_TRANSACTION.getTag(), transactionNumber));
        }
        return transaction;
    }

    // Hex of the negated number; hex of 999 when the number is missing or not numeric
    private String toHexNumber(String num) {
        try {
            if (num != null && !num.isEmpty()) {
                String negativeNum = "-".concat(num);
                // Integer.parseInt limits the negated number to int range, and the int is widened
                // to long with sign extension. So "5" gives -5 and sixteen hex digits,
                // "FFFFFFFFFFFFFFFB". Both "3000000000" and "-5" (which becomes "--5") throw and
                // fall back.
                return Long.toHexString(Integer.parseInt(negativeNum)).toUpperCase();
            } else {
                Log.e("Infosik","null");
                return Integer.toHexString(999);
            }
        } catch (NumberFormatException e) {
            return Integer.toHexString(999);
        }
    }


}
