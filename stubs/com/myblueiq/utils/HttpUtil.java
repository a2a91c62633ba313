package com.myblueiq.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the missing com.myblueiq library, a plain one: it asks no outside service and reads
 * the addresses from this machine's network interfaces.
 */
public class HttpUtil
{
	/**
	 * The first address that is neither loopback, link-local nor private, or null.
	 */
	public static String determineMyPublicIPAddress() throws SocketException
	{
		List<String> addresses = interfaceAddresses(address -> !address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isSiteLocalAddress());
		return addresses.isEmpty() ? null : addresses.get(0);
	}

	/**
	 * The private addresses, comma separated.
	 */
	public static String determineMyPrivateIPAddress() throws SocketException
	{
		return String.join(", ", interfaceAddresses(InetAddress::isSiteLocalAddress));
	}

	private static List<String> interfaceAddresses(Predicate<InetAddress> filter) throws SocketException
	{
		List<String> addresses = new ArrayList<>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
			{
				if (filter.test(address))
				{
					addresses.add(address.getHostAddress());
				}
			}
		}
		return addresses;
	}
}
