// Stand-in for the Multisoft FiscalCore AIDL (com.fiscal.driver.remote.FiscalCore), which no
// registry serves: the fiscal register service's interface with the members the app calls. A
// failed call reports its error to the callback instead of throwing.
package com.fiscal.driver.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.device.fiscal.core.FiscalExceptionCallback;

import java.util.List;

public interface FiscalCore extends IInterface {
    void addItem(String cashier, String inn, String regNum, int tax, int opMode, boolean gambling, boolean lottery, int agent, FiscalExceptionCallback callback) throws RemoteException;

    void cancelReceipt(FiscalExceptionCallback callback) throws RemoteException;

    void feedPaper(FiscalExceptionCallback callback) throws RemoteException;

    String getContractorTelNum(FiscalExceptionCallback callback) throws RemoteException;

    int getDailyCount(FiscalExceptionCallback callback) throws RemoteException;

    int getDocumentCount(FiscalExceptionCallback callback) throws RemoteException;

    String getFnServerAddress(FiscalExceptionCallback callback) throws RemoteException;

    String getOfdHostname(FiscalExceptionCallback callback) throws RemoteException;

    String getOfdInn(FiscalExceptionCallback callback) throws RemoteException;

    String getOfdName(FiscalExceptionCallback callback) throws RemoteException;

    int getOfdPort(FiscalExceptionCallback callback) throws RemoteException;

    String getOrgAddress(FiscalExceptionCallback callback) throws RemoteException;

    String getOrgName(FiscalExceptionCallback callback) throws RemoteException;

    String getPayAgentOperation(FiscalExceptionCallback callback) throws RemoteException;

    String getPayAgentTelNum(FiscalExceptionCallback callback) throws RemoteException;

    String getPhysicalAddress(FiscalExceptionCallback callback) throws RemoteException;

    String getReceiptCheckUri(FiscalExceptionCallback callback) throws RemoteException;

    String getSenderEmail(FiscalExceptionCallback callback) throws RemoteException;

    int getState(FiscalExceptionCallback callback) throws RemoteException;

    String getTaxIdCashier(FiscalExceptionCallback callback) throws RemoteException;

    int getTaxRateCount(FiscalExceptionCallback callback) throws RemoteException;

    String getTransferOperAddress(FiscalExceptionCallback callback) throws RemoteException;

    String getTransferOperName(FiscalExceptionCallback callback) throws RemoteException;

    String getTransferOperTaxId(FiscalExceptionCallback callback) throws RemoteException;

    String getTransferOperTelNum(FiscalExceptionCallback callback) throws RemoteException;

    String getVendingSerial(FiscalExceptionCallback callback) throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isReady() throws RemoteException;

    void printFooter(FiscalExceptionCallback callback) throws RemoteException;

    void printHeader(FiscalExceptionCallback callback) throws RemoteException;

    void printItem(int correctionReason, String cashier, String inn, String regNum, int tax, int opMode, boolean gambling, boolean lottery, int agent, FiscalExceptionCallback callback) throws RemoteException;

    void printReceipt(int operationType, String cash, String card, String credit, String advance, String exchange, int tax, int correctionType, String docName, String docDate, String docNumber, FiscalExceptionCallback callback) throws RemoteException;

    void printText(int align, String text, FiscalExceptionCallback callback) throws RemoteException;

    void printTextWithAlign(int align, String text, String name, FiscalExceptionCallback callback) throws RemoteException;

    void resetDisplay(FiscalExceptionCallback callback) throws RemoteException;

    void resetFiscalMemory(FiscalExceptionCallback callback) throws RemoteException;

    void sendCommandList(List<String> lines, FiscalExceptionCallback callback) throws RemoteException;

    void sendLines(List<String> lines, FiscalExceptionCallback callback) throws RemoteException;

    void setAccessKey(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setActivationKey(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setBaudRate(int value, FiscalExceptionCallback callback) throws RemoteException;

    void setBusinessName(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCashierName(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCompanyName(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCurrencyCode(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCustomTag(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCustomerInfo(String quantity, String price, String name, String unit, FiscalExceptionCallback callback) throws RemoteException;

    void setCustomerName(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setCustomerTaxId(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setDebug(boolean debug, FiscalExceptionCallback callback) throws RemoteException;

    void setDensity(int value, FiscalExceptionCallback callback) throws RemoteException;

    void setEmail(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setFieldValue(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setFooterNote(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setFooterText(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setHeaderText(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setInvoiceHeader(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setLanguage(int value, FiscalExceptionCallback callback) throws RemoteException;

    void setLineSpacing(int value, FiscalExceptionCallback callback) throws RemoteException;

    void setLogin(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setParameter(int tag, String value, FiscalExceptionCallback callback) throws RemoteException;

    void setPassword(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setPhoneNumber(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setPrinterName(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setReceiptTitle(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setReference(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setSessionToken(String value, FiscalExceptionCallback callback) throws RemoteException;

    void setTimeout(int value, FiscalExceptionCallback callback) throws RemoteException;

    void startPayment(FiscalExceptionCallback callback) throws RemoteException;

    void unlockDevice(FiscalExceptionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements FiscalCore {
        /**
         * Unlike an AIDL-generated Stub, which wraps a binder from another process in a Proxy,
         * this stub returns null for any binder that is not itself a FiscalCore object, such as
         * one handed back by a service bound in another app. It also defines no onTransact, so
         * incoming transactions reach Binder's default onTransact rather than being dispatched to
         * these methods.
         */
        public static FiscalCore asInterface(IBinder binder) {
            return binder instanceof FiscalCore ? (FiscalCore) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
