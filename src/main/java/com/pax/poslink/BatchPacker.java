package com.pax.poslink;

import com.pax.poslink.internal.PackUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class BatchPacker {
    public static int pack(BatchRequest request, ArrayList<String> list) {
        ArrayList<String> tmpList = new ArrayList<String>();
        int respCode = packHeader(tmpList, request);
        if (respCode < 0) {
            return respCode;
        }

        // end every packed message with ETX and its LRC checksum
        for (int i = 0; i < tmpList.size(); i++) {
            String entry = tmpList.get(i) + "\u0003";
            char lrc = POSLinkCommon.lrc(entry);
            String result = entry + lrc;
            list.add(result);
        }
        return 0;
    }

    private static String buildMerchantExt(BatchRequest request) {
        StringBuilder merExt = new StringBuilder("");
        merExt.append( PackUtil.packMultiMerchant(request.MultiMerchant) );

        String MMMID = POSLinkCommon.readFromExt(request.ExtData, "");
        if (!MMMID.isEmpty() && !merExt.toString().contains("")) {
            merExt.append("");
            merExt.append("=");
            merExt.append(MMMID);
            merExt.append("");
        }

        String MMMName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!MMMName.isEmpty() && !merExt.toString().contains("MM_NAME=")) {
            merExt.append("MM_NAME");
            merExt.append("=");
            merExt.append(MMMName);
            merExt.append("");
        }
        String extstr = "";
        if (!"".equals(merExt.toString())) {
            extstr = PackUtil.formatExtData( merExt.toString());
            return extstr;
        } else {
            return merExt.toString();
        }
    }

    private static int packHeader(ArrayList<String> list, BatchRequest request) {
        if (request == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        } else if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return -1000;
        }

        String batchCode = transTypeCode(request.TransType);
        if (batchCode.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return -1004;
        }

        String strData = batchCode + "\u001c";

        strData += "1.51";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        strData += buildTransBody(batchCode, request);
        list.add(strData);
        return 0;
    }

    private static String transTypeCode(int transType) {
        String result = "";
        String tmpTransType = Integer.toString(transType);
        for (int i = 0; i < POSLinkCommon.transTypeCodes.length; i++) {
            if (tmpTransType.compareTo(POSLinkCommon.transTypeCodes[i][0]) == 0) {
                result = POSLinkCommon.transTypeCodes[i][1];
                break;
            }
        }
        return result;
    }

    private static String buildTransBody(String batchCode, BatchRequest request) {
        String transBody = "";
        if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + request.Timestamp;
            transBody = transBody + "";
            transBody = transBody + buildMerchantExt(request);
        } else if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + request.Timestamp;
        } else if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + edcTypeName(request);
        } else if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + request.Timestamp;
        } else if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + request.SAFIndicator;
        } else if (batchCode.compareTo("") == 0) {
            transBody = transBody + "";
            transBody = transBody + request.SAFIndicator;
        } else if (batchCode.equals("")) {
            transBody = transBody + "";
            transBody = transBody + edcTypeName(request);
            transBody = transBody + "";
            transBody = transBody + POSLinkCommon.getPayType(request.PaymentType);
            transBody = transBody + "";
            transBody = transBody + POSLinkCommon.getCardType(request.CardType);
            transBody = transBody + "";
            transBody = transBody + request.RecordNum;
            transBody = transBody + "";
            transBody = transBody + request.RefNum;
            transBody = transBody + "";
            transBody = transBody + request.AuthCode;
            transBody = transBody + "";
            transBody = transBody + request.ECRRefNum;
            transBody = transBody + "";
            transBody = transBody + buildMerchantExt(request);
        }

        return transBody;
    }

    private static String edcTypeName(BatchRequest request) {
        String edcType;
        if (request.EDCType < 0 || request.EDCType >= POSLinkCommon.edcTypes.length) {
            edcType = "";
        } else {
            edcType = POSLinkCommon.edcTypes[request.EDCType];
        }
        return edcType;

    }
}
