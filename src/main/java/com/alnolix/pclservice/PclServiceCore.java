/*
 * Runs as an Android service that, on each start command, reads a stored activation string and
 * picks how to reach the device. If the string has more than two "_" fields, it sends a UDP
 * connect request and, when asked, starts SSL server threads. A "/dev/" path starts a serial
 * thread, a ':' as third character starts Bluetooth, and anything else starts USB. Outgoing data
 * reaches the active device thread through messageHandler, while incoming data is trimmed and
 * handed to receiveQueue. onDestroy stops the threads that were started and unregisters the
 * Bluetooth state receiver.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alnolix.pclutil.DeviceInfo2;
import com.alnolix.pclutil.PclDeviceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

public class PclServiceCore  extends Service {

    private static final String TAG = "PCLSERVICELIB_2.1.00";

    /**
     * Message codes handled by messageHandler
     */
    static final int MESSAGE_TO_DEVICE = 4919;
    static final int MESSAGE_DEVICE_RESET = 4920;
    static final int MESSAGE_DATA_RECEIVED = 4944;

    static final Object connectLock = new Object();
    static final Object sendLock = new Object();
    /**
     * Standard Bluetooth Serial Port Profile service UUID.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so a value replaced from the PACKAGE_NAME extra is kept for later start commands and
     * instances.
     */
    private static String packageName = "com.alnolix.btpairing";
    /**
     * Replaced by the FILE_NAME extra in onStartCommand, with the same static lifetime as
     * packageName.
     */
    private static String pairingFileName = "pairing_addr.txt";
    // 1 once the Bluetooth adapter is on, 0 otherwise
    private int btState;
    /**
     * Set only when onStartCommand registers btStateReceiver, so onDestroy never unregisters a
     * receiver that was not registered.
     */
    private boolean receiverRegistered = false;

    String btAddress;
    
    /**
     * Bluetooth vars
     */
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothThread btThread = null;
    /**
     * Public static, so onDestroy copies it into a local before the null check and stop call.
     */
    public static SslServerThread sslThread = null;
    public static SslServerThread sslThreadBackup = null;
    
    /**
	 * IP connection variables
	 */
	IpServerThread deviceWriterThread = null;
	SocketIoThread ipTxThread = null;
	/**
	 * SocketIoThread counts this down at the start of run, so it must be assigned before that
	 * thread starts.
	 */
	CountDownLatch startedLatch;

    /**
     * UsbService variables
     */
    UsbThread usbThread = null;
	UsbManager usbManager = null;

	/**
	 * Serial device variables
	 */
	private SerialPortThread serialThread = null;
	
	/**
	 * Common variables
	 */
	BlockingQueue<byte[]> receiveQueue;
	boolean ready;
	String activationInfo;
	/**
	 * Registered only while the adapter is off; a STATE_ON broadcast marks Bluetooth ready and
	 * starts the Bluetooth thread.
	 */
	private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) ) {
				int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, 0 );
				if( BluetoothAdapter.STATE_ON == state ) {
                    btState = 1;
				    startBluetoothThread();
				}
			}
		}
	};
	
    PclDeviceManager activationStore;
    /**
	 * Dispatches data between the device threads and the receive queue
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch (msg.what) {
			// msg.obj holds the bytes and arg1 the count to write; only the first non-null thread
			// gets them, checked in the order Bluetooth, USB, serial.
			case MESSAGE_TO_DEVICE: {
				byte[] data = (byte[]) msg.obj;
				if (btThread != null) {
					btThread.write(data, msg.arg1);
					break;
				}
				if (usbThread != null) {
					usbThread.write(data, msg.arg1);
					break;
				}
				if (serialThread != null) {
					serialThread.write(data, msg.arg1);
				}
				break;
			}
			// Only Bluetooth or USB threads are reset; a serial thread gets no reset here.
			case MESSAGE_DEVICE_RESET:
				if (btThread != null) {
					btThread.reset();
					break;
				}
				if (usbThread != null) {
					usbThread.reset();
				}
				break;
			case MESSAGE_DATA_RECEIVED:
				byte[] bytes = (byte[]) msg.obj;
				// Copies just the first arg1 bytes, so a 1024-byte read buffer with arg1 = 5
				// becomes a 5-byte array in the queue.
				byte[] reducedBytes = new byte[msg.arg1];
				for(int i = 0; i < msg.arg1; i++) {
					reducedBytes[i] = bytes[i];
				}
				try {
					// receiveQueue is a SynchronousQueue with no capacity, so this put blocks the
					// handler's thread until a consumer takes the array.
					receiveQueue.put(reducedBytes);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
		super.handleMessage( msg );
		}
	};
	
	/**
	 * Thread methods
	 */
	class  SocketIoThread extends Thread {
		private BlockingQueue<byte[]> txQueue;

		public SocketIoThread(BlockingQueue<byte[]> txQueue) {
			this.txQueue = txQueue;
		}

		public void cancel() {
			this.interrupt();
		}

		/**
		 * Releases startedLatch, then forwards each array taken from txQueue to deviceWriterThread
		 * until an empty array arrives or cancel interrupts the blocking take.
		 */
		@Override
		public void run() {
			PclService.PclLog.log( TAG, "IpTxThread: Started");
			startedLatch.countDown();
			try {
				byte[] msg;
				PclService.PclLog.log( TAG, String.format("IpTxQueue wait"));
				while (true) {
					msg = this.txQueue.take();
					// A zero-length array is the stop marker that ends the loop without
					// interruption.
					if (msg.length <= 0) {
						break;
					}
	            	deviceWriterThread.write(msg, msg.length);
	            }
			} catch (InterruptedException e) {
				PclService.PclLog.log( TAG, "IpTxThread: Interrupted");
			}
			PclService.PclLog.log( TAG, "IpTxThread: Ended");
		}
	    
	};
	
    /**
    * Starts the serial port thread
    */
   private void startSerialPortThread() {
    	PclService.PclLog.log( TAG, "startSerialPortThread");
		serialThread = new SerialPortThread(this);
		serialThread.start();
   }
   
   /**
    * USB device
    */
	
	private void startUsbThread() {
		PclService.PclLog.log( TAG, "startUsbThread");
		usbThread = new UsbThread(this);
		usbThread.start();
	}
	
	/**
	 * Bluetooth device
	 */
    private void startBluetoothThread() {
        // Both conditions are needed: onStartCommand calls this when the adapter is already on,
        // and btStateReceiver calls it once the adapter turns on.
        if( null != bluetoothAdapter ) {
            if( 1 == btState ) {

                btThread = new BluetoothThread(this);
                btThread.start();
            }
        }
    }
    
    /**
     * Reads the pairing file from another package's private storage through createPackageContext.
     * Returns the address only when exactly 17 characters are read, the form "XX:XX:XX:XX:XX:XX",
     * and they match a bonded device. It returns null in every other case, including a missing
     * file, an unknown package or a disabled adapter.
     */
    String findPairedAddress() {

		FileInputStream fis;
		try {
			fis = createPackageContext( packageName, 0 ).openFileInput( pairingFileName );
			if( null != fis ) {
				char[] addr = new char[17];
				InputStreamReader is = new InputStreamReader(fis);
				try {
					// A single read; a file shorter than 17 characters, or a short read, gives
					// null.
					int addrlen = is.read( addr );
					is.close();
					if( addrlen == 17 ) {

						String strBtAddress = new String( addr );
						if( null != bluetoothAdapter && bluetoothAdapter.isEnabled() ) {
							Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

							if( pairedDevices.size() > 0 ) {
								for( BluetoothDevice device: pairedDevices ) {
									// String comparison is case-sensitive, so the file must use
									// the same letter case as getAddress().
									if( device.getAddress().equals( strBtAddress )) {
										PclService.PclLog.log(TAG, String.format("strBtAddress=%s", strBtAddress));
										return strBtAddress; 
									}
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						is.close();
					} catch (IOException e2) {
					}
				}
			}
		} catch (FileNotFoundException e1) {
		} catch (PackageManager.NameNotFoundException e1) {
		}

		return null;
	}

	/**
	 * Override methods in this point
	 */
	@Override
	public IBinder onBind(Intent intent) {
		 // Binding is not supported; clients drive the service through start commands only.
		 return null;
	}

	@Override
	public void onCreate() {
        PclService.PclLog.log(TAG, "onCreate(BluetoothService)" );
		// A fair queue, so blocked producers and consumers are served in arrival order.
		receiveQueue = new SynchronousQueue<byte[]>(true);
	}

	@Override
	public void onDestroy() {
        PclService.PclLog.log(TAG, "onDestroy(BluetoothService)" );

		SslServerThread lsslThread = sslThread;
		if(lsslThread != null) {
			lsslThread.setRunning(false);
		}
		lsslThread = sslThreadBackup;
		if(lsslThread != null) {
			lsslThread.setRunning(false);
		}

		if( null != bluetoothAdapter ) {
			bluetoothAdapter.cancelDiscovery();
		}

		if( null != btThread && btThread.isAlive() ) {
			btThread.cancel();
		}

        if(null != usbThread && usbThread.isAlive()) {
			usbThread.cancel();
			try {
				// Only the USB thread is joined; the other threads are asked to stop without
				// waiting for them.
				usbThread.join();
			} catch (InterruptedException e) {
			}
		}
		if(null != serialThread && serialThread.isAlive()){
			serialThread.cancel();
		}
		
		if(null != deviceWriterThread && deviceWriterThread.isAlive()){
			deviceWriterThread.cancel();
		}
		if(null != ipTxThread && ipTxThread.isAlive()){
			ipTxThread.cancel();
		}

	    if( receiverRegistered ) {
			unregisterReceiver( btStateReceiver );
	    }

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			PclService.PclLog.log(TAG, "onStartCommand(BluetoothService)" ); 
			
			String packName = (String) intent.getStringExtra("PACKAGE_NAME");
			if (packName != null){ packageName = packName;}
			String fileName = (String) intent.getStringExtra("FILE_NAME");
			boolean secured = intent.getBooleanExtra("IS_SSL", false);
			DeviceInfo2 sslObject = (DeviceInfo2) intent.getSerializableExtra("SSL_OBJECT");
			if (fileName != null){ pairingFileName = fileName;}
			InetAddress broadcastAddress = (InetAddress) intent.getSerializableExtra("broadcastAddress");

			PclService.PclLog.log(TAG, "onStartCommand(BluetoothService):"+packageName+"/"+pairingFileName);
			// A new store is built on every start command, using the package and file names that
			// may have just been replaced.
			activationStore = new PclDeviceManager(PclServiceCore.this, packageName, pairingFileName);
            activationInfo = activationStore.getStoredName();
            if(activationInfo != null && !activationInfo.isEmpty()) {
				PclService.PclLog.log(TAG, "onStartCommand(BluetoothService): activated = " + activationInfo);
                String[] info = activationInfo.split("_");
                if (info.length > 2) {
					if(!info[1].equals("255.255.255.255")) {
						SendConnectIpTerminals sendConnectIpTerminals = new SendConnectIpTerminals(info[0], info[2].toLowerCase(), getApplicationContext(), secured, broadcastAddress);
						// executeOnExecutor is available from API 11 and runs the task in the
						// thread pool rather than the serial default executor.
						if (Build.VERSION.SDK_INT >= 11) {
							sendConnectIpTerminals.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else {
							sendConnectIpTerminals.execute((Void[]) null);
						}
					}
					// Here we create the instances of the SSL threads if requested
					if (secured) {
						if(sslObject != null) {
							// Here we create the instances of the SSL threads
							sslThread = new SslServerThread(getApplicationContext(), sslObject, 5188, 5181);
							sslThread.start();
							sslThreadBackup = new SslServerThread(getApplicationContext(), sslObject, 5186, 5182);
							sslThreadBackup.start();
						}
						else {
							try {
								// The exception is thrown and caught only to log a stack trace; no
								// SSL threads are started.
								throw new Exception("SslObject must not be null");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (activationInfo.startsWith("/dev/")) {
                    PclService.isLocalDevice = true;
					startSerialPortThread();
                } else if (activationInfo.charAt(2) == ':') {
					PclService.isLocalDevice = true;
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// findPairedAddress needs an enabled adapter, so when Bluetooth is still off
					// this leaves btAddress null, and it is not looked up again after the adapter
					// turns on.
					btAddress = findPairedAddress();

					if (null != bluetoothAdapter) {
						if (!bluetoothAdapter.isEnabled()) {
							btState = 0;
							IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
							// The receiver is registered before the enable request, so the later
							// STATE_ON broadcast is caught.
							registerReceiver(btStateReceiver, filter);
							receiverRegistered = true;
							Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// NEW_TASK is required to start an activity from a service context.
							intentBtEnabled.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentBtEnabled);
						}
						else {
							btState = 1;
							startBluetoothThread();
						}
					}
				} else {
					PclService.isLocalDevice = true;
					// Any activation string matching no earlier pattern is treated as a USB
					// device.
					startUsbThread();
				}
            }
        }
		else {
			PclService.PclLog.log(TAG, "onStartCommand(BluetoothService): Intent is NULL!!!!" );
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
