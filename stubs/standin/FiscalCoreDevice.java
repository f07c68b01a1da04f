// Stand-in for the Multisoft fiscal register service (package com.multisoft.drivers.fiscalcore):
// a simulated register bound in place of the real service. It keeps the printed lines, the
// receipt and document counters and every value the app sets, and reads them back.
package standin;

import com.device.fiscal.core.FiscalExceptionCallback;
import com.fiscal.driver.remote.FiscalCore;
import com.fiscal.driver.remote.LcdInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiscalCoreDevice extends FiscalCore.Stub {
    public final List<String> printed = new ArrayList<>();
    public final Map<String, String> values = new HashMap<>();
    public int documentCount;
    public int dailyCount;
    private boolean receiptOpen;
    private int ofdPort;

    /** The customer display of the same register. */
    public static class Display extends LcdInterface.LcdStub {
        public String shown;

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void showText(String text) {
            shown = text;
        }
    }

    @Override
    public void addItem(String cashier, String inn, String regNum, int tax, int opMode, boolean gambling, boolean lottery, int agent, FiscalExceptionCallback callback) {
        values.put("registered", regNum);
    }

    @Override
    public void cancelReceipt(FiscalExceptionCallback callback) {
        receiptOpen = false;
        printed.add("--- receipt cancelled ---");
    }

    @Override
    public void feedPaper(FiscalExceptionCallback callback) {
        printed.add("");
    }

    @Override
    public String getContractorTelNum(FiscalExceptionCallback callback) {
        return values.get("contractor_tel_num");
    }

    @Override
    public int getDailyCount(FiscalExceptionCallback callback) {
        return dailyCount;
    }

    @Override
    public int getDocumentCount(FiscalExceptionCallback callback) {
        return documentCount;
    }

    @Override
    public String getFnServerAddress(FiscalExceptionCallback callback) {
        return values.get("fn_server_address");
    }

    @Override
    public String getOfdHostname(FiscalExceptionCallback callback) {
        return values.get("ofd_hostname");
    }

    @Override
    public String getOfdInn(FiscalExceptionCallback callback) {
        return values.get("ofd_inn");
    }

    @Override
    public String getOfdName(FiscalExceptionCallback callback) {
        return values.get("ofd_name");
    }

    @Override
    public int getOfdPort(FiscalExceptionCallback callback) {
        return ofdPort;
    }

    @Override
    public String getOrgAddress(FiscalExceptionCallback callback) {
        return values.get("org_address");
    }

    @Override
    public String getOrgName(FiscalExceptionCallback callback) {
        return values.get("org_name");
    }

    @Override
    public String getPayAgentOperation(FiscalExceptionCallback callback) {
        return values.get("pay_agent_operation");
    }

    @Override
    public String getPayAgentTelNum(FiscalExceptionCallback callback) {
        return values.get("pay_agent_tel_num");
    }

    @Override
    public String getPhysicalAddress(FiscalExceptionCallback callback) {
        return values.get("physical_address");
    }

    @Override
    public String getReceiptCheckUri(FiscalExceptionCallback callback) {
        return values.get("receipt_check_uri");
    }

    @Override
    public String getSenderEmail(FiscalExceptionCallback callback) {
        return values.get("sender_email");
    }

    @Override
    public int getState(FiscalExceptionCallback callback) {
        return receiptOpen ? 1 : 2;
    }

    @Override
    public String getTaxIdCashier(FiscalExceptionCallback callback) {
        return values.get("tax_id_cashier");
    }

    @Override
    public int getTaxRateCount(FiscalExceptionCallback callback) {
        return 6;
    }

    @Override
    public String getTransferOperAddress(FiscalExceptionCallback callback) {
        return values.get("transfer_oper_address");
    }

    @Override
    public String getTransferOperName(FiscalExceptionCallback callback) {
        return values.get("transfer_oper_name");
    }

    @Override
    public String getTransferOperTaxId(FiscalExceptionCallback callback) {
        return values.get("transfer_oper_tax_id");
    }

    @Override
    public String getTransferOperTelNum(FiscalExceptionCallback callback) {
        return values.get("transfer_oper_tel_num");
    }

    @Override
    public String getVendingSerial(FiscalExceptionCallback callback) {
        return values.get("vending_serial");
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void printFooter(FiscalExceptionCallback callback) {
        receiptOpen = false;
        documentCount++;
        dailyCount++;
        printed.add("--- end of receipt " + dailyCount + " ---");
    }

    @Override
    public void printHeader(FiscalExceptionCallback callback) {
        receiptOpen = true;
        printed.add("--- receipt ---");
    }

    @Override
    public void printItem(int correctionReason, String cashier, String inn, String regNum, int tax, int opMode, boolean gambling, boolean lottery, int agent, FiscalExceptionCallback callback) {
        values.put("registered", regNum);
        documentCount++;
    }

    @Override
    public void printReceipt(int operationType, String cash, String card, String credit, String advance, String exchange, int tax, int correctionType, String docName, String docDate, String docNumber, FiscalExceptionCallback callback) {
        documentCount++;
        printed.add("correction receipt " + cash + " " + card);
    }

    @Override
    public void printText(int align, String text, FiscalExceptionCallback callback) {
        printed.add(text);
    }

    @Override
    public void printTextWithAlign(int align, String text, String name, FiscalExceptionCallback callback) {
        printed.add(text + " " + name);
    }

    @Override
    public void resetDisplay(FiscalExceptionCallback callback) {
        // The register's own display shows nothing here; the customer display is Display.
    }

    @Override
    public void resetFiscalMemory(FiscalExceptionCallback callback) {
        values.clear();
        documentCount = 0;
        dailyCount = 0;
    }

    @Override
    public void sendCommandList(List<String> lines, FiscalExceptionCallback callback) {
        values.put("header_lines", String.valueOf(lines));
    }

    @Override
    public void sendLines(List<String> lines, FiscalExceptionCallback callback) {
        values.put("trailer_lines", String.valueOf(lines));
    }

    @Override
    public void setAccessKey(String value, FiscalExceptionCallback callback) {
        values.put("access_key", String.valueOf(value));
    }

    @Override
    public void setActivationKey(String value, FiscalExceptionCallback callback) {
        values.put("activation_key", String.valueOf(value));
    }

    @Override
    public void setBaudRate(int value, FiscalExceptionCallback callback) {
        values.put("baud_rate", String.valueOf(value));
    }

    @Override
    public void setBusinessName(String value, FiscalExceptionCallback callback) {
        values.put("business_name", String.valueOf(value));
    }

    @Override
    public void setCashierName(String value, FiscalExceptionCallback callback) {
        values.put("cashier_name", String.valueOf(value));
    }

    @Override
    public void setCompanyName(String value, FiscalExceptionCallback callback) {
        values.put("company_name", String.valueOf(value));
    }

    @Override
    public void setCurrencyCode(String value, FiscalExceptionCallback callback) {
        values.put("currency_code", String.valueOf(value));
    }

    @Override
    public void setCustomTag(String value, FiscalExceptionCallback callback) {
        values.put("custom_tag", String.valueOf(value));
    }

    @Override
    public void setCustomerInfo(String quantity, String price, String name, String unit, FiscalExceptionCallback callback) {
        printed.add(name + " " + quantity + " x " + price);
    }

    @Override
    public void setCustomerName(String value, FiscalExceptionCallback callback) {
        values.put("customer_name", String.valueOf(value));
    }

    @Override
    public void setCustomerTaxId(String value, FiscalExceptionCallback callback) {
        values.put("customer_tax_id", String.valueOf(value));
    }

    @Override
    public void setDebug(boolean debug, FiscalExceptionCallback callback) {
        values.put("debug", String.valueOf(debug));
    }

    @Override
    public void setDensity(int value, FiscalExceptionCallback callback) {
        values.put("density", String.valueOf(value));
    }

    @Override
    public void setEmail(String value, FiscalExceptionCallback callback) {
        values.put("email", String.valueOf(value));
    }

    @Override
    public void setFieldValue(String value, FiscalExceptionCallback callback) {
        values.put("field_value", String.valueOf(value));
    }

    @Override
    public void setFooterNote(String value, FiscalExceptionCallback callback) {
        values.put("footer_note", String.valueOf(value));
    }

    @Override
    public void setFooterText(String value, FiscalExceptionCallback callback) {
        values.put("footer_text", String.valueOf(value));
    }

    @Override
    public void setHeaderText(String value, FiscalExceptionCallback callback) {
        values.put("header_text", String.valueOf(value));
    }

    @Override
    public void setInvoiceHeader(String value, FiscalExceptionCallback callback) {
        values.put("invoice_header", String.valueOf(value));
    }

    @Override
    public void setLanguage(int value, FiscalExceptionCallback callback) {
        ofdPort = value;
    }

    @Override
    public void setLineSpacing(int value, FiscalExceptionCallback callback) {
        values.put("line_spacing", String.valueOf(value));
    }

    @Override
    public void setLogin(String value, FiscalExceptionCallback callback) {
        values.put("login", String.valueOf(value));
    }

    @Override
    public void setParameter(int tag, String value, FiscalExceptionCallback callback) {
        values.put("tag" + tag, value);
    }

    @Override
    public void setPassword(String value, FiscalExceptionCallback callback) {
        values.put("password", String.valueOf(value));
    }

    @Override
    public void setPhoneNumber(String value, FiscalExceptionCallback callback) {
        values.put("phone_number", String.valueOf(value));
    }

    @Override
    public void setPrinterName(String value, FiscalExceptionCallback callback) {
        values.put("printer_name", String.valueOf(value));
    }

    @Override
    public void setReceiptTitle(String value, FiscalExceptionCallback callback) {
        values.put("receipt_title", String.valueOf(value));
    }

    @Override
    public void setReference(String value, FiscalExceptionCallback callback) {
        values.put("reference", String.valueOf(value));
    }

    @Override
    public void setSessionToken(String value, FiscalExceptionCallback callback) {
        values.put("session_token", String.valueOf(value));
    }

    @Override
    public void setTimeout(int value, FiscalExceptionCallback callback) {
        values.put("timeout", String.valueOf(value));
    }

    @Override
    public void startPayment(FiscalExceptionCallback callback) {
        printed.add("payment");
    }

    @Override
    public void unlockDevice(FiscalExceptionCallback callback) {
        values.put("unlocked", "true");
    }

}
