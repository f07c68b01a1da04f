/*
 * Parses a custom-form response that has already been split into fields. parse rejects short or
 * unknown responses, then copies the result code and text from fields 2 and 3. When more fields
 * follow, it delegates to the handler registered for the transaction code, which reads field 4
 * into the matching response property.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ResponseHandler;
import com.pax.poslink.internal.UnpackUtil;

import java.util.HashMap;
import java.util.Map;

class CustomFormUnpacker {

    /**
     * Maps each transaction code to the handler that reads the fields after the result text.
     */
    private static final Map<String, ResponseHandler<CustomFormResponse>> handlers = new HashMap<String, ResponseHandler<CustomFormResponse>>() {
        {
            put("", new FormListResultHandler());
            put("", new VarListResultHandler());
            put("", new NoOpResultHandler());
            put("", new RunFormResultHandler());
        }
    };

    /**
     * Returns -1 for fewer than 4 fields and -1001 for a code with no handler; these checks run
     * before response is touched. With exactly 4 fields it returns 0 without calling a handler.
     * With 5 fields the handler reads rspData[4].
     */
    public int parse(String transCode, String[] rspData, CustomFormResponse response) {
        if (rspData.length < 4) {
            return -1;
        }

        if (!handlers.containsKey(transCode)) {
            return -1001;
        }

        response.ResultCode = rspData[2];
        response.ResultTxt = rspData[3];

        if (rspData.length == 4) {
            return 0;
        } else {
            return handlers.get(transCode).handle(transCode, rspData, response);
        }
    }

    static class RunFormResultHandler implements ResponseHandler<CustomFormResponse> {

        @Override
        public int handle(String transCode, String[] rspData, CustomFormResponse response) {
            // Any negative result from checkFieldCount is returned unchanged, before field 4 is
            // read.
            int code = UnpackUtil.checkFieldCount(rspData, 4);
            if (code < 0) {
                return code;
            }
            response.RunFormResult = rspData[4];
            return 0;
        }

    }

    /**
     * Registered for a code whose response carries nothing beyond the result fields, so response
     * keeps only what parse set.
     */
    static class NoOpResultHandler implements ResponseHandler<CustomFormResponse> {

        @Override
        public int handle(String transCode, String[] rspData, CustomFormResponse response) {
            return 0;
        }

    }

    static class VarListResultHandler implements ResponseHandler<CustomFormResponse> {

        @Override
        public int handle(String transCode, String[] rspData, CustomFormResponse response) {
            // Any negative result from checkFieldCount is returned unchanged, before field 4 is
            // read into VarList.
            int code = UnpackUtil.checkFieldCount(rspData, 4);
            if (code < 0) {
                return code;
            }
            response.VarList = rspData[4];
            return 0;
        }

    }

    static class FormListResultHandler implements ResponseHandler<CustomFormResponse> {

        @Override
        public int handle(String transCode, String[] rspData, CustomFormResponse response) {
            // Any negative result from checkFieldCount is returned unchanged, before field 4 is
            // read into FormList.
            int code = UnpackUtil.checkFieldCount(rspData, 4);
            if (code < 0) {
                return code;
            }
            response.FormList = rspData[4];
            return 0;
        }

    }
}
