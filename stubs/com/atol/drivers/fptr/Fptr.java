// Stand-in for the Atol KKT driver (com.atol.drivers.fptr.Fptr), which no registry serves: a
// simulated fiscal register that keeps its checks, shifts, cash and printed lines in memory.
// Result codes follow the driver's convention: 0 success, a negative number an error.
package com.atol.drivers.fptr;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The department, tax number, position sum, text wrap, password and fiscal property setters accept
 * and drop their values here, while the real driver hands them to the device with the next
 * command; create does nothing, so no connection is ever opened.
 */
public class Fptr implements IFptr {
    public static final int MODE_SELECT = 0;
    public static final int MODE_REGISTRATION = 1;
    public static final int MODE_REPORT_Z = 3;
    public static final int RC_WRONG_MODE = -3801;
    public static final int RC_CHECK_CLOSED = -3804;
    public static final int RC_SHIFT_CLOSED = -3828;
    public static final int RC_PREVIOUS_CHECK_NOT_CLOSED = -3865;
    public static final int RC_NOT_ENABLED = -1;

    /** Shared by every driver instance, like the one register it stands in for. */
    public static final List<String> printedLines = new ArrayList<>();
    public static final List<String> fiscalDocuments = new ArrayList<>();
    public static double cashInDrawer;
    public static int drawerOpenings;
    private static int checkNumber;
    private static boolean shiftOpen;

    private String deviceSettings = "<settings><value name=\"BaudRate\">9600</value></settings>";
    private boolean enabled;
    private int mode = MODE_SELECT;
    private int checkType;
    private boolean checkOpen;
    private double checkTotal;
    private double paid;
    private int resultCode;
    private String caption = "";
    private String name = "";
    private double price;
    private double quantity;
    private double summ;
    private int typeClose;
    private int reportType;

    @Override public void create(Context context) { }

    @Override public void destroy() { enabled = false; }

    private int result(int rc) {
        resultCode = rc;
        return rc;
    }

    @Override public int put_Caption(String value) { caption = value; return result(0); }
    @Override public int put_CheckType(int value) { checkType = value; return result(0); }
    @Override public int put_Department(int value) { return result(0); }
    @Override public int put_DeviceEnabled(boolean value) { enabled = value; return result(0); }
    @Override public int put_DeviceSettings(String value) { deviceSettings = value; return result(0); }
    @Override public int put_FiscalPropertyNumber(int value) { return result(0); }
    @Override public int put_FiscalPropertyPrint(boolean value) { return result(0); }
    @Override public int put_FiscalPropertyType(int value) { return result(0); }
    @Override public int put_FiscalPropertyValue(String value) { return result(0); }
    @Override public int put_Mode(int value) { mode = value; return result(0); }
    @Override public int put_Name(String value) { name = value; return result(0); }
    @Override public int put_PositionSum(double value) { return result(0); }
    @Override public int put_Price(double value) { price = value; return result(0); }
    @Override public int put_Quantity(double value) { quantity = value; return result(0); }
    @Override public int put_ReportType(int value) { reportType = value; return result(0); }
    @Override public int put_Summ(double value) { summ = value; return result(0); }
    @Override public int put_TaxNumber(int value) { return result(0); }
    @Override public int put_TextWrap(int value) { return result(0); }
    @Override public int put_TypeClose(int value) { typeClose = value; return result(0); }
    @Override public int put_UserPassword(String value) { return result(0); }

    @Override public int GetStatus() { return result(enabled ? 0 : RC_NOT_ENABLED); }

    /**
     * Switches nothing: put_Mode has already set the mode, whereas the real driver changes the
     * device's mode only on this call.
     */
    @Override public int SetMode() { return result(enabled ? 0 : RC_NOT_ENABLED); }

    @Override public int ResetMode() { mode = MODE_SELECT; return result(0); }

    @Override public int PrintString() {
        if (!enabled) return result(RC_NOT_ENABLED);
        printedLines.add(caption);
        return result(0);
    }

    @Override public int OpenCheck() {
        if (mode != MODE_REGISTRATION) return result(RC_WRONG_MODE);
        if (checkOpen) return result(RC_PREVIOUS_CHECK_NOT_CLOSED);
        checkOpen = true;
        shiftOpen = true;
        checkTotal = 0;
        paid = 0;
        return result(0);
    }

    /** Registers one position at price × quantity, less the discount passed in Summ. */
    @Override public int Registration() {
        if (!checkOpen) return result(RC_CHECK_CLOSED);
        checkTotal += price * quantity - summ;
        fiscalDocuments.add("position " + name + " " + price + " x " + quantity);
        return result(0);
    }

    @Override public int WriteFiscalProperty() { return result(checkOpen || mode == MODE_REPORT_Z ? 0 : RC_CHECK_CLOSED); }

    @Override public int Payment() {
        if (!checkOpen) return result(RC_CHECK_CLOSED);
        paid += summ;
        if (typeClose == 0) cashInDrawer += checkType == 2 ? -summ : summ;
        return result(0);
    }

    @Override public int CloseCheck() {
        if (!checkOpen) return result(RC_CHECK_CLOSED);
        checkOpen = false;
        checkNumber++;
        fiscalDocuments.add((checkType == 2 ? "refund" : "sale") + " check " + checkNumber + " total " + checkTotal + " paid " + paid);
        return result(0);
    }

    @Override public int CancelCheck() {
        checkOpen = false;
        return result(0);
    }

    /** A cash in or out is a fiscal document: like a check, it opens the shift. */
    @Override public int CashIncome() {
        shiftOpen = true;
        cashInDrawer += summ;
        fiscalDocuments.add("cash in " + summ);
        return result(0);
    }

    @Override public int CashOutcome() {
        shiftOpen = true;
        cashInDrawer -= summ;
        fiscalDocuments.add("cash out " + summ);
        return result(0);
    }

    /** A Z report closes the shift; a second one finds it already closed. */
    @Override public int Report() {
        if (mode != MODE_REPORT_Z || reportType != 1) return result(RC_WRONG_MODE);
        if (!shiftOpen) return result(RC_SHIFT_CLOSED);
        shiftOpen = false;
        fiscalDocuments.add("z report");
        return result(0);
    }

    @Override public int OpenDrawer() { drawerOpenings++; return result(0); }

    @Override public int FullCut() { printedLines.add("--- full cut ---"); return result(0); }

    @Override public int PartialCut() { printedLines.add("--- partial cut ---"); return result(0); }

    @Override public String get_BadParamDescription() { return ""; }
    /**
     * A fixed 32 here; the real driver reports the connected device's line width.
     */
    @Override public int get_CharLineLength() { return 32; }
    @Override public int get_CheckNumber() { return checkNumber; }
    @Override public String get_DeviceSettings() { return deviceSettings; }
    @Override public int get_ResultCode() { return resultCode; }
    @Override public String get_ResultDescription() { return resultCode == 0 ? "Ошибок нет" : "Ошибка " + resultCode; }
    /**
     * A fixed serial number, where the real driver reads the device's own.
     */
    @Override public String get_SerialNumber() { return "00000000000001"; }
}
