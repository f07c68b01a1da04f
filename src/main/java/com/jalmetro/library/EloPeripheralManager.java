/*
 * Wraps the ELOPeripheralManager system service, fetched with getSystemService("elo"), and groups
 * its calls by peripheral: barcode reader, cash drawer, CFD, printer, USB_TTY, GPIO, idle mode,
 * USB ports, PoE, brightness and UART. Most methods forward to a sub-API object on that service.
 * Where a RemoteException is caught, the method logs it and returns a fixed fallback such as
 * false, true, -1, 0 or null. Events come back through the private PeripheralListener, which
 * forwards selected barcode and GPIO events to the EloPeripheralEventListener passed to the
 * constructor. That listener is registered by OnResume and removed by OnPause, so events flow only
 * between those calls.
 */
package com.jalmetro.library;

import android.content.Context;
import android.elo.peripheral.ELOPeripheralEventListener;
import android.elo.peripheral.ELOPeripheralManager;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 *
 * ELO Peripheral Manager Class
 *
 */
public class EloPeripheralManager {

    private static final String TAG = "Elo";
    private static final String TAG_TITLE = "[Peripheral Manager] ";
    /**
     * Returned and logged by getVersion; the constructor calls getVersion only for that log line.
     */
    private static final String VERSION = "1.1.7";

    /**
     * Flag bits meant to be ORed, one from each group. The P_ values share bit 8; ODD and MARK add
     * bit 9, and MARK and SPACE add bit 30. STOP_2 sets bit 6, and the CS values use bits 4 and 5
     * with values 0 to 3. For example, SERIAL_FLAG_CS8 | SERIAL_FLAG_P_EVEN | SERIAL_FLAG_STOP_2
     * is 0x30 | 0x100 | 0x40 = 0x170.
     */
    public static final int SERIAL_FLAG_P_NONE = 0;
    public static final int SERIAL_FLAG_P_MARK = 1<<30 | 1<<8 | 1<<9;
    public static final int SERIAL_FLAG_P_SPACE = 1<<30 | 1<<8;
    public static final int SERIAL_FLAG_P_ODD = 1<<8 | 1<<9;
    public static final int SERIAL_FLAG_P_EVEN = 1<<8;
    public static final int SERIAL_FLAG_STOP_1 = 0;
    public static final int SERIAL_FLAG_STOP_2 = 1<<6;
    public static final int SERIAL_FLAG_CS5 = 0;
    public static final int SERIAL_FLAG_CS6 = 1<<4;
    public static final int SERIAL_FLAG_CS7 = 2<<4;
    public static final int SERIAL_FLAG_CS8 = 3<<4;

    public static final String ACTION_POE_CHANGED = "android.intent.action.POE_STATE";
    private ELOPeripheralManager mEloManager = null;

    public static final String  BCR_ID_1D = "alextonymark000000";
    public static final String  BCR_ID_2D = "Honeywell Imaging & Mobility";

    private ELOPeripheralEventListener mListener;
    private EloPeripheralEventListener eventLister;

    public EloPeripheralManager(Context context, EloPeripheralEventListener listener) {
        mEloManager = (ELOPeripheralManager)context.getSystemService("elo");
        // The listener is only created here; it is not registered until OnResume is called.
        mListener = new PeripheralListener();
        eventLister = listener;
        // Field initializers, including mUsbPortCtl = null, run before this constructor body, so
        // the UsbPort assigned here is the one getUsbPortCtl returns.
        mUsbPortCtl = new UsbPort(mEloManager);
        Log.d(TAG, TAG_TITLE + "Constructor");
        getVersion();
    }

    /**
     * The caller must pair OnResume and OnPause; without OnResume, no PeripheralListener callback
     * reaches eventLister.
     */
    public void OnPause(){
        mEloManager.unregisterListener(mListener);
    }
    public void OnResume(){
        mEloManager.registerListener(mListener);
    }

    public String getVersion() {
        Log.d(TAG, TAG_TITLE + "SDK API's middle layer version: " + VERSION);
        return VERSION;
    }

    public void activeBcr() {
        try {
            // Remote failures are only logged, so callers get no sign that the barcode reader
            // state did not change.
            mEloManager.mBCR_APIs.activeBCR();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void disactiveBcr() {
        try {
            mEloManager.mBCR_APIs.disactiveBCR();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public boolean isBcrOn() {
        // False is the fallback when the remote call fails, so a failure reads as off.
        boolean ret = false;
        try {
            ret = mEloManager.mBCR_APIs.isBCROn();
        }
        catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    //For Cashdrawer
    public void openCd() {
        try {
            mEloManager.mCD_APIs.openCD();
        } catch(RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public boolean isCdOpen() {
        // Starts at true, so a failed remote query reports the drawer as open.
        boolean ret = true;
        try {
            ret = mEloManager.mCD_APIs.isCDOpen();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    public void isCdOpenAsync() {
        try {
            // Only issues the request and returns nothing to the caller.
            mEloManager.mCD_APIs.isCDOpenAsync();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    //For CFD
    public void setCfdBaudrate(int baudRate) {
        // Each CFD method passes its arguments through unchanged and only logs a RemoteException.
        try {
            mEloManager.mCFD_APIs.setCFDBaudrate(baudRate);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void setCfdBacklight(boolean bON) {
        try {
            mEloManager.mCFD_APIs.setCFDBacklight(bON);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void setCfdAllPixels(boolean bON) {
        try {
            mEloManager.mCFD_APIs.setCFDAllPixels(bON);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void setCfdOneCharPixels(boolean bON) {
        try {
            mEloManager.mCFD_APIs.setCFDOneCharPixels(bON);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void clearCfdDisplay() {
        try {
            mEloManager.mCFD_APIs.clearCFDDisplay();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void setCfdText(int option, String strText) {
        try {
            mEloManager.mCFD_APIs.setCFDText(option, strText);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void setCfdShiftDisplay(int option) {
        try {
            mEloManager.mCFD_APIs.setCFDShiftDisplay(option);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public void showCfdFWVersion() {
        try {
            mEloManager.mCFD_APIs.showCFDFWVersion();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    //For Printer
    /**
     *  Open printer interface.
     * @param pathname device node.
     * @param flags open flags.
     * @param parity parity mode.
     * @return -1 if the remote call failed, otherwise the value returned by the printer service
     */
    public int openPrinter(String pathname, int flags, int parity) {
        int ret = -1;
        try {
            ret = mEloManager.mPrinter_APIs.openPrinter(pathname, flags, parity);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    /**
     *  Close printer interface.
     * @param fd file descriptor. Ignored when -1.
     */
    public void closePrinter(int fd) {
        // -1 is the value openPrinter returns on failure, so passing a failed open result here is
        // a no-op rather than a remote call.
        if (fd == -1) {
            return;
        }

        try {
            mEloManager.mPrinter_APIs.closePrinter(fd);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    /**
     *  Read data from printer interface.
     * @param fd file descriptor. Ignored when -1.
     * @param buf read data buffer.
     * @return actually read data size, or -1 on failure
     */
    public int readPrinter(int fd, byte[] buf) {
        int ret = -1;
        // Same -1 guard as closePrinter; the result is then -1 both for a bad descriptor and for a
        // failed remote call.
        if (fd == -1) {
            return ret;
        }

        try {
            ret = mEloManager.mPrinter_APIs.readPrinter(fd, buf);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    /**
     *  Write data to printer interface.
     * @param fd file descriptor. Ignored when -1.
     * @param buf write data buffer.
     * @param nLen write data size
     */
    public void writePrinter(int fd, byte[] buf, int nLen) {
        if (fd == -1) {
            return;
        }

        try {
            mEloManager.mPrinter_APIs.writePrinter(fd, buf, nLen);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    //For USB_TTY
    public String[] ttyUSB_getDevicesList() {
        // Null on RemoteException, so callers must check it before iterating.
        String[] strRet = null;

        try {
            strRet = mEloManager.mTTYUSB_APIs.ttyUSB_getDevicesList();
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return strRet;
    }

    public int ttyUSB_open(String pathname, int flags, int parity) {
        // Same pattern as the printer methods: -1 on failure, and the close, read and write
        // methods below skip fd -1 without a remote call.
        int ret = -1;
        try {
            ret = mEloManager.mTTYUSB_APIs.ttyUSB_open(pathname, flags, parity);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    public void ttyUSB_close(int fd) {
        if (fd == -1) {
            return;
        }

        try {
            mEloManager.mTTYUSB_APIs.ttyUSB_close(fd);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    public int ttyUSB_read(int fd, byte[] buf) {
        int ret = -1;
        if (fd == -1) {
            return ret;
        }

        try {
            ret = mEloManager.mTTYUSB_APIs.ttyUSB_read(fd, buf);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }

        return ret;
    }

    public void ttyUSB_write(int fd, byte[] buf, int nLen) {
        if (fd == -1) {
            return;
        }

        try {
            mEloManager.mTTYUSB_APIs.ttyUSB_write(fd, buf, nLen);
        } catch (RemoteException ex) {
            Log.e(TAG, "RemoteException, ex: " + ex);
        }
    }

    /*-------------------------
             * GPIO Interface
             -------------------------*/
    public static final String GPIO_INPUT_1	= "extio1";
    public static final String GPIO_INPUT_2	= "extio2";
    /**
     * pullGpioHigh and pullGpioLow both target this id; onGPIO_StateChange parses the number after
     * the extio prefix of ids in this form.
     */
    public static final String GPIO_OUT 	= "extio3";

    /**
     * Always drives GPIO_OUT, which is extio3. Failures are logged as errors, and the debug log
     * line appears only on success.
     */
    public void pullGpioHigh() {
        try {
            mEloManager.mGPIO_APIs.pullHighGPIO(GPIO_OUT);
            Log.d(TAG, TAG_TITLE + "Pull High");
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public void pullGpioLow() {
        try {
            mEloManager.mGPIO_APIs.pullLowGPIO(GPIO_OUT);
            Log.d(TAG, TAG_TITLE + "Pull Low");
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
    }

    public String[] getGpioInterafces(){
        String[] strRet = null;
        // Unlike the other wrappers, this one catches a RemoteException without logging it and
        // returns null.
        try {
            strRet = mEloManager.mGPIO_APIs.getGPIOInterafces();
        }
        catch (RemoteException e) {
        }
        return strRet;
    }

    public int getGpio(String strGpioId){
        // 0 is the fallback on failure, which looks the same as a pin that reads 0.
        int ret = 0;
        try {
            ret = mEloManager.mGPIO_APIs.getGPIO(strGpioId);
            Log.d(TAG, TAG_TITLE + "getGpio(" + strGpioId + "): " + ret);
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return ret;
    }

    /*-------------------------
     * Idle Mode APIs
     -------------------------*/
    public boolean activeIdleMode()
    {
        // The idle-mode, location, property, input-event and UART-switch calls forward straight to
        // the service with no local exception handling.
        return mEloManager.mIDLE_APIs.activeIdleMode();
    }

    public boolean disactiveIdleMode()
    {
        return  mEloManager.mIDLE_APIs.disactiveIdleMode();
    }

    public void setFakeLocation(double latitude, double longitude) {
        mEloManager.setFakeLocation(latitude, longitude);
    }

    public void setSysProperty(String sysProperty, String value)
    {
        mEloManager.setSysProperty(sysProperty, value);
    }

    public void enableInputEvents() {
        mEloManager.enableInputEvents();
    }

    public void disableInputEvents() {
        mEloManager.disableInputEvents();
    }

    public boolean isUartOn() {
        // False is returned when the remote query fails.
        boolean bRet = false;
        try {
            bRet = mEloManager.isUARTOn();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException, ex: " + e);
        }
        return bRet;
    }

    public void switchUart(boolean isON) {
        mEloManager.switchUART(isON);
    }

    /**
     * Inner class that holds the service reference; getUsbPortCtl exposes the instance built in
     * the constructor. Port ids are one-based, from USER_USB_PORT1 up to MAX_USB_PORT, which is 6.
     */
    public class UsbPort {
        private ELOPeripheralManager mManager;
        public final static int MAX_USB_PORT = 6;
        public final static int USER_USB_PORT1 = 1;
        public final static int USER_USB_PORT2 = 2;
        public final static int USER_USB_PORT3 = 3;
        public final static int USER_USB_PORT4 = 4;
        public final static int USER_USB_PORT5 = 5;
        public final static int USER_USB_PORT6 = 6;

        public UsbPort(ELOPeripheralManager manager) {
            mManager = manager;
        }

        /**
         * The Message and the other arguments are passed through unchanged to the service.
         */
        public void enableUsbPort(int usbPortId, boolean bEnable, Message msg) {
            mManager.mUsbPort_APIs.enableUsbPort(usbPortId, bEnable, msg);
        }

        public void enableAllUsbPorts(boolean bEnable, Message msg) {
            mManager.mUsbPort_APIs.enableAllUsbPorts(bEnable, msg);
        }

        public boolean isUsbPortEnabled(int usbPortId) {
            return mManager.mUsbPort_APIs.isUsbPortEnabled(usbPortId);
        }

        public boolean[] getUsbPortStatus() {
            return mManager.mUsbPort_APIs.getUsbPortStatus();
        }
    }
    private UsbPort mUsbPortCtl = null;
    public UsbPort getUsbPortCtl() {
        return mUsbPortCtl;
    }

    public boolean isPoeOn() {
        // The PoE and brightness calls also forward directly without a try block.
        return mEloManager.mPoE_APIs.isPoeOn();
    }

    public void setBrightness(int brightness) {
        mEloManager.setBrightness(brightness);
    }

    public void enableBrightnessTimer(boolean bEnable) {
        mEloManager.enableBrightnessTimer(bEnable);
    }

    /**
     * The five ints go to the service unchanged; this class gives them no meaning.
     */
    public void setBrightnessTimer(int param1, int param2, int param3, int param4, int param5) {
        mEloManager.setBrightnessTimer(param1, param2, param3, param4, param5);
    }

    /*--------------------------------------------------------------------------
     * Peripheral Event Listener Implementation
     *--------------------------------------------------------------------------*/
    private class PeripheralListener extends ELOPeripheralEventListener{

        public void onBCR_StateChange(int state, String data){
            // States 1, 2 and 4 are forwarded to eventLister with the raw data string. State 8 is
            // only logged, and any other value is logged as an error and dropped.
            switch(state)
            {
                case 1:
                    eventLister.onEvent(state, data);
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_CONNECTION");
                    break;
                case 2:
                    eventLister.onEvent(state, data);
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DEVICE_DISCONNECTION");
                    break;
                case 4:
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_DATA_RECEIVIED; data: " + data);
                    eventLister.onEvent(state, data);
                    break;
                case 8:
                    Log.w(TAG, TAG_TITLE + "BCR_STATE_PIN_AUTO_DISABLE");
                    break;
                default:
                    Log.e(TAG, TAG_TITLE + "Error; state: " + state + ", data: " + data);
            }
        }

        @Override
        public void onGPIO_StateChange(int state, String data) {
            Log.w(TAG, TAG_TITLE + "onGPIO_StateChange; data: " + data + " state: " + state);

            int iStrLen = 0;

            // Strips the five-character extio prefix: "extio2" leaves "2" and produces an event
            // (2, state), and "extio10" leaves "10".
            iStrLen = "extio".length();
            // GPIO in
            String tempString = data.substring(iStrLen);
            // Data that is too short or not numeric makes substring or parseInt throw: "extio"
            // alone leaves "" and parseInt throws NumberFormatException. Null data fails earlier,
            // at substring.
            int variable = Integer.parseInt(tempString);
            // Only ids 1, 2 and 10 reach eventLister, through the onEvent overload taking an int
            // state; "extio3" parses to 3 and is dropped.
            switch(variable) {
                case 1:
                    eventLister.onEvent(variable, state);
                    break;
                case 2:
                    eventLister.onEvent(variable, state);
                    break;
                case 10:
                    eventLister.onEvent(variable, state);
                    break;
            }

        }
    }
}
