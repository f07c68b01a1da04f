/*
 * Builds the request message for custom-form transactions. pack uses the request's TransType
 * string to look up a transaction code and a body packer. It hands both to PackUtil.packRequest
 * and appends the finished message only when that call returns 0.
 */
package com.pax.poslink;

import com.pax.poslink.internal.PackUtil;
import com.pax.poslink.internal.RequestPacker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CustomFormPacker {
    /**
     * Maps each supported TransType to the code sent in the message.
     */
    private static final Map<String, String> transTypeNames = new HashMap<String, String>() {
        {
            put("GET FORM LIST", "");
            put("GET VAR LIST", "");
            put("SET VAR LIST", "");
            put("RUN FORM", "");
        }
    };

    /**
     * Maps each TransType to the packer that appends that transaction's body fields.
     */
    private static final Map<String, RequestPacker> packers = new HashMap<String, RequestPacker>() {
        {
            put("GET FORM LIST", new GetFormListPacker());
            put("GET VAR LIST", new GetVarListPacker());
            put("SET VAR LIST", new SetVarListPacker());
            put("RUN FORM", new RunFormPacker());
        }
    };

    /**
     * An unknown TransType makes both lookups return null, and these nulls are passed on to
     * packRequest. On a nonzero code, list is left unchanged and the code is returned to the
     * caller.
     */
    public static int pack(CustomFormRequest request, ArrayList<String> list) {
        String transType = request.TransType;
        StringBuilder sbTxRq = new StringBuilder();
        int code = PackUtil.packRequest(transType, transTypeNames.get(transType), request, sbTxRq, packers.get(transType));
        if (code == 0) {
            list.add(sbTxRq.toString());
        }
        return code;
    }

    /**
     * Appends FormName, TimeOut and ContinuousScreen, in that order, each preceded by a separator
     * literal. It always returns 0.
     */
    static class RunFormPacker implements RequestPacker<CustomFormRequest> {

        @Override
        public int fill(CustomFormRequest request, StringBuilder builder) {
            builder.append("");
            builder.append(request.FormName);
            builder.append("");
            builder.append(request.TimeOut);
            builder.append("");
            builder.append(request.ContinuousScreen);
            return 0;
        }

    }

    /**
     * Appends only VarList after its separator and always returns 0.
     */
    static class SetVarListPacker implements RequestPacker<CustomFormRequest> {

        @Override
        public int fill(CustomFormRequest request, StringBuilder builder) {
            builder.append("");
            builder.append(request.VarList);
            return 0;
        }

    }

    /**
     * Appends only VarNameList after its separator and always returns 0.
     */
    static class GetVarListPacker implements RequestPacker<CustomFormRequest> {

        @Override
        public int fill(CustomFormRequest request, StringBuilder builder) {
            builder.append("");
            builder.append(request.VarNameList);
            return 0;
        }

    }

    /**
     * Appends only FormType after its separator and always returns 0.
     */
    static class GetFormListPacker implements RequestPacker<CustomFormRequest> {

        @Override
        public int fill(CustomFormRequest request, StringBuilder builder) {
            builder.append("");
            builder.append(request.FormType);
            return 0;
        }

    }
}
