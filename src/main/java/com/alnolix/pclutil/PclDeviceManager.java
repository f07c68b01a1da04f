package com.alnolix.pclutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import android_serialport_api.lib.SerialPort;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Finds PCL devices over USB, Bluetooth and serial, and marks as activated the one matching the
 * single value in the package's private file. Bluetooth stores the address, USB compares the
 * probed name, and serial compares the "path name" string from toString.
 */
public class PclDeviceManager
{
	/**
	 * Static, so log writes from every instance and thread are serialized on one lock.
	 */
	private static Object LOCK = new Object();
	private static boolean logEnabled = true;
	
	static
	{
		// Runs once at class load. A missing library raises UnsatisfiedLinkError and the class
		// cannot be used.
		System.loadLibrary("tlvtree");
		System.loadLibrary("pcltools");
		System.loadLibrary("pclutilapi");
	}
	
	/**
	 * Logging class for easier control and log enable for debug.
	 */
	private static class Logger
	{
		/**
		 * msg is a format string, so a literal percent sign must be written as %%.
		 */
		public static void debug(String tag, String msg, Object... args)
		{
			if (logEnabled) 
			{
				Log.d(tag, String.format(msg, args));
				PclDeviceManager.writeLog(Log.DEBUG, tag, String.format(msg, args));
			}
		}

		public static void warn(String tag, String msg, Object... args)
		{
			if (logEnabled) 
			{
				Log.w(tag, String.format(msg, args));
				PclDeviceManager.writeLog(Log.WARN, tag, String.format(msg, args));
			}
		}

		public static void error(String tag, String msg, Object... args)
		{
			if (logEnabled) 
			{
				Log.e(tag, String.format(msg, args));
				PclDeviceManager.writeLog(Log.ERROR, tag, String.format(msg, args));
			}
		}
	}
	
	/**
	 * Format timestamp for logging.
	 * @return the timestamp.
	 */
	private static String timestamp()
	{
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		
		return dateFormat.format(date);
	}
	
	/**
	 * Format priority for logging.
	 * @param priority util priority.
	 * @return the priority.
	 */
	private static String levelName(int priority)
	{
		switch (priority)
		{
			case Log.DEBUG : 
				return new String("DBG");

			case Log.INFO :
				return new String("INF");

			case Log.WARN :
				return new String("WRN");

			case Log.ERROR :
				return new String("ERR");
				
			default:	
				// Any other priority, such as VERBOSE or ASSERT, is shown as VRB.
				return new String("VRB");
		}
	}
	
	/**
	 * Simple file copy routine.
	 * @param src file to copy.
	 * @param dst destination file.
	 * @throws IOException
	 */
	private static void copyFile(File src, File dst) throws IOException
	{
		if (!dst.exists()) dst.createNewFile();

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		
		try
		{
			inChannel = new FileInputStream(src).getChannel();           
			// FileOutputStream truncates dst, so the copy replaces its content rather than
			// appending.
			outChannel = new FileOutputStream(dst).getChannel();         
			outChannel.transferFrom(inChannel, 0, inChannel.size());  
		}
		finally
		{
			if (inChannel != null) inChannel.close();           
			if (outChannel != null) outChannel.close();         
		}
	}
	
	/**
	 * Log a message to a local file.
	 * @param level the recommended priority level.
	 * @param tag the recommended tag.
	 * @param msg the recommended message.
	 */
	private static void writeLog(int level, String tag, String msg)
	{
		// appContext is set by the constructor, so anything logged before a manager exists is
		// dropped without notice.
		if (appContext == null) return; 
		
		synchronized (LOCK)
		{
			try 
			{
				File file = new File(appContext.getExternalFilesDir(null), "PclUtilitiesLog.txt");
				if(!file.exists()) file.createNewFile();

				File file0 = new File(appContext.getExternalFilesDir(null), "PclUtilitiesLog0.txt");
				if(!file0.exists()) file0.createNewFile();

				BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
				// The digits are minimum field widths, not argument positions. Arguments are used
				// in order, and the three-letter level names are never padded.
				bw.write(String.format("%1s %2s %3s %4s\r\n", PclDeviceManager.timestamp(), PclDeviceManager.levelName(level), tag, msg));

				bw.close();

				// Past 1,048,576 bytes the current log is copied over PclUtilitiesLog0.txt and
				// then emptied, so at most one older generation is kept.
				if (file.length() > 1024*1024)
				{
					PrintWriter pw = new PrintWriter(appContext.getExternalFilesDir(null) + "/PclUtilitiesLog0.txt");
					pw.close();

					copyFile(file, file0);
					pw = new PrintWriter(appContext.getExternalFilesDir(null) + "/PclUtilitiesLog.txt");
					pw.close();                         

				}
			}
			catch (IOException e)
			{
				// Goes to logcat directly, because routing through Logger would call writeLog
				// again from inside itself.
				Log.e(tag, "Unable to log exception to file: " + tag + " " + msg);
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Static and overwritten by each constructor, so the latest context is used by every instance
	 * and by file logging.
	 */
	private static Context appContext = null;
	private BluetoothAdapter bluetoothAdapter;
	private UsbManager usbManager = null;
	private android_serialport_api.lib.SerialPortFinder serialPortFinder = new android_serialport_api.lib.SerialPortFinder();
	private String packageName = null;
	private String fileName = null;
	/**
	 * Static and appended to by each constructor, so every new manager adds the six prefixes
	 * again. Matching stops at the first hit, so repeats do not add devices.
	 */
	private static List<String> macPrefixes = new ArrayList<String>();

	private String activatedName;

	/**
	 * Base class for each Ingenico PCL devices.
	 * Use to expose at least the name of the device.
	 */
	public class PclDevice
	{
		/**
		 * Constructor for PclDevice class.
		 * @param name the name of the PCL device.
		 */
		protected PclDevice(String name)
		{
			this.name = name;
			this.activated = false;
		}

		/**
		 * Retrieve the PclDeviceManager parent.
		 * @return the PclDeviceManager parent.
		 */
		private PclDeviceManager getOwner()
		{
			// Private, so the public getOwner methods of the subclasses do not override it. equals
			// and hashCode always compare the enclosing manager.
			return PclDeviceManager.this;
		}

		/**
		 * Activate the PCL device.
		 * @param activated true if PCL Device is activated, false otherwise.
		 */
		public void setActivated(boolean activated)
		{
			this.activated = activated;
		}

		/**
		 * Retrieve the name of the PCL device.
		 * @return the name of the PCL device.
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * Check if the PCL device is activated.
		 * @return true if PCL device is activated, false otherwise.
		 */
		public boolean isActivated()
		{
			return this.activated;
		}

		/**
		 * Check is the compared object is the same PclDevice.
		 * @param obj the PclDevice.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PclDevice))
				return false;
			
			PclDevice other = (PclDevice) obj;

			// Devices from different managers are never equal. The USB device, Bluetooth address
			// or serial path is not compared, so two devices with the same name and flag are
			// equal.
			if (!getOwner().equals(other.getOwner()))
				return false;
			if (this.activated != other.activated)
				return false;
			if (this.name == null)
			{
				if (other.name != null)
					return false;
			}
			else if (!this.name.equals(other.name))
				return false;

			return true;
		}

		/**
		 * Retrieve the PclDevice hash.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOwner().hashCode();
			// The activation flag is part of the hash, so call setActivated before adding a device
			// to a hashed set. Changing it afterwards leaves the entry unfindable.
			result = prime * result + (this.activated ? 1231 : 1237);
			result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());

			return result;
		}

		protected String name;
		protected boolean activated;
	}

	/**
	 * Base class for each Ingenico USB devices.
	 */
	public class UsbPclDevice extends PclDevice
	{
		/**
		 * Constructor for UsbPclDevice class.
		 * @param usbDevice a UsbDevice.
		 * @param name the name of the PCL device.
		 */
		protected UsbPclDevice(UsbDevice usbDevice, String name)
		{
			super(name);
			this.usbDevice = usbDevice;
		}

		/**
		 * Retrieve the Android UsbDevicde owner.
		 * @see android.hardware.usb.UsbDevice
		 * @return the the android.hardware.usb.UsbDevice owner.
		 */
		public UsbDevice getOwner()
		{
			return this.usbDevice;
		}
		
		private UsbDevice usbDevice;
	}

	/**
	 * Base class for each Ingenico bluetooth devices.
	 */
	public class BluetoothPclDevice extends PclDevice
	{
		/**
		 * Constructor for BluetoothPclDevice class.
		 * @param bluetoothDevice the android.bluetooth.BluetoothDevice owner.
		 */
		protected BluetoothPclDevice(BluetoothDevice bluetoothDevice)
		{
			// getName may return null; equals and hashCode accept a null name.
			super(bluetoothDevice.getName());
			this.bluetoothDevice = bluetoothDevice;
		}

		/**
		 * Retrieve the BluetoothDevice owner.
		 * @see android.bluetooth.BluetoothDevice.
		 * @return the android.bluetooth.BluetoothDevice owner.
		 */
		public BluetoothDevice getOwner()
		{
			return this.bluetoothDevice;
		}
		
		/**
		 * Only ever sets the flag to true. When saving fails, the previous flag is returned
		 * unchanged.
		 */
		public boolean checkBluetoothActivation()
		{
			// Specific function for BT device only.
			// The device is activated when its address can be saved to the file.
			if (saveActivatedName(bluetoothDevice.getAddress())) this.activated = true;
			return this.activated;
		}
		
		private BluetoothDevice bluetoothDevice;
	}

	/**
	 * Base class for each Ingenico serial devices.
	 */
	public class SerialPortDevice extends PclDevice
	{
		/**
		 * Constructor for SerialPortDevice class.
		 * @param port a android_serialport_api SerialPort.
		 * @param path the path of the serial file handle.
		 * @param name the name retrieved from the device.
		 */
		protected SerialPortDevice(SerialPort port, String path, String name)
		{
			super(name);
			this.port = port;
			this.devicePath = path;
		}

		/**
		 * Retrieve the SerialPort device owner.
		 * @see android_serialport_api.lib.SerialPort
		 * @return the android_serialport_api.lib.SerialPort owner.
		 */
		public SerialPort getOwner()
		{
			return this.port;
		}
		
		/**
		 * Format the object for toString().
		 * @see java.lang.Object
		 */
		@Override
		public String toString()
		{
			// This "path name" string is what getSerialPortDevice compares with the stored value.
			return this.devicePath + " "	+ name ;
		}
		
		private SerialPort port;
		private String devicePath;
	}
	
	/**
	 * Check if device is from Ingenico USB.
	 * @param usbDevice the android.hardware.usb.UsbDevice.
	 * @see android.hardware.usb.UsbDevice
	 * @return true if UsbDevice is an Ingenico USB device, false otherwise.
	 */
	public static boolean isIngenicoDevice(UsbDevice usbDevice)
	{
		// Accepts exactly these two vendor IDs; usbDevice must not be null.
		if ((usbDevice.getVendorId() == 0x079B) || (usbDevice.getVendorId() == 0x0B00))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Constructor for PclDeviceManager class.
	 * @param context    the Android Context.
	 * @param packageName the package name where to save the file.
	 * @param fileName the file name.
	 */
	public PclDeviceManager(Context context, String packageName, String fileName)
	{
		PclDeviceManager.appContext = context;
		this.packageName = packageName;
		this.fileName = fileName;
		
		// Below this API level usbManager stays null, and getUsbDevices and probeUsbDevices then
		// return null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		}
		
		macPrefixes.add("00:03:81");
		macPrefixes.add("54:7F:54");
		macPrefixes.add("00:7F:54");
		macPrefixes.add("54:E1:40");
		macPrefixes.add("00:1D:FA");
		macPrefixes.add("B4:00:16");
	}

	/**
	 * Save name in internal storage.
	 * @param name the PCL device name.
	 * @return true if name has been saved, false otherwise.
	 */
	public boolean saveActivatedName(String name)
	{
		try
		{
			// Writes into the private files of packageName. MODE_PRIVATE replaces earlier content,
			// so only one activated device is remembered across all transports.
			Context c = appContext.createPackageContext(packageName,Context.MODE_PRIVATE);
			FileOutputStream fos = c.openFileOutput(fileName, c.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(name);
			writer.flush();
			writer.close();
			fos.close();
		}
		catch (Exception e)
		{
			// Any failure, including an unknown package, is reported as false rather than thrown.
			Logger.warn("PCLUTIL_2.1.0", "IOException : " + e);

			return false;         
		}

		return true;         
	}

	/**
	 * Retrieve a UsbDriver from an UsbDevice.
	 * @see com.hoho.android.usbserial.driver.UsbSerialPort
	 * @param usbDevice an UsbDevice.
	 * @see android.hardware.usb.UsbDevice
	 * @return the com.hoho.android.usbserial.driver.UsbSerialPort, null otherwise.
	 */
	public UsbSerialPort findUsbDriver(UsbDevice usbDevice)
	{
		// Returns the first non-null entry of the list, or null when the lookup gives nothing or
		// only null entries.
		UsbSerialDriver usbDeviceDriver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);

		if (usbDeviceDriver != null)
		{
			List<UsbSerialPort> usbDriverList = usbDeviceDriver.getPorts();
			for (UsbSerialPort usbDriver : usbDriverList)
			{
				if (usbDriver != null)
				{
					return usbDriver;
				}
			}
		}

		return null;
	}
	
	/**
	 * Retrieve the PCL device name from a usb connection.
	 * @param usbDevice the UsbDevice.
	 * @see android.hardware.usb.UsbDevice
	 * @return the PclDevice if found, null otherwise.
	 */
	private UsbPclDevice probeUsbDevice(UsbDevice usbDevice)
	{
		String name = new String();
		int nbBytes = 0;
		int totalBytes = 0;
		
		// Without USB permission nothing is opened and null is returned, since totalBytes stays 0.
		if ((usbDevice != null) && (usbManager.hasPermission(usbDevice)))
		{
			UsbSerialPort usbDriver;
			
			UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);

			byte data[] = new byte[64];
			if (usbDeviceConnection != null)
			{
				usbDriver = findUsbDriver(usbDevice);

				if (usbDriver != null)
				{
					try
					{
						usbDriver.open(usbDeviceConnection);
						
						// Pending RX data (up to 256 bytes) are flushed.
                        nbBytes = usbDriver.read(data, 10/*ms*/);
                        totalBytes += nbBytes;
                        // Once the short first read returns data, reading continues with 1100 ms
                        // reads until one returns 0 or 256 bytes have been discarded.
                        if (nbBytes > 0) {
                        	do {
                        		nbBytes = usbDriver.read(data, 1100/*ms*/);
                        		totalBytes += nbBytes;
                        	} while ((nbBytes > 0) && (totalBytes < 128*2));
                        }
                        
                        usbDriver.setDtrRts(true, true);
                        
						// Send ATI to get serial name
						usbDriver.write("ATI\r".getBytes(), 1000/*ms*/);
                        
                        // Reset so the 256-byte bound and the extraction below count only the ATI
                        // response.
                        totalBytes = 0;
                        do
                        {
                            nbBytes = usbDriver.read(data, 1000/*ms*/);
                            if (nbBytes == 0)
                            {
                        		break;
                            }
                            	
                            // Each read overwrites data, so its bytes are kept in name first. The
                            // loop ends on the OK trailer, an empty read, or 256 bytes.
                            name = name.concat(new String(data, 0, nbBytes));
                            totalBytes += nbBytes;
    					} while ((!name.endsWith("\r\n\r\nOK\r\n")) && (totalBytes < 128*2));
                	}
                	catch (IOException e)
                	{
    					e.printStackTrace();
                	}
				    finally {
	                	try
	                	{
							// Runs even when the exchange threw; the connection is closed
							// afterwards whenever it was opened.
							usbDriver.close();
						}
	                	catch (IOException e)
	                	{
							e.printStackTrace();
						}
				    }
				}

				usbDeviceConnection.close();
			}
		}
		
		// Expected response frame:
		// \r\nName_of_devices\r\n\r\nOK\r\n
		
		if (totalBytes > 10) // very low sanity check
        {
        	// The frame has 2 leading and 8 trailing chars, so a frame with an empty name is 10
        	// bytes and the test above requires a name of at least one char.
        	if (name.startsWith("\r\n")
        			&& name.endsWith("\r\n\r\nOK\r\n"))
        	{
        		// Example: "\r\nABC\r\n\r\nOK\r\n" gives totalBytes 13 and substring(2, 5) =
        		// "ABC". totalBytes counts bytes but indexes chars, so this holds only when each
        		// byte decodes to one char.
        		name = name.substring(2, totalBytes-8);
        		
            	return new UsbPclDevice(usbDevice, name);
        	}
        }
		
		return null;
	}

	/**
	 * Check a bluetooth connection.
	 * @param address the bluetooth address of the serial device.
	 * @return state of the PCL device.
	 */
	public int getBluetoothState(String address)
	{
		boolean response = false;
		
		Set<BluetoothPclDevice> bluetoothPclDevices = this.getBluetoothDevices();
		if (bluetoothPclDevices != null)
		for (BluetoothPclDevice bluetoothPclDevice : bluetoothPclDevices)
		{
			if (bluetoothPclDevice.bluetoothDevice.getAddress().equals(address))
			{
				response = bluetoothPclDevice.checkBluetoothActivation();
				break;
			}
		}
		
		// 0 only when a paired device has exactly this address and the address was saved; 1 when
		// it is not found or saving failed.
		if(response)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Retrieve a PclDevice from a usb connection.
	 * @param usbDevice a UsbDevice.
	 * @see android.hardware.usb.UsbDevice
	 * @return the PclDevice if found, null otherwise
	 */
	public UsbPclDevice getActivatedUsbDevice(UsbDevice usbDevice)
	{
		// Devices with other vendor IDs give null without being opened.
		if (isIngenicoDevice(usbDevice))
		{
			// readStoredName never returns null. An empty stored value matches no probed name,
			// since a probed name has at least one char.
			String storedName = this.readStoredName();

			UsbPclDevice usbPclDevice = probeUsbDevice(usbDevice);
			
			if ((storedName != null)
					&& (usbPclDevice != null)
					&& (usbPclDevice.getName().equals(storedName)))
			{
				usbPclDevice.setActivated(true);
			}

			return usbPclDevice;
		}

		return null;
	}

	/**
	 * Retrieve all PCL device paired with the operating system as bluetooth device.
	 * @return the set of bluetooth device found, null otherwise.
	 */
	public Set<BluetoothPclDevice> getBluetoothDevices()
	{
		Set<BluetoothPclDevice> result = new HashSet<BluetoothPclDevice>();
		// Null means no adapter or Bluetooth disabled. An empty set means no paired device matched
		// a prefix.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null)
		{
			// Device does not support Bluetooth
			return null;
		}

		if (!bluetoothAdapter.isEnabled())
		{
			return null;
		}
		
		activatedName = this.readStoredName();
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
	        // There are paired devices. Keep those whose address matches a known prefix.
	        for (BluetoothDevice device : pairedDevices)
	        {
	    		for (String macPrefix : macPrefixes)
	    		{
	    			if (device.getAddress().startsWith(macPrefix))
	    			{
	    				BluetoothPclDevice bluetoothPclDevice = new BluetoothPclDevice(device);
	    				if ((activatedName != null)
	    							&& (device.getAddress().equals(activatedName))
	    								)
	    				{
	    					bluetoothPclDevice.setActivated(true);
	    				}
						// The flag is set before insertion, as hashCode requires. Equality ignores
						// the address, so paired devices with the same name and flag keep a single
						// entry.
						result.add(bluetoothPclDevice);
	    				
	    				// Stops at the first matching prefix so each device is added once.
	    				break;
	    			}
	    		}
	        }
		}
	    
		return result;
	}

	/**
	 * Retrieve the serial PCL device on a path.
	 * @param path the path of the serial file handle.
	 * @return the PclDevice if found, null otherwise.
	 */
	public SerialPortDevice getSerialPortDevice(String path)
	{
		Logger.debug("PCLUTIL_2.1.0" , "getSerialPortCompanion from " + path);
		String storedName = this.readStoredName();
		SerialPortDevice result = null;
		
		File file;
		try
		{
			file = new File(path);

			SerialPort serialPort = new SerialPort(file, 115200, 0);
			result = probeSerialPort(serialPort, path);
			// Matched on "path name", not the bare name, so the same device on another path is not
			// activated.
			if (result != null
					&& storedName != null
					&& result.toString().equals(storedName))
			{
				Logger.debug("PCLUTIL_2.1.0" , "%s is Activate", storedName);
				result.setActivated(true);
			}	
		}
		catch (SecurityException e)
		{
			Logger.error("PCLUTIL_2.1.0" , "Create SerialPort SecurityException error : " + e.getMessage());
		}
		catch (IOException e)
		{
			Logger.error("PCLUTIL_2.1.0" , "Create SerialPort IOException error : " + e.getMessage());
		}
		catch (InvalidParameterException e)
		{
			Logger.error("PCLUTIL_2.1.0" , "Create SerialPort InvalidParameterException error : " + e.getMessage());
		}
			
		// Null on any open error or when no usable answer came back.
		return result;
	}

	/**
	 * Retrieve all Ingenico USB devices supported by this library.
	 * @return the USB devices set, null otherwise.
	 */
	public Set<UsbDevice> getUsbDevices()
	{
		if (usbManager != null)
		{
			Set<UsbDevice> result = new HashSet<UsbDevice>();

			for (UsbSerialDriver usbDeviceDriver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager))
			{
				List<UsbSerialPort> usbDriverList = usbDeviceDriver.getPorts();
				for (UsbSerialPort usbDriver : usbDriverList)
				{
					final UsbDevice usbDevice = usbDriver.getDriver().getDevice();
	
					// Check if USB device is manageable by PclUtil
					if (isIngenicoDevice(usbDevice))
					{
						result.add(usbDevice);
					}
				}
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Retrieve all serial device path as file handle all PCL device.
	 * @see PclDevice.
	 * @return the set of possible serial devices.
	 */
	public Set<String> getSerialPortPaths()
	{
		String[] devicePaths;
		
		Logger.debug("PCLUTIL_2.1.0" , "getSerialPortDevices: start search");

		Set<String> result = new HashSet<String>();

		// Duplicate paths collapse in the set; the result is empty, never null, when nothing is
		// found.
		devicePaths = serialPortFinder.getAllDevicesPath();
		if (devicePaths != null && devicePaths.length > 0)
		{
    		Logger.debug("PCLUTIL_2.1.0" , "getAllDevicesPath " +  devicePaths.length + " devices found");
			final int size = devicePaths.length;
			for (int i = 0; i < size; i++)
			{

				result.add(devicePaths[i]);

			}
		}
		else
		{
    		Logger.error("PCLUTIL_2.1.0" , "No SerialDevice found : ");
		}
		
		return result;
	}
	
	/**
	 * Probe a serial port for a PCL device.
	 * @param serialPort the opened serial port.
	 * @param devicePath the path of the serial file handle.
	 * @return the serial PCL device if found, null otherwise.
	 */
	private SerialPortDevice probeSerialPort(SerialPort serialPort, final String devicePath)
	{
		SerialPortDevice serialPortDevice = null;
		String name = new String();
		int totalBytes = 0;

	    // Callable task
		ExecutorService executor = Executors.newFixedThreadPool(1);
		final byte[] buffer = new byte[64];
		final InputStream inputStream = serialPort.getInputStream();
		OutputStream outputStream = serialPort.getOutputStream();
		final Callable<Integer> bluetooth = new Callable<Integer>() {

			@Override
			public Integer call() throws Exception
			{
				// Reading on the executor thread lets future.get bound each blocking read.
				return inputStream.read(buffer);
			}
 				
		};


        try
		{
    		Logger.debug("PCLUTIL_2.1.0" , "Write... ");
    		outputStream.write("ATI\r".getBytes());
    		outputStream.flush();
            Logger.debug("PCLUTIL_2.1.0" , "Read... ");
			totalBytes = 0;
			do
			{
				// Submit task
		        Future<Integer> future = executor.submit(bluetooth);
				// A read taking over 1000 ms throws TimeoutException, caught below. With no byte
				// cap, that timeout or a read of 0 or -1 is what ends the loop.
				int numBytes = future.get(1000, TimeUnit.MILLISECONDS);
				if (numBytes <= 0)
				{
					break;
				}
				name = name.concat(new String(buffer, 0, numBytes));
            	
            	totalBytes += numBytes;
				Logger.debug("PCLUTIL_2.1.0" , "Receive " + name.length() + " bytes : %s", name);
			} while (true);
		}
		catch (Exception e)
		{
    		Logger.debug("PCLUTIL_2.1.0" , "Read name error : " + e.getMessage());
		}
		finally
		{
			executor.shutdownNow();
		}
    
		// Expected response frame contains the name followed by
		// \r\n\r\nOK\r\n
		
        if (totalBytes > 10) // very low sanity check
        {
    		// contains, unlike the USB endsWith check, accepts extra bytes before or after the
    		// reply.
    		if ((name.contains("\r\n\r\nOK\r\n")))
    		{
        		Logger.debug("PCLUTIL_2.1.0" , "extract name in %s", name);
        		
        		// First, look for the first character of the name
        		int start = 0;
        		while ((start < totalBytes)
        				&& !Character.isLetterOrDigit(name.charAt(start)))
        			start++;
        		
        		// Then look for the end of the name
        		int end = start;
        		while ((end < totalBytes)
        				&& (name.charAt(end) != '\r')
        				&& (name.charAt(end) != '\n'))
        			end++;
        		
    			// Leading non-alphanumerics are skipped and the name stops at the first CR or LF.
    			// Example: "\r\nABC\r\n\r\nOK\r\n" gives start 2, end 5, name "ABC".
    			name = name.substring(start, end);
                
                serialPortDevice = new SerialPortDevice(serialPort, devicePath, name);
    			Logger.debug("PCLUTIL_2.1.0" , "Serial Name = [%s]", name);
    		}
        }

		return (serialPortDevice);
	}
	
	/**
	 * Retrieve all PclDevice from all connected USB devices.
	 * @return the set of USB PCL device connected, null otherwise.
	 */
	public Set<UsbPclDevice> probeUsbDevices()
	{
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
				&& (usbManager != null))
		{
			Set<UsbPclDevice> result = new HashSet<UsbPclDevice>();

			String storedName = this.readStoredName();

			for (UsbSerialDriver usbDeviceDriver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager))
			{
				List<UsbSerialPort> usbDriverList = usbDeviceDriver.getPorts();
				for (UsbSerialPort usbDriver : usbDriverList)
				{
					final UsbDevice usbDevice = usbDriver.getDriver().getDevice();
	
					// Check if USB device is manageable by PclUtil
					if (isIngenicoDevice(usbDevice))
					{
						UsbPclDevice usbPclDevice = probeUsbDevice(usbDevice);
						if (usbPclDevice != null)
						{
							if ((storedName != null)
									&& (usbPclDevice.getName().equals(storedName)))
							{
								// Set before insertion, as hashCode requires. Equality ignores the
								// UsbDevice, so two devices reporting the same name and flag
								// collapse into one entry.
								usbPclDevice.setActivated(true);
							}
							result.add(usbPclDevice);
						}
					}
				}
			}

			return result;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Read name from internal storage.
	 * @return the PCL device name.
	 */
	private String readStoredName()
	{
		// Only what a single read returns, at most 128 chars, is kept; longer content is cut.
		final char[] inputBuffer = new char[128];
		String readComplete = "";

		try
		{
			Context c = appContext.createPackageContext(packageName,Context.MODE_PRIVATE);

			FileInputStream fis = c.openFileInput(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			final int charRead = isr.read(inputBuffer);
			isr.close();
			if (charRead > 0)
			{
				readComplete = new String(inputBuffer);
				readComplete = readComplete.substring(0, charRead);
			}
		}
		catch (Exception e)
		{
			// No stored name: an empty name is returned.
		}
		
		return readComplete;
	}
	
	/**
	 * Read name from internal storage.
	 * @return the PCL device name.
	 */
	public String getStoredName()
	{
		return readStoredName();
	}
}
