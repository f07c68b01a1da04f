// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import com.pax.poslink.internal.PackUtil;
import com.pax.poslink.util.KillNullUtil;

import java.util.ArrayList;

/**
 * Packs a payment: the tender's command (T00 credit, T02 debit, ... in tender order from T00),
 * version, the transaction type code, then the amount part (Amount US TipAmt), the account part,
 * the trace part (ECRRefNum US OrigRefNum US AuthCode) and ExtData, each separated by FS.
 */
class PaymentPacker {
    static int pack(PaymentRequest request, ArrayList<String> list) {
        if (request == null) {
            return -998;
        }
        if (request.TransType < 0 || request.TransType >= POSLinkCommon.m.length) {
            return -1000;
        }
        if (request.TenderType < 1 || request.TenderType >= POSLinkCommon.f.length) {
            return -1001;
        }
        try {
            KillNullUtil.killNull(request);
        } catch (IllegalAccessException e) {
            Log.exceptionLog(e);
        }
        String command = String.format("T%02d", (request.TenderType - 1) * 2);
        StringBuilder out = new StringBuilder();
        int code = PackUtil.packRequest(String.valueOf(request.TransType), command, request, out, (r, b) -> {
            b.append(PackUtil.FS).append(String.format("%02d", r.TransType));
            b.append(PackUtil.FS).append(r.Amount).append(PackUtil.US).append(r.TipAmt);
            b.append(PackUtil.FS);
            b.append(PackUtil.FS).append(r.ECRRefNum).append(PackUtil.US).append(r.OrigRefNum).append(PackUtil.US).append(r.AuthCode);
            b.append(PackUtil.FS).append(r.ExtData);
            return 0;
        });
        if (code == 0) {
            list.add(out.toString());
        }
        return code;
    }
}
