package com.ixtavex.ypos.terminal.hardware.cideasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import java.util.HashMap;
import java.util.Iterator;

public class CidEasyBridge {

	public static final String LOG_TAG = "CID Easy Bridge";
	private static final String ACTION_USB_PERMISSION = "com.android.easyposterminal.USB_PERMISSION";

	public interface CidEasyBridgeListener {
		void onCliReceived(char port, String dateandTime, String callerId);

		void onDeviceArrival();

		void onDeviceRemove();

		void onLogCalled(String str);
	}

	private UsbManager _usbManager;
	private UsbDevice _usbDevice;
	private String _devicePath;
	private volatile boolean _readingThreadStop;

	private byte[] ackBytes = new byte[]{65, 67, 75, 13, 10}; // ['A', 'C', 'K', 0x0D, 0x0A];
	private byte[] dckBytes = new byte[]{68, 67, 75, 13, 10}; // ['D', 'C', 'K', 0x0D, 0x0A];
	private byte[] nakBytes = new byte[]{78, 65, 75, 13, 10}; // ['N', 'A', 'K', 0x0D, 0x0A];

	private final Object _locker = new Object();
	private volatile boolean _receiverRegistered = false;
	private Thread _readingThread = null;
	private CidEasyBridgeListener listener;

	private char sPort = '\u0000';
	private String sDateTime = "";
	private String sNumber = "";
	private String sOther = "";

	private char thePort = '\u0000';
	private String theDateTime = "";
	private String theCallerId = "";
	private Runnable readerReceiver = new Runnable() {
		@Override
		public void run() {
			while (CidEasyBridge.this._usbDevice == null) {
				log("No device. Rechecking in 10 sec...");
				CidEasyBridge.this.sleep(10000);
				if (CidEasyBridge.this._readingThreadStop)
					return;
				openDevice();
			}

			boolean bMessgeLogeWasStarted = false;
			UsbInterface iface = null;
			UsbDeviceConnection _transport = null;

			byte[] readBuffer;

			int byteGet = 0;

			while (!_readingThreadStop) {
				synchronized (_locker) {
					try {
						if (CidEasyBridge.this._usbDevice == null) {
							openDevice();
							log("No device. Rechecking in 10 sec...");
							CidEasyBridge.this.sleep(10000);
							if (CidEasyBridge.this._readingThreadStop) {
								throw new ThreadDeath();
							}
							continue;
						}

						iface = CidEasyBridge.this._usbDevice.getInterface(0);
						UsbEndpoint _usbEpIn = iface.getEndpoint(0);

						//test if the device is present or not
						if (!_usbManager.getDeviceList().containsKey(_devicePath)) {
							log("Failed to connect to the device. Retrying to acquire it.");
							openDevice();
							if (!_usbManager.getDeviceList().containsKey(_devicePath)) {
								log("No device. Rechecking in 10 sec...");
								CidEasyBridge.this.sleep(10000);
								if (CidEasyBridge.this._readingThreadStop) {
									throw new ThreadDeath();
								}
								continue;
							}
						}

						try {
							_transport = _usbManager.openDevice(CidEasyBridge.this._usbDevice);
							if (_transport == null) {
								log("Cannot start reader because the user didn't gave me permissions or the device is not present. Retrying in 2 sec...");
								CidEasyBridge.this.sleep(2000);
								if (CidEasyBridge.this._readingThreadStop) {
									throw new ThreadDeath();
								}
								continue;
							}
							_transport.claimInterface(iface, true);
						} catch (SecurityException ex) {
							log("Cannot start reader because the user didn't gave me permissions. Retrying in 2 sec...");
							CidEasyBridge.this.sleep(2000);
							if (CidEasyBridge.this._readingThreadStop) {
								throw new ThreadDeath();
							}
							continue;
						}

						if (!bMessgeLogeWasStarted) {
							log("!!! Reader was started !!!");
							bMessgeLogeWasStarted = true;
						}

						readBuffer = new byte[_usbEpIn.getMaxPacketSize()];
						byteGet = _transport.bulkTransfer(_usbEpIn, readBuffer, readBuffer.length, 50);
						if (byteGet >= 0) {
							byte[] newReadBuffer = new byte[byteGet];
							int idx = 0;
							for (int i = 0; i < byteGet; i++) {
								newReadBuffer[idx] = readBuffer[i];
								idx++;
							}

							analyzePackage(readBuffer);
						}
						_transport.releaseInterface(iface);
						_transport.close();
					} catch (NullPointerException ex) {
						log("Error happened while reading. No device or the connection is busy");
						log(Log.getStackTraceString(ex));
					} catch (ThreadDeath ex) {
						log(Log.getStackTraceString(ex));
						if (_transport != null) {
							_transport.releaseInterface(iface);
							_transport.close();
						}
						throw ex;
					}
				}
				CidEasyBridge.this.sleep(10);
			}

		}
	};

	public CidEasyBridge(CidEasyBridgeListener lst) {
		listener = lst;
	}

	public void startCidEasyThread() {
		if (_readingThread == null) {
			_readingThreadStop = false;
			_readingThread = new Thread(this.readerReceiver);
			_readingThread.start();
		}
	}

	public void stopCidEasyThread(){
		if (_readingThread != null){
			_readingThreadStop = true;
			_readingThread.interrupt();
			_readingThread = null;
		}
		if (_receiverRegistered) {
			Application.getInstance().unregisterReceiver(mUsbReceiver);
			_receiverRegistered = false;
		}
	}

	private void log(String message) {
		if (listener == null) {
			AppLogger.logDebug(LOG_TAG, message);
		}else
			listener.onLogCalled(message);
	}

	public boolean openDevice()
	{
		int vendorId = 0x1234;
		int productId = 1;

		_usbManager = (UsbManager) Application.getInstance().getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> deviceList = _usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		_usbDevice = null;
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();

			if(usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId)
			{
				_usbDevice = usbDevice;
				_devicePath = _usbDevice.getDeviceName();
				if(listener != null)
					listener.onDeviceArrival();
			}
		}

		if(_usbDevice == null) {
			if(listener != null)
				listener.onDeviceRemove();
			return false;
		}

		PendingIntent permissionIntent = PendingIntent.getBroadcast(Application.getInstance(), 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);
		if (!_receiverRegistered) {
			Application.getInstance().registerReceiver(mUsbReceiver, filterPermission);
			_receiverRegistered = true;
		}

		_usbManager.requestPermission(_usbDevice, permissionIntent);

		return true;
	}

	public void closeTheDevice()
	{
		stopCidEasyThread();
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						log("permission denied for the device " + device);
					}
				}
			}
		}
	};

	public boolean writeData(byte[] theBytes)
	{
		try {
			synchronized (_locker) {

				UsbInterface usbIf = _usbDevice.getInterface(0);
				UsbEndpoint usbEndpointOut = usbIf.getEndpoint(1);

				UsbDeviceConnection usbDeviceConnection = _usbManager.openDevice(_usbDevice);
				usbDeviceConnection.claimInterface(usbIf, true);

				usbDeviceConnection.bulkTransfer(usbEndpointOut, theBytes, theBytes.length, 0);
				usbDeviceConnection.releaseInterface(usbIf);
				usbDeviceConnection.close();
				return true;
			}
		}catch (NullPointerException ex){

			log("Error happend while writing. Could not connect to the device or interface is busy?");
			log(Log.getStackTraceString(ex));
			AppLogger.logException(ex);
			return false;
		}
	}

	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String composeString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b > 0)
				sb.append((char)b);
		}
		return sb.toString();
	}

	private void analyzePackage(byte[] readBuffer) {
		String sReadBuffer = composeString(readBuffer);

		//if command
		if (sReadBuffer.contains("ENQ")) {
			writeData(ackBytes); //ACK
			return;
		}
		if (sReadBuffer.contains("ETB")) {
			writeData(ackBytes); //ACK
			return;
		}

		//try analyze CLI package
		if (testCliPackage(readBuffer)) {
			writeData(dckBytes);  //DCK
		} else {
			writeData(nakBytes); //NAK
		}
	}

	private boolean testCliPackage(byte[] readBuffer) {
		if (readBuffer.length < 3)
			return false;
		char port = (char) readBuffer[0];
		int messageType = Math.abs(readBuffer[1]);
		int x = 0;
		int y = 2;
		int iLen = Math.abs(readBuffer[2]);
		if (iLen > 59) iLen = 59;

		String sRaw = "";

		for (int i = 0; i < iLen + 5 && i < readBuffer.length; i++) {
			sRaw = sRaw + "-" + (0xff & readBuffer[i]);
		}

		log("RAW CLI PACKAGE : " + sRaw);
		if (port < 65 || port > 68 || iLen > 64 || (messageType != 128 && messageType != 0x04))
			return false;

		//analyze it, at most two attempts
		do {
			y -= 1;
			if (messageType == 128) x = analyzeMDMF(readBuffer);
			if (messageType == 0x04) x = analyzeSDMF(readBuffer);

			//test position X and try to correct package
			testAndCorrectPackage(x, readBuffer);

		} while ((x != 0) && y > 0);

		//use the Cli
		receivedCli(sPort, sDateTime, sNumber);

		return true;
	}

	private boolean testAndCorrectPackage(int x, byte[] buffer) {
		byte []tmpBytes = buffer;
		if (x > 0 && x < 64 && x < tmpBytes.length) {
			for (int b = 48; b < 58; b++) {
				tmpBytes[x] = (byte)b;
				if (testCheckDigit(tmpBytes)) {
					b = 99;
				}
			}
			return true;
		}
		return false;
	}

	private boolean testCheckDigit(byte[] readBuffer) {
		int y = readBuffer[2] + 4;
		if (y < 0 || y >= readBuffer.length) return false;
		byte iChkSum = 0;
		for (int i = 1; (i < y); i++) {
			iChkSum += readBuffer[i];
		}
		iChkSum = (byte) (256 - iChkSum);
		if (iChkSum == readBuffer[y]) return true;
		return false;
	}

	// Returns the position of the last non-digit byte plus 10000 for each earlier one, or 0 if none was found
	private int analyzeMDMF(byte[] buffer) {
		int n0 = buffer[2] + 4;
		int n = 3;
		int nn = 0;
		int x = 0;
		int len;
		char ch;

		sPort = (char) buffer[0];
		sNumber = "";
		sDateTime = "";
		sOther = "";

		if (n0 > buffer.length) n0 = buffer.length;

		if (n0 > 0) {
			while (n < buffer.length) {
				if (buffer[n] == 0x01) {
					n += 1;
					if (n < (n0 - 1)) {
						len = buffer[n];
						if (len != 8) len = 8;
						if (len == 8) {
							while ((len > 0) && (len < n0) && (n + 1 < buffer.length)) {
								n += 1;
								ch = (char) buffer[n];
								if ((ch > 57) || (ch < 48)) {
									x = nn * 10000 + n;
									nn += 1;
								}
								sDateTime = sDateTime + ch;
								len -= 1;
							}
						}
					}
				}

				if (n < buffer.length && buffer[n] == 0x02) {
					n += 1;
					if (n < (n0 - 1)) {
						len = buffer[n];
						if (len > (n0 - n - 1)) len = (n0 - n - 1);
						while ((len > 0) && (len < n0) && (n + 1 < buffer.length)) {
							n += 1;
							ch = (char) buffer[n];
							if ((ch > 57) || (ch < 48)) {
								x = nn * 10000 + n;
								nn += 1;
							}
							sNumber = sNumber + ch;
							len -= 1;
						}
					}
				}

				if (n < buffer.length && buffer[n] == 0x03) {
					n += 1;
					if (n < (n0 - 1)) {
						len = buffer[n];
						while ((len > 0) && (len < n0) && (n + 1 < buffer.length)) {
							n += 1;
							ch = (char) buffer[n];
							if ((ch > 57) || (ch < 48)) {
								x = nn * 10000 + n;
								nn += 1;
							}
							sOther = sOther + ch;
							len -= 1;
						}
					}
				}
				n += 1;
			}
		}
		return x;
	}

	private int analyzeSDMF(byte[] buffer) {
		int n0 = buffer[2] + 4;
		int n = 3;
		int x = 0;
		int nn = 0;
		char ch;

		sPort = (char) buffer[0];
		sNumber = "";
		sDateTime = "";
		sOther = "";

		while (n <= (n0 - 2)) {
			if (n < buffer.length) {
				ch = (char) buffer[n];
				if ((ch > 57) || (ch < 48)) {
					x = nn * 10000 + n;
					nn += 1;
				}
				if (n < 11) {
					sDateTime = sDateTime + (char) buffer[n];
				} else {
					sNumber = sNumber + ch;
				}
			}
			n += 1;
		}
		return x;
	}

	private void receivedCli(char port, String dateandTime, String callerId) {
		runThread(port, dateandTime, callerId);
		log("CALLER ID RECEIVED - From Port : " + port + " ---- Switchboard Date/Time:" + dateandTime + " ---- Caller Id: " + (!BuildFlags.isBetaEnabled() ? "*secret*" : callerId));
	}

	private void runThread(char port, String dateandTime, String callerId) {
		thePort = port;
		theDateTime = dateandTime;
		theCallerId = callerId;

		ThreadUtils.post(() -> {
			if (listener != null)
				listener.onCliReceived(port, dateandTime, callerId);
		});
	}
}
