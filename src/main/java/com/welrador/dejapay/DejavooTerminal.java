/*
 * Drives a Dejavoo SPIN terminal over an IDejavooTransport. The sale, tip-adjust, void,
 * settlement, pre-auth and capture calls each build a DejavooTransactionRequest, pass it through
 * sendTransactionRequest, and map the returned DejavooTransactionResponse into a result object of
 * their own. sendTransactionRequest validates, serializes and sends the request. It then either
 * finishes the exchange or, when the terminal answers with a tethering message, hands that message
 * to the shared TetheringThread and resends the same request with the relayed reply, repeating
 * until a non-tethering answer arrives. Printout, user-choice and user-input requests use their
 * own serializers and skip tethering. Request outcomes are delivered through the supplied
 * callbacks, and each XML string that is logged passes through maskAuthKey first.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.exception.DejavooInvalidRequestException;
import com.welrador.dejapay.exception.DejavooInvalidResponseException;
import com.welrador.dejapay.exception.DejavooInternalTerminalException;
import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooPrintoutRequest;
import com.welrador.dejapay.models.DejavooPrintoutResponse;
import com.welrador.dejapay.models.DejavooTransactionRequest;
import com.welrador.dejapay.models.DejavooTransactionResponse;
import com.welrador.dejapay.models.DejavooTransactionType;
import com.welrador.dejapay.models.DejavooUserChoiceRequest;
import com.welrador.dejapay.models.DejavooUserChoiceResponse;
import com.welrador.dejapay.models.DejavooUserInputRequest;
import com.welrador.dejapay.models.DejavooUserInputResponse;
import com.welrador.dejapay.models.IDejavooPrintoutItem;
import com.welrador.dejapay.models.requests.DejavooRequestPreAuth;
import com.welrador.dejapay.models.requests.DejavooRequestSale;
import com.welrador.dejapay.models.requests.DejavooRequestSettlement;
import com.welrador.dejapay.models.requests.DejavooResponsePreAuth;
import com.welrador.dejapay.models.requests.DejavooResponseSale;
import com.welrador.dejapay.models.requests.DejavooResponseSettlement;
import com.welrador.dejapay.models.requests.DejavooResponseVoid;
import com.welrador.dejapay.transports.IDejavooTransport;
import com.welrador.dejapay.transports.ITransportCallback;

public class DejavooTerminal {

    /**
     * Connection to the terminal. cancel, getState and setLogger check it for null, while connect,
     * disconnect and the request builders use it directly.
     */
    private IDejavooTransport transport;
    final TransactionConvertor transactionConvertor;
    private final UserChoiceConvertor userChoiceConvertor;
    private final UserInputConvertor userInputConvertor;

    /**
     * Used only by sendPrintoutRequest, to wrap RegisterId and AuthKey as XML elements.
     */
    private final DejavooXmlHelper xmlCodec;

    /**
     * Defaults to FakeLogger. setLogger replaces it and also forwards the new logger to the
     * transport and to tetheringThread.
     */
    IDejaPayLogger logger;

    /**
     * Shared by every transaction exchange. It keeps a socket open across repeated tethering
     * rounds and is told to disconnect once a non-tethering response arrives.
     */
    TetheringThread tetheringThread;

    /**
     * The transport receives no logger here; only a later setLogger call passes one to it.
     * tetheringThread gets the default FakeLogger at once.
     */
    public DejavooTerminal(IDejavooTransport transport) {
        this.transport = transport;
        transactionConvertor = new TransactionConvertor();
        xmlCodec = new DejavooXmlHelper();
        userChoiceConvertor = new UserChoiceConvertor();
        userInputConvertor = new UserInputConvertor();

        logger = new FakeLogger();
        tetheringThread = new TetheringThread(logger);
    }

    /**
     * Starts tetheringThread; disconnect is the counterpart that stops the transport and calls
     * finish on it.
     */
    public void init() {
        this.tetheringThread.start();
    }

    /**
     * Rejects null with IllegalArgumentException before changing any state, so the previous logger
     * stays in place when the call fails.
     */
    public void setLogger(IDejaPayLogger logger) throws IllegalArgumentException {
        if (logger == null)
            throw new IllegalArgumentException();

        this.logger = logger;

        if (this.transport != null)
            transport.setLogger(logger);

        this.tetheringThread.setLogger(logger);
    }

    /**
     * Returns the transport's own connect result. Unlike cancel and getState, connect and
     * disconnect assume a non-null transport.
     */
    public boolean connect() {
        return this.transport.connect();
    }

    public void disconnect() {
        this.transport.stop();
        this.tetheringThread.finish();
    }

    /**
     * With no transport this does nothing.
     */
    public void cancel() {
        if (this.transport != null)
            this.transport.cancel();
    }

    /**
     * Validation runs first: an invalid request is reported to the callback synchronously and
     * nothing is sent. A valid request is serialized and sent as a Transaction packet. Its reply
     * is resolved in onResponse, which may call this method again for tethering.
     */
    public void sendTransactionRequest(final DejavooTransactionRequest transactionRequest, final IRequestCallback<DejavooTransactionResponse> callback) {
        ValidationResult result = ValidationBuilder.create()
                .add(transactionRequest, new DejavooTransactionRequestValidator())
                .build();

        if (result.isValid()) {
            final String transactionXml = transactionConvertor.serialize(transactionRequest);
            logger.d("[TERMINAL] Send transaction: %s", maskAuthKey(transactionXml));
            this.transport.sendPacket(IDejavooTransport.SPinType.Transaction, transactionXml, new ITransportCallback() {

                @Override
                public void onResponse(String response) {
                    logger.d("[TERMINAL] Received response: %s", maskAuthKey(response));

                    // A null result means the reply could not be parsed; it is reported below as
                    // DejavooInvalidResponseException.
                    DejavooTransactionResponse transactionResponse = transactionConvertor.deserialize(response);
                    if (transactionResponse != null) {

                        // A tethering reply carries a message the host must relay. The exchange
                        // pauses here, and the caller's callback is not called until a later round
                        // produces a non-tethering reply.
                        if (transactionResponse.isTethering()) {
                            logger.d("[TERMINAL] Processing tethering request");

                            // Connects only once. Later tethering rounds of the same transaction
                            // reuse the open socket, which was set up with the host, port and
                            // security setting from the first tethering reply.
                            if (!tetheringThread.isOpenedSocket()) {
                                tetheringThread.processConnect(
                                        transactionResponse.getTetheringHost(),
                                        transactionResponse.getTetheringPort(),
                                        transactionResponse.getTetheringSecurity());
                            }

                            // The original request's payment type is passed along with the
                            // protocol and the message to relay.
                            tetheringThread.process(
                                    transactionResponse.getTetheringProtocol(),
                                    transactionResponse.getTetheringMessage(),
                                    transactionRequest.getPaymentType(), new TetheringThread.TetheringCallback() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            logger.d("[TERMINAL] Processing tethering request completed");
                                            // The relayed reply is stored on the same request
                                            // object and the whole request is resent with the same
                                            // callback. Each tethering round is therefore a new
                                            // SPIN exchange, and rounds repeat until the terminal
                                            // stops asking.
                                            transactionRequest.setTetheringMessage(data);
                                            sendTransactionRequest(transactionRequest, callback);
                                        }

                                        @Override
                                        public void onFailure(DejavooThrowable throwable) {
                                            logger.e(throwable, "[TERMINAL] Tethering request failed");
                                            callback.onError(throwable);
                                        }
                                    });
                            // Returning here keeps a tethering reply from falling through to the
                            // disconnect and result handling below.
                            return;
                        }

                        // Any non-tethering reply ends tethering, so the socket is released
                        // whether the result is a success or an error.
                        tetheringThread.processDisconnect();

                        // An empty error string counts as no error, and only then is the response
                        // delivered through onResponse. The result code is not checked here, so a
                        // declined transaction still arrives as a response.
                        if (isNullOrEmpty(transactionResponse.getError())) {

                            // Fields the reply leaves null are filled in from the request. For
                            // example, a sale whose reply lacks a transaction type still reports
                            // Sale.
                            if (transactionResponse.getPaymentType() == null)
                                transactionResponse.setPaymentType(transactionRequest.getPaymentType());

                            if (transactionResponse.getTransactionType() == null)
                                transactionResponse.setTransactionType(transactionRequest.getTransactionType());

                            callback.onResponse(transactionResponse);
                        } else {
                            // The logged exception and the delivered exception are separate
                            // instances built from the same error text and code.
                            logger.e(new DejavooInternalTerminalException(transactionResponse.getError(), transactionResponse.getErrorCode()),
                                    "[TERMINAL] SPIN internal error");
                            callback.onError(new DejavooInternalTerminalException(transactionResponse.getError(), transactionResponse.getErrorCode()));
                        }

                    } else {
                        logger.e(new DejavooInvalidResponseException(), "[TERMINAL] SPIN response is invalid");
                        callback.onError(new DejavooInvalidResponseException());
                    }
                }

                @Override
                public void onError(DejavooThrowable throwable) {
                    // Transport-level failures are forwarded unchanged after logging.
                    logger.e(throwable, "[TERMINAL] SPIN request failed");
                    callback.onError(throwable);
                }
            });
        } else {
            // Both the logged and the delivered exception carry the validator's error list.
            logger.e(new DejavooInvalidRequestException(result.getErrors()), "[TERMINAL] SPIN request is invalid");
            callback.onError(new DejavooInvalidRequestException(result.getErrors()));
        }
    }

    /**
     * Builds the printout XML by string concatenation: RegisterId and AuthKey elements, then a
     * printer element whose width attribute comes from request.getWidth() and whose body holds
     * each item's data on its own line. With width 32 and items A and B, the printer part reads
     * <printer width="32">, newline, A, newline, B, newline, </printer>.
     */
    public void sendPrintoutRequest(final DejavooPrintoutRequest request, final IRequestCallback<DejavooPrintoutResponse> callback) {
        String received = "";
        received += xmlCodec.toXmlElement(request.getRegisterId(), "RegisterId");
        received += xmlCodec.toXmlElement(request.getAuthenticationKey(), "AuthKey");
        received += String.format("<printer width=\"%d\">\n", request.getWidth());

        // An empty item list still yields an empty printer element. Item data is inserted exactly
        // as each item returns it.
        for (IDejavooPrintoutItem item : request.getItems()) {
            received += item.data() + "\n";
        }

        received += "</printer>";

        // Wrapping happens last, so the RegisterId and AuthKey elements end up inside request,
        // ahead of printer.
        received = "<request>" + received + "</request>";

        logger.d("Send printout: %s", maskAuthKey(received));
        this.transport.sendPacket(IDejavooTransport.SPinType.Printout, received, new ITransportCallback() {

            @Override
            public void onResponse(String response) {
                logger.d("Received response: %s", maskAuthKey(response));

                // Parsed with the static DejavooXmlHelper.parseResponse rather than through the
                // xmlCodec instance; a null result becomes DejavooInvalidResponseException.
                DejavooPrintoutResponse printoutResponse = DejavooXmlHelper.parseResponse(response);
                if (printoutResponse != null) {
                    callback.onResponse(printoutResponse);
                } else {
                    callback.onError(new DejavooInvalidResponseException());
                }
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                // Unlike transaction failures, printout failures are forwarded without logging.
                callback.onError(throwable);
            }

        });
    }

    /**
     * Sent with the Transaction packet type, but the reply goes through userChoiceConvertor and
     * never triggers tethering handling.
     */
    public void sendUserChoiceRequest(DejavooUserChoiceRequest request, final IRequestCallback<DejavooUserChoiceResponse> callback) {
        String xml = userChoiceConvertor.serialize(request);
        logger.d("Send user choice: %s", maskAuthKey(xml));
        this.transport.sendPacket(IDejavooTransport.SPinType.Transaction, xml, new ITransportCallback() {

            @Override
            public void onResponse(String response) {
                logger.d("Received response: %s", maskAuthKey(response));
                DejavooUserChoiceResponse choiceResponse = userChoiceConvertor.deserialize(response);
                if (choiceResponse != null) {
                    callback.onResponse(choiceResponse);
                } else {
                    callback.onError(new DejavooInvalidResponseException());
                }
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }

        });
    }

    /**
     * Same flow as sendUserChoiceRequest, with userInputConvertor on both sides; its log label
     * also reads "user choice".
     */
    public void sendUserInputRequest(DejavooUserInputRequest request, final IRequestCallback<DejavooUserInputResponse> callback) {
        String xml = userInputConvertor.serialize(request);
        logger.d("Send user choice: %s", maskAuthKey(xml));
        this.transport.sendPacket(IDejavooTransport.SPinType.Transaction, xml, new ITransportCallback() {

            @Override
            public void onResponse(String response) {
                logger.d("Received response: %s", maskAuthKey(response));
                DejavooUserInputResponse choiceResponse = userInputConvertor.deserialize(response);
                if (choiceResponse != null) {
                    callback.onResponse(choiceResponse);
                } else {
                    callback.onError(new DejavooInvalidResponseException());
                }
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }

        });
    }

    /**
     * With no transport, the callback is answered at once with State.None and no terminal is
     * contacted.
     */
    public void getState(String pinpadIp, ICallback<IDejavooTransport.State> callback) {
        if (transport != null)
            transport.getState(pinpadIp, callback);
        else
            callback.call(IDejavooTransport.State.None);
    }

    /**
     * Charges amount plus tip as one total and also sends the tip separately. For example, a 10.00
     * sale with a 2.00 tip is sent as amount 12.0 and tip 2.0. The register ID and auth key come
     * from the transport, not from saleRequest.
     */
    public void processSaleRequest(final DejavooRequestSale saleRequest, final IRequestCallback<DejavooResponseSale> callback) {
        final DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(saleRequest.getPaymentType());
        request.setTransactionType(DejavooTransactionType.Sale);
        request.setReferenceId(saleRequest.getRefId());
        request.setAmount(Double.valueOf(saleRequest.getAmount() + saleRequest.getTip()));
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());
        request.setSignatureCapable(true);
        request.setInvoiceNumber(String.valueOf(saleRequest.getInvoiceId()));
        request.setTip((float) saleRequest.getTip());
        // The receipt type is fixed to Both; saleRequest.getReceipt() only feeds setPrintReceipt.
        request.setReceiptType(DejavooTransactionRequest.ReceiptType.Both);
        request.setPrintReceipt(saleRequest.getReceipt());

        // A null signature is never passed on, so the request keeps whatever value it already
        // holds.
        if (saleRequest.getSignature() != null)
            request.setSignature(saleRequest.getSignature());

        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {
                // A terminal decline still arrives here. The success flag is false whenever the
                // result code is not Succeded, and the terminal's message is kept as the error
                // message.
                DejavooResponseSale saleResponse = DejavooResponseSale.builder()
                        .setAmount(response.getAmount("").floatValue())
                        .setTip(response.getTip("").floatValue())
                        .setAcntLast4(response.getAcntLast4(""))
                        .setAuthenticationCode(response.getAuthenticationCode())
                        .setType(saleRequest.getPaymentType())
                        .setReferenceId(response.getReferenceId())
                        .setInvoiceId(Integer.valueOf(response.getInvoiceNumber()))
                        .setReceipts(response.getRawReceipts())
                        .setTransactionResponse(response)
                        .setSuccess(response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded)
                        .setErrorMessage(response.getMessage())
                        .build();
                callback.onResponse(saleResponse);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Adjusts the tip on an earlier sale. The previous sale's amount is sent unchanged as the
     * amount, with the new tip sent separately. The reference ID, last four digits and invoice ID
     * (sent as the ticker number) identify the original transaction.
     */
    public void processTipAdjustRequest(final DejavooResponseSale previousSale, double tip, final IRequestCallback<DejavooResponseSale> callback) {
        DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(previousSale.getType());
        request.setTransactionType(DejavooTransactionType.TipAdjust);
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());
        request.setAmount(Double.valueOf(previousSale.getAmount()));
        request.setTip((float) tip);
        request.setReferenceId(previousSale.getReferenceId());
        request.setAcntLast4(previousSale.getAcntLast4());
        request.setTickerNumber(previousSale.getInvoiceId());

        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {
                // Only amount, tip, receipts, status and message come from the new reply. Card
                // digits, auth code, type, reference and invoice are carried over from
                // previousSale.
                DejavooResponseSale saleResponse = DejavooResponseSale.builder()
                        .setAmount(response.getAmount("").floatValue())
                        .setTip(response.getTip("").floatValue())
                        .setAcntLast4(previousSale.getAcntLast4())
                        .setAuthenticationCode(previousSale.getAuthenticationCode())
                        .setType(previousSale.getType())
                        .setReferenceId(previousSale.getReferenceId())
                        .setInvoiceId(previousSale.getInvoiceId())
                        .setReceipts(response.getRawReceipts())
                        .setTransactionResponse(response)
                        .setSuccess(response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded)
                        .setErrorMessage(response.getMessage())
                        .build();
                callback.onResponse(saleResponse);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Voids by reference ID, sending the sale's stored amount and payment type. No tip, invoice or
     * card fields are sent.
     */
    public void processVoidRequest(final DejavooResponseSale sale, final IRequestCallback<DejavooResponseVoid> callback) {
        DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(sale.getType());
        request.setTransactionType(DejavooTransactionType.Void);
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());
        request.setAmount(Double.valueOf(sale.getAmount()));
        request.setReferenceId(sale.getReferenceId());
        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {
                // The payment type comes from the original sale, not from the reply.
                DejavooResponseVoid voidResponse = DejavooResponseVoid.builder()
                        .setPaymentType(sale.getType())
                        .setReceipts(response.getRawReceipts())
                        .setRefId(response.getReferenceId())
                        .setResponse(response)
                        .setSuccess(response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded)
                        .setErrorMessage(response.getMessage())
                        .build();
                callback.onResponse(voidResponse);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Settlement always uses the Batch payment type and sets no amount.
     */
    public void processSettlementRequest(DejavooRequestSettlement settlement, final IRequestCallback<DejavooResponseSettlement> callback) {
        DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(DejavooPaymentType.Batch);
        request.setTransactionType(DejavooTransactionType.Settle);
        // A forced settlement sends parameter Force; otherwise the parameter is Close.
        if (settlement.isForce()) {
            request.setParameter("Force");
        } else {
            request.setParameter("Close");
        }
        request.setReceiptType(DejavooTransactionRequest.ReceiptType.Both);
        request.setPrintReceipt(settlement.getReceipt());
        request.setReferenceId(settlement.getRefId());
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());

        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {
                // Only the status, message, ext data and raw response are mapped; no amounts are
                // extracted.
                DejavooResponseSettlement responseSettlement = DejavooResponseSettlement.builder()
                        .setTransactionResponse(response)
                        .setSuccess(response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded)
                        .setErrorMessage(response.getMessage())
                        .setExtData(response.getExtDatas())
                        .build();
                callback.onResponse(responseSettlement);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Authorizes without capturing. The result keeps the auth code, last four digits, reference
     * and invoice that processCapturePreAuthRequest later sends back.
     */
    public void processPreAuthRequest(final DejavooRequestPreAuth preAuthRequest, final IRequestCallback<DejavooResponsePreAuth> callback) {
        DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(preAuthRequest.getType());
        request.setTransactionType(DejavooTransactionType.Auth);
        request.setAmount(Double.valueOf(preAuthRequest.getAmount()));
        request.setReferenceId(preAuthRequest.getRefId());
        request.setSignatureCapable(true);
        request.setReceiptType(DejavooTransactionRequest.ReceiptType.Both);
        request.setPrintReceipt(preAuthRequest.getReceipt());
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());
        request.setInvoiceNumber(String.valueOf(preAuthRequest.getInvoiceId()));

        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {

                // This builder sets only the fields listed: no receipts, success flag, error
                // message or raw response.
                DejavooResponsePreAuth preAuth = DejavooResponsePreAuth.builder()
                        .setAmount(response.getAmount("").floatValue())
                        .setTip(response.getTip("").floatValue())
                        .setAcntLast4(response.getAcntLast4(""))
                        .setAuthenticationCode(response.getAuthenticationCode())
                        .setType(preAuthRequest.getType())
                        .setReferenceId(response.getReferenceId())
                        .setInvoiceId(Integer.valueOf(response.getInvoiceNumber()))
                        .build();
                callback.onResponse(preAuth);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Captures an earlier pre-auth for amount plus tip; for example, 50.00 and 5.00 give amount
     * 55.0 and tip 5.0. The receiptType argument feeds setPrintReceipt, while the request's
     * receipt type stays Both.
     */
    public void processCapturePreAuthRequest(final DejavooResponsePreAuth preAuth, double amount, double tip, DejavooTransactionRequest.ReceiptType receiptType, final IRequestCallback<DejavooResponseSale> callback) {
        final DejavooTransactionRequest request = new DejavooTransactionRequest();
        request.setPaymentType(preAuth.getType());
        request.setTransactionType(DejavooTransactionType.Sale);
        // This second call overrides Sale, so the request goes out as Capture.
        request.setTransactionType(DejavooTransactionType.Capture);
        request.setReferenceId(preAuth.getReferenceId());
        request.setAmount(amount + tip);
        request.setRegisterId(this.transport.getRegisterId());
        request.setAuthenticationKey(this.transport.getAuthKey());
        request.setSignatureCapable(true);
        request.setInvoiceNumber(String.valueOf(preAuth.getInvoiceId()));
        // The pre-auth's auth code and last four digits, together with its reference ID and
        // invoice number, tie the capture to the original authorization.
        request.setAuthenticationCode(preAuth.getAuthenticationCode());
        request.setAcntLast4(preAuth.getAcntLast4());
        request.setTip((float) tip);
        request.setReceiptType(DejavooTransactionRequest.ReceiptType.Both);
        request.setPrintReceipt(receiptType);

        sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
            @Override
            public void onResponse(DejavooTransactionResponse response) {

                // Mapped like a sale result, so the result has the DejavooResponseSale type that
                // processTipAdjustRequest and processVoidRequest accept.
                DejavooResponseSale saleResponse = DejavooResponseSale.builder()
                        .setAmount(response.getAmount("").floatValue())
                        .setTip(response.getTip("").floatValue())
                        .setAcntLast4(response.getAcntLast4(""))
                        .setAuthenticationCode(response.getAuthenticationCode())
                        .setType(preAuth.getType())
                        .setReferenceId(response.getReferenceId())
                        .setInvoiceId(Integer.valueOf(response.getInvoiceNumber()))
                        .setReceipts(response.getRawReceipts())
                        .setTransactionResponse(response)
                        .setSuccess(response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded)
                        .setErrorMessage(response.getMessage())
                        .build();
                callback.onResponse(saleResponse);
            }

            @Override
            public void onError(DejavooThrowable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Both null and "" count as empty; a string of only spaces does not.
     */
    static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Replaces the text of each AuthKey element with ***, case-insensitively and with or without
     * attributes. For example, <AuthKey>abc123</AuthKey> becomes <AuthKey>***</AuthKey>. Only a
     * value without '<' is matched. A null input returns null, so logging a missing reply does not
     * throw here.
     */
    private static String maskAuthKey(String xml) {
        if (xml == null)
            return null;
        return xml.replaceAll("(?is)(<AuthKey(?:\\s[^>]*)?>)[^<]*(</AuthKey>)", "$1***$2");
    }
}
