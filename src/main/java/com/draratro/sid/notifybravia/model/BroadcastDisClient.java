package com.draratro.sid.notifybravia.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratro.sid.notifybravia.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;

/**
 * Purpose: This class implements the client code sending out SSDP M-SEARCH packet 
 */
public class BroadcastDisClient implements Runnable {

	/**
	 * One socket serves both jobs: the probe thread sends M-SEARCH on it and run() receives the
	 * replies.
	 */
	private final InetAddress address;     // SSDP broadcast address
	private final DatagramSocket socket;
	private final Handler handler;         // broadcast probe result handler
	private final Thread probeThread;
	private int broadcastInterval =0;    // broadcast period in ms
	// Volatile, since the probe thread and the receive thread read each other's writes.
	private volatile boolean probing = true;
	private volatile boolean listening = true;
	private volatile boolean stopped = false;
	
	/**
	 * Purpose : constructor for BroadcastDisClient
	 * @param  address  - SSDP broadcast address to send the M-SEARCH packet
	 * @param  handler  - handler where information about the TV needs to be sent
	 *  
	 */
	public BroadcastDisClient(InetAddress address, Handler handler) {
		listening = true;
		this.address = address;
		this.handler = handler;

		try {
			socket = new DatagramSocket();
			// Broadcast must be enabled, or sends to a broadcast address fail.
			socket.setBroadcast (true);  // all packet sending to broadcast address
		} catch (SocketException e1) {
			Logger.error("BroadcastDisClient","Could not create broadcast client socket.");
			// Construction fails outright when no socket can be opened.
			throw new RuntimeException();
		}
		// The interval doubles after each sleep: 5000, then 10000, then 20000, which is over the
		// cap and stops probing. That gives two probes, about 5 s and 10 s apart.
		broadcastInterval = 5000;
		probeThread = new Thread(new Runnable() {

			/**
			 * Purpose: functionality is to keep sending the M-SEARCH packets at regular interval
			 */
			@Override
			public void run() {
				while (probing) {
					try {
						sendProbe();
						try {
						Thread.sleep(broadcastInterval);
						} catch (InterruptedException e) {
							Logger.error("BroadcastDisClient","InterruptedException in BroadcastDisClient: ");
						}
						Logger.verbose("BroadcastDisClient","Broadcast client BroadcastInterval: " +broadcastInterval);
						broadcastInterval = broadcastInterval*2;
						Logger.verbose("BroadcastDisClient","mBroadcastInterval : " +broadcastInterval);
						if (broadcastInterval > 10000) {
							broadcastInterval = 10000;
							probing = false;
							// run() checks listening only between receives. A receive that is
							// already blocking keeps waiting until a packet arrives or the socket
							// is closed.
							listening = false;
						}
					} catch (Exception e) {
						Logger.error("BroadcastDisClient","exception while M-SEARCH probe: ");
					}
				}
			}
		});
	}

	/**
	 * Purpose : Function to split the response packet arrived at broadcast client port 
	 * @param  packet  - packet arrived at client's receiver socket 
	 *  
	 */
	private void handleResponse (DatagramPacket packet) {
		try {

			String receivedString = new String(packet.getData(), 0, packet.getLength(), Charset.forName("UTF-8"));
			Logger.verbose("BroadcastDisClient","handleResponsePacket response="+receivedString);

			String tvLocation = null;

			boolean locationFound = false;
			boolean stFound = false;

			// Split the packet according to lines
			String[] parts = (receivedString.trim()).split("\\n");
			for (int i = 0; i < parts.length; i++) {
				// Lines are split on "\n", and the trim removes the trailing "\r" of each CRLF.
				final String segment = (parts[i].trim());
				if (segment.startsWith("LOCATION")) {
					tvLocation = (segment.substring("LOCATION".length() + 2)).trim();
					if (tvLocation.contains("dd.xml")) {
						locationFound = true;
					}
				}
				else if(segment.startsWith("ST")) {

					final String serviceType = (segment.substring("ST".length()+2)).trim();
					if(serviceType.equals("urn:dial-multiscreen-org:service:dial:1")){
						stFound = true;
					}

				}
				else if (segment.startsWith("USN")) {

					final String usn = segment.substring(("USN".length()+1)).trim();
					int firstPosition = usn.indexOf("::");
					final String uuid =usn.substring(("UUID".length()+1), firstPosition);

				}
			}

			// The handler is told only when both the dd.xml location and the DIAL ST header were
			// seen.
			if((locationFound == false || stFound == false ) || tvLocation == null)  {
				Logger.warn("BroadcastDisClient","Malformed response: Either location of ST header not found ");
				return;
			}

			final Bundle bundle = new Bundle();
			bundle.putString("TV_LOCATION", tvLocation);

			// Notify the handler about the TV location
			final Message message = handler.obtainMessage(100);
			message.setData(bundle);
			handler.sendMessage(message);

		}
		// A header too short for its cut, such as a USN without "::", drops this reply only.
		catch(IndexOutOfBoundsException e)
		{
			Logger.error("BroadcastDisClient","IndexOutOfBoundsException: during response handling");
		}
	}

	/**
	 * Purpose : Function to send one M-SEARCH packet from sender-socket
	 */
	private void sendProbe() {
		try {
			if (!socket.isClosed()) {
				final DatagramPacket packet = buildProbePacket();
				socket.send(packet);
			}
		} catch (IOException e) {
			Logger.error("BroadcastDisClient","IOException sending broadcast probe");
		}
	}

	/**
	 * Purpose : Function to build M- SEARCH packet to identify Sony DTV on the network
	 */
	private DatagramPacket buildProbePacket() {
		final String broadcastString =
				"M-SEARCH * HTTP/1.1\r\n" +
						"HOST: 239.255.255.250:1900\r\n" +
						"MAN: \"ssdp:discover\"\r\n" +
						"MX: 10\r\n" +
						"ST: " + "urn:dial-multiscreen-org:service:dial:1" +"\r\n"+ "\r\n";
		byte[] data = broadcastString.getBytes(Charset.forName("UTF-8"));
		// Probes go to port 1900 at the address given to the constructor.
		return new DatagramPacket(data, data.length, address, 1900);

	}

	public void close() {
		// Closing the socket makes a blocked receive throw, and run() then leaves its loop through
		// the IOException branch.
		if (socket.isClosed() == false)
			socket.close();
	}

	/**
	 * Purpose :Functionality to send out the M-SEARCH continuously and wait for response from the Sony DTV   
	 */
	@Override
	public void run() {
		Logger.verbose("BroadcastDisClient","Broadcast client thread starting.");
		// 4KB buffer for response packet
		final byte[] buf = new byte[4096];
		probeThread.start();

		while(listening && !stopped) {
			try {
				// A new packet is made each pass so its length is reset to the full buffer.
				DatagramPacket responsePacket = new DatagramPacket(buf, buf.length);

				if (!socket.isClosed()) {
					socket.receive(responsePacket);
					handleResponse(responsePacket);
				}
			} catch (InterruptedIOException e) {
				Logger.error("BroadcastDisClient","Timout during receiving M-Search result: ");
			} catch (IOException e) {
				Logger.error("BroadcastDisClient","SocketException during receiving M-Search result");
				break;
			}
			catch (IllegalArgumentException e) {
				Logger.error("BroadcastDisClient","IllegalArgumentException  during receiving M-Search result");
				break;
			}
		}

		Logger.info("BroadcastDisClient","Exiting client loop.");
		probing = false;
		// The interrupt wakes a sleeping probe thread so it sees probing is false and exits.
		probeThread.interrupt();
	}
}
