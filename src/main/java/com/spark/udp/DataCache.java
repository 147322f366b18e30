/*
 * Holds the single UDP socket, the packet objects and the buffers that the frame builders and the
 * `Udp` sender and receiver share. `initUDPSocke` must run before any send or receive, because
 * both use `DATACACHE_UDP_SOCKET` directly. `Udp.getUdp` calls it once, when it creates its
 * singleton.
 */
package com.spark.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DataCache {
	
	public static String UdpIPlan ;
	public static byte[] sendByteBuf ;
	public static byte[] udpRecData;
	public static int sendByteBufNum = 0;//LEN
	public static int LanPort = 26684;//通讯端口
	
	public static byte[] Device_SN = new byte[15] ;//设备POD
	public static String gateWayBroadcastIP = "255.255.255.255" ; 
	
	public static DatagramSocket DATACACHE_UDP_SOCKET = null;
	public static InetAddress   DATACACHE_IPV4=null;
    public static DatagramSocket Config_Udp_Socket = null;
    public static DatagramPacket Config_Udp_Packet = null;

	
	public static DatagramPacket DATACACHE_UDP_DATAGRAMPACKET_SEND = null;
	public static DatagramPacket DATACACHE_UDP_DATAGRAMPACKET_IN = null;
	
	public static void initUDPSocke(){
		int MAX_DATA_PACKET_LENGTH = 256;

		byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		try {
			// Binds the local port `LanPort` (26684) so replies addressed to that port reach the
			// receive thread; on `SocketException` the field stays null and later sends and
			// receives fail.
			DATACACHE_UDP_SOCKET = new DatagramSocket(LanPort);

			// One packet is reused for every send: `Udp.sendUdpData` swaps in each frame's bytes
			// with `setData` and locks on this object while it fills and sends it.
			DATACACHE_UDP_DATAGRAMPACKET_SEND = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);			
		} catch (SocketException e) {
			e.printStackTrace();
		}		
		
	}
}
