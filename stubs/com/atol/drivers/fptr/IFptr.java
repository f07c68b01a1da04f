// Stand-in for the Atol KKT driver interface (com.atol.drivers.fptr.IFptr), which no registry serves.
package com.atol.drivers.fptr;

import android.content.Context;

public interface IFptr {
    void create(Context context);

    void destroy();

    int put_Caption(String value);

    int put_CheckType(int value);

    int put_Department(int value);

    int put_DeviceEnabled(boolean value);

    int put_DeviceSettings(String value);

    int put_FiscalPropertyNumber(int value);

    int put_FiscalPropertyPrint(boolean value);

    int put_FiscalPropertyType(int value);

    int put_FiscalPropertyValue(String value);

    int put_Mode(int value);

    int put_Name(String value);

    int put_PositionSum(double value);

    int put_Price(double value);

    int put_Quantity(double value);

    int put_ReportType(int value);

    int put_Summ(double value);

    int put_TaxNumber(int value);

    int put_TextWrap(int value);

    int put_TypeClose(int value);

    int put_UserPassword(String value);

    int CancelCheck();

    int CashIncome();

    int CashOutcome();

    int CloseCheck();

    int FullCut();

    int GetStatus();

    int OpenCheck();

    int OpenDrawer();

    int PartialCut();

    int Payment();

    int PrintString();

    int Registration();

    int Report();

    int ResetMode();

    int SetMode();

    int WriteFiscalProperty();

    String get_BadParamDescription();

    int get_CharLineLength();

    int get_CheckNumber();

    String get_DeviceSettings();

    int get_ResultCode();

    String get_ResultDescription();

    String get_SerialNumber();

}
