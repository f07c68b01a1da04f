package com.pax.poslink;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PaxTerminal;

@RunWith(RobolectricTestRunner.class)
public class PosLinkTest {

    private static PosLink link(PaxTerminal terminal) {
        CommSetting setting = new CommSetting();
        setting.setType("TCP");
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(terminal.port()));
        // TimeOut is a public string field, set directly rather than through a setter like the
        // other settings.
        setting.TimeOut = "5000";
        PosLink link = new PosLink();
        link.SetCommSetting(setting);
        return link;
    }

    private static PaymentRequest sale(String cents) {
        PaymentRequest request = new PaymentRequest();
        // The Parse methods turn the textual names into the codes the request fields hold.
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = cents;
        request.ECRRefNum = "42";
        return request;
    }

    @Test
    public void saleIsPackedSentAndItsReplyUnpacked() throws Exception {
        try (PaxTerminal terminal = new PaxTerminal(5000)) {
            PosLink link = link(terminal);
            link.PaymentRequest = sale("1250");
            ProcessTransResult result = link.ProcessTrans();

            // result.Msg serves as the assertion message, so a failed exchange shows the library's
            // own reason.
            assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
            assertEquals("000000", link.PaymentResponse.ResultCode);
            assertEquals("1250", link.PaymentResponse.ApprovedAmount);
            assertEquals("A100001", link.PaymentResponse.AuthCode);
            assertEquals("1", link.PaymentResponse.RefNum);

            link.PaymentRequest = sale("9999");
            link.ProcessTrans();
            assertEquals("000100", link.PaymentResponse.ResultCode);
        }
    }

    @Test
    public void anUnreachableTerminalIsAnError() {
        CommSetting setting = new CommSetting();
        setting.setType("TCP");
        setting.setDestIP("127.0.0.1");
        // Nothing is expected to listen on local port 1, so the connection fails; the shorter
        // timeout bounds the wait if it hangs instead.
        setting.setDestPort("1");
        setting.TimeOut = "2000";
        PosLink link = new PosLink();
        link.SetCommSetting(setting);
        link.PaymentRequest = sale("100");
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, link.ProcessTrans().Code);
    }
}
