/*
 * Turns a raw terminal response into a TransactionRequest2 builder. The bytes are verified and
 * parsed into a tag map, and then one hex field is cut into blocks, each decoded to text, to form
 * the request's parameters. An empty builder is returned when the data is null or empty, or when
 * nothing is parsed.
 */
package app.transaction.parse;

import app.pos.transaction.TransactionRequest2;
import app.pos.util.card.command.CommandCode;
import app.pos.core.util.protocol.message.ByteCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResponseDecoder {

    private ResponseParser2 parser;
    private final int blockSize = 16;


    public ResponseDecoder() {
        this.parser = new ResponseParser2();
    }

    public TransactionRequest2.Builder decode(byte[] data, long[] head) {
        TransactionRequest2.Builder builderPosResponse = new TransactionRequest2.Builder();

        if (data != null && data.length > 0) {
            ByteCodec.verify(data);
            ResponseParser2 parser = new ResponseParser2();
            Map parameters = parser.parse(data, head);
            if (parameters != null && !parameters.isEmpty()) {
                builderPosResponse = fillFromMap(builderPosResponse, parameters);
            }
        }
        return builderPosResponse;
    }

    // Splits the hex field into blocks of up to 16 characters and decodes each block to text.
    private TransactionRequest2.Builder fillFromMap(TransactionRequest2.Builder request, Map<String, String> params) {
        String text = params.get(CommandCode.RESPONSE_TERMINAL_IG_GROUP.getCode());
        // A field shorter than one block leaves the builder untouched. A 40-character field yields
        // blocks of 16, 16 and 8 characters, which decode to texts of 8, 8 and 4 bytes.
        if (text != null && text.length() >= blockSize) {
            List<String> parameters = new ArrayList<String>();
            while (text.length() > 0) {
                int dataLength = (text.length() < blockSize) ? text.length() : blockSize;
                String data = hexToText(text.substring(0, dataLength));
                parameters.add(data);
                text = text.substring(dataLength, text.length());
            }
            request.setParameters(parameters);
            request.setType("0");
        }
        return request;
    }

    private String hexToText(String hex) {
        final String data = hex;
        byte[] bytes = hexToBytes(data);
        // Bytes become text using the platform default charset.
        return new String(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        // Two hex characters make one byte, with the first digit as the high nibble. For example,
        // "7F" becomes 7 << 4 plus 15, which is 127.
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
