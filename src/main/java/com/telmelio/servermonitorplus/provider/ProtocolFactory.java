/*
 * Maps a protocol name to a new instance of the matching UpdateStatusAbstractProtocol subclass.
 */
package com.telmelio.servermonitorplus.provider;

public class ProtocolFactory {

	public static UpdateStatusAbstractProtocol getProtocolEntity(String protocolType) {
		// Stays null for any unlisted name; the matching is case-sensitive, and a null argument
		// throws.
		UpdateStatusAbstractProtocol protocolEntity = null;

		if (protocolType.equals("ICMP")) {
			protocolEntity = new ICMPProtocol();
		} else if (protocolType.equals("SSH")) {
			protocolEntity = new SSHProtocol();
		} else if (protocolType.equals("FTP")) {
			protocolEntity = new FTPProtocol();
		} else if (protocolType.equals("HTTP")
				|| protocolType.equals("HTTPS")) {
			// HTTP and HTTPS share one implementation.
			protocolEntity = new WebsiteProtocol();
		} else if (protocolType.equals("DNS")) {
			protocolEntity = new DNSProtocol();
		} else if (protocolType.equals("SOCKET")) {
			protocolEntity = new SOCKETProtocol();
		}

		return protocolEntity;
	}
}
