/*
 * fromUrl downloads a UPnP device description over HTTP and parses it with the platform DOM
 * parser. It copies the first device's identity fields and the ContentDirectory control URL.
 * getContentDirectory later resolves that URL against URLBase, or against the description's own
 * address. equals and hashCode use only the UDN, so answers that describe the same device count as
 * one.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A UPnP device description, fetched from the LOCATION of an SSDP answer. Devices are equal when
 * their UDNs are.
 */
class DeviceDescription {
	private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:";

	String udn;
	String friendlyName;
	String manufacturer;
	String manufacturerUrl;
	String modelName;
	private URL base;
	private String controlUrl;

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		// Takes the first matching descendant at any depth, trimmed. Returns null when there is
		// none, and null is how the fields mark an absent value.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/** Fetches and parses the description; null on any failure. */
	static DeviceDescription fromUrl(String location) {
		try {
			URL url = new URL(location);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Five-second limits, so a device that does not answer fails here instead of blocking
			// the caller.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			Document doc;
			try {
				InputStream in = conn.getInputStream();
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				conn.disconnect();
			}
			Element root = doc.getDocumentElement();
			// Only the first device element in document order is read. With no device element the
			// cast yields null, the next text call throws, and the catch returns null.
			Element device = (Element) root.getElementsByTagName("device").item(0);
			DeviceDescription desc = new DeviceDescription();
			desc.udn = text(device, "UDN");
			desc.friendlyName = text(device, "friendlyName");
			desc.manufacturer = text(device, "manufacturer");
			desc.manufacturerUrl = text(device, "manufacturerURL");
			desc.modelName = text(device, "modelName");
			String urlBase = text(root, "URLBase");
			// An empty or missing URLBase falls back to the URL the description came from, which
			// is what relative control URLs are then resolved against.
			desc.base = urlBase != null && !urlBase.isEmpty() ? new URL(urlBase) : url;
			NodeList services = device.getElementsByTagName("service");
			for (int i = 0; i < services.getLength(); i++) {
				Element service = (Element) services.item(i);
				String type = text(service, "serviceType");
				// The prefix match accepts any ContentDirectory version. If several services
				// match, the last one's controlURL is kept.
				if (type != null && type.startsWith(CONTENT_DIRECTORY)) {
					desc.controlUrl = text(service, "controlURL");
				}
			}
			return desc;
		} catch (Exception e) {
			Log.w("DeviceDescription", "cannot read " + location + ": " + e);
			return null;
		}
	}

	String getDisplayName() {
		// Prefers the model name, then the base URL's host, then the UDN; friendlyName is not used
		// here.
		if (modelName != null) return modelName;
		return base != null ? base.getHost() : udn;
	}

	/** The device's ContentDirectory, or null when it has none; does no network I/O. */
	UpnpContentDirectoryClient getContentDirectory() {
		if (controlUrl == null) return null;
		try {
			// A relative controlURL such as /cd/control takes base's scheme, host and port; an
			// absolute one replaces base entirely.
			return new UpnpContentDirectoryClient(new URL(base, controlUrl));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// A description whose UDN is null equals no object, including itself.
		return o instanceof DeviceDescription && udn != null && udn.equals(((DeviceDescription) o).udn);
	}

	@Override
	public int hashCode() {
		return udn == null ? 0 : udn.hashCode();
	}
}
