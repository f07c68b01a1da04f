/*
 * Sends one connect request as a UDP datagram from a background AsyncTask. The local IPv4 address,
 * the name bytes, the MAC string converted to six bytes and a 1/0 broadcast flag go to a native
 * encoder, which fills a 200-byte buffer and writes the message length. The encoded bytes are then
 * sent to the given address on port 65004. The task's Boolean result reports whether encoding
 * succeeded, not whether the send did.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Sends a UDP connect request to the IP terminals in a background task.
 */
public class SendConnectIpTerminals extends AsyncTask {

        private static final String TAG = "PCLSERVICELIB_2.1.00";
        
        String name;
        String mac;
        Context context;
        InetAddress address;
        /**
         * PclServiceCore passes its IS_SSL value here; it reaches the encoder as 1 or 0.
         */
        boolean broadcastFlag = false;

        public SendConnectIpTerminals(String name, String mac, Context context, boolean broadcastFlag, InetAddress address) {
            super();
            this.name = name;
            this.mac = mac;
            this.context = context;
            this.broadcastFlag = broadcastFlag;
            this.address = address;
        }
        /**
         * Parses each colon-separated hex pair, so "00:1a:ff" fills bytes 0x00, 0x1A and -1, since
         * byteValue wraps values above 127. Fewer than six parts leave the trailing bytes zero.
         */
        private static byte[] macToBytes(String mac) {
        	String[] macAddressParts = mac.toLowerCase().split(":");
        	byte[] macAddressBytes = new byte[6];
        	for(int i=0; i < macAddressParts.length; i++){
        		Integer hex = Integer.parseInt(macAddressParts[i], 16);
            	macAddressBytes[i] = hex.byteValue();
        	}
            return macAddressBytes;
        }
    	/**
    	 * Implemented in native code; it fills connectRequestMsg and stores the encoded length in
    	 * connectRequestMsgLength[0].
    	 */
    	private native boolean encodeConnectRequestC(int ipAddress, byte[] name, int nameLen,
    			byte[] mac, int macLen, int broadcastFlag, byte[] connectRequestMsg, int[] connectRequestMsgLength);
        /**
         * Returns the first non-loopback IPv4 address as packed by ipToLong, or 0 when none is
         * found or enumeration throws.
         */
        public long getLocalIpLong(){
        	try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress();
                            // IPv6 host addresses contain colons, so an address without one is
                            // taken as IPv4.
                            boolean isIPv4 = ip.indexOf(':')<0;
                            if(isIPv4){
                            	return ipToLong(ip);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d(getClass().getName(), "Error:" + ex);
            }
            return 0;
        }
        // The first octet is the least significant byte
        public long ipToLong(String ipString) {
            long result = 0;
            String[] ipAddressInArray = ipString.split("\\.");
            for (int i = ipAddressInArray.length - 1; i >= 0; i--) {
                long ip = Integer.parseInt(ipAddressInArray[i]);
                result += ip * Math.pow(256, i);
            }
            return result;
        }

		/**
		 * The system calls this to perform work in a worker thread and delivers 
		 * it the parameters given to AsyncTask.execute()
		 */
		protected Boolean sendConnectRequest(Void... voids) {
			DatagramSocket udpSocket = null;
    	    boolean ret=false;
            try {
                final int[] connectRequestMsgLength = new int[1];
                final byte[] connectRequestMsg = new byte[200];

              
                // Later cast to int, which keeps the low 32 bits, so a last octet of 128 or more
                // gives a negative int with the same bits.
                long ipAddress = getLocalIpLong(); 
                byte[] mac = macToBytes(SendConnectIpTerminals.this.mac);

                if(broadcastFlag){
                	ret = encodeConnectRequest((int) ipAddress,
                                    SendConnectIpTerminals.this.name.getBytes(), SendConnectIpTerminals.this.name.getBytes().length,
                                    mac, mac.length,1,
                                    connectRequestMsg, connectRequestMsgLength);
                }
                else {
                	ret = encodeConnectRequest((int) ipAddress,
                            SendConnectIpTerminals.this.name.getBytes(), SendConnectIpTerminals.this.name.getBytes().length,
                            mac, mac.length,0,
                            connectRequestMsg, connectRequestMsgLength);
                }

                PclService.PclLog.log(TAG, "encodeConnectRequest:name=" +
                        SendConnectIpTerminals.this.name +
                        " mac=" + SendConnectIpTerminals.this.mac);

                // Throwing here skips the send; the catch below logs it and the method returns
                // false.
                if (!ret) {
                    throw new Exception("Unable to encode TLV_Tree");
                }

                //
                // Create an UDP socket
                //
                udpSocket = new DatagramSocket();
                // Enables broadcast, so the target address may be a broadcast address.
                udpSocket.setBroadcast(true);
                // Setup the packet : just connect...
                DatagramPacket pktUdp;
                // Only the encoded length is sent, not the whole 200-byte buffer; the port is
                // 45000 + 20004 = 65004.
                pktUdp = new DatagramPacket(connectRequestMsg, connectRequestMsgLength[0], address,
                       45000+20004);
                // Send the packet
                udpSocket.send(pktUdp);
            } catch (Exception e) {
                // Socket failures are logged too, but ret keeps the encoder's result, so true can
                // come back even if the send failed.
                Log.e(getClass().getName(), "Exception", e);
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
            return ret;

        }
        
    	/**
    	 * Public wrapper over the private native encoder with the same arguments and result.
    	 */
    	public boolean encodeConnectRequest(int ipAddress,
    			byte[] name, int nameLen,
    			byte[] mac, int macLen, int broadcastFlag,
    			byte[] connectRequestMsg, int[] connectRequestMsgLength){
    		return encodeConnectRequestC(ipAddress, name, nameLen, mac, macLen, broadcastFlag, connectRequestMsg, connectRequestMsgLength);
    		
    	}

		/**
		 * AsyncTask's raw entry point on the worker thread; PclServiceCore passes null parameters,
		 * which cast to Void[] without error.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return sendConnectRequest((Void[])params);
		}

        
       
}
