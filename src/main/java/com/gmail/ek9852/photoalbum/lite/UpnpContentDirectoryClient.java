/*
 * Talks to a UPnP ContentDirectory control URL by POSTing SOAP Browse or Search requests and
 * turning the replies into ContentEntry lists. browse and search build the request with an
 * XmlSerializer and pass the response stream to parseBrowseResponse. That method unwraps Envelope,
 * Body and the response element, stores the paging counters, and hands the Result text to
 * parseDidlLite. parseDidlLite parses that DIDL-Lite document and sends each container or item
 * element to parseContainer or parseItem, which drop entries lacking required fields. Every call
 * resets the shared counters to -1 and overwrites them, so read them right after the call they
 * belong to.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class UpnpContentDirectoryClient {

	/**
	 * Control URL given at construction; each request opens a fresh connection to it.
	 */
	private URL url;

	/**
	 * Counters from the last Browse or Search reply; -1 means the last call failed, got a non-200
	 * status, or the reply lacked one of the three values.
	 */
	public int numberReturned;
	public int totalMatches;
	public int updateId;

	public UpnpContentDirectoryClient(URL controlUrl) {
		url = controlUrl;
	}

	/**
	 * Builds a MediaContainer from a DIDL-Lite container element. Returns null when childCount is
	 * present but not an integer, when id or parentID is missing, or when no non-empty dc:title
	 * child exists. Only the first dc:title element is looked at, because the method returns as
	 * soon as it is read.
	 */
	private ContentEntry parseContainer(Node node) {

		MediaContainer contentEntry = new MediaContainer();

		Element element = (Element)node;
		// getAttribute gives an empty string for an absent attribute, so a missing childCount
		// leaves the field null rather than failing; e.g. childCount="12" sets 12, while
		// childCount="abc" drops the whole container.
		String s = element.getAttribute("childCount");
		if (!s.isEmpty()) {
			try {
				int i = Integer.parseInt(s);
				contentEntry.childCount = i;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		contentEntry.objectId = element.getAttribute("id");
		if (contentEntry.objectId.isEmpty()) {
			return null;
		}

		contentEntry.parentId = element.getAttribute("parentID");
		if (contentEntry.parentId.isEmpty()) {
			return null;
		}

		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (!child.getNodeName().equals("dc:title")) {
				continue;
			}

			if (contentEntry.title != null) {
				Log.e("UPnPContentDirectory", "Duplicated dc:title");
				return null;
			}

			contentEntry.title = child.getTextContent();
			
			if (contentEntry.title == null || contentEntry.title.isEmpty()) {
				return null;
			}

			return contentEntry;

		}

		// Reached only when no dc:title element was found among the children.
		return null;

	}

	/**
	 * Unwraps a SOAP reply and returns the parsed entries, setting the three counters as it goes.
	 * Returns null with all counters at -1 when the XML is malformed, an expected wrapper is
	 * missing or repeated, a counter is absent or not an integer, or any other exception occurs.
	 * It also returns null when Result holds no usable entries, but then the counters stay set.
	 */
	private List parseBrowseResponse(InputStream responseStream)
	{
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			
			documentBuilderFactory.setValidating(false);
			// Namespace awareness makes getLocalName return names without their prefix, so
			// Envelope and Body match whatever prefix the server uses.
			documentBuilderFactory.setNamespaceAware(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Element element = documentBuilder.parse(responseStream).getDocumentElement();

			if (!"Envelope".equals(element.getLocalName()))
				throw new Exception("Root element name is not <Envelope>: " + element.getLocalName());

			NodeList children = element.getChildNodes();
			Element subTree = null;
			for (int i = 0; i < children.getLength(); ++i)
			{
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String localName = node.getLocalName();
				// Exactly one Body is accepted; sibling elements with other names are ignored.
				if ("Body".equals(localName)) {
					if (subTree != null)
						throw new Exception("Found multiple <Body> elements in <Envelope>");
					subTree = (Element)node;
				}
			}

			if (subTree == null)
				throw new Exception("No <S:Body> element in <s:Envelope>");
			children = subTree.getChildNodes();
			subTree = null;
			for (int i = 0; i < children.getLength(); ++i) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String localName = node.getLocalName();
				// Browse and Search replies are handled alike. Because both branches share
				// subTree, a Body holding both kinds, or two of one kind, is rejected.
				if ("BrowseResponse".equals(localName)) {
					if (subTree != null)
						throw new Exception("Found multiple <BrowseResponse> elements in <Body>");
					subTree = (Element)node;
				} else if ("SearchResponse".equals(localName)) {
					if (subTree != null)
						throw new Exception("Found multiple <SearchResponse> elements in <Body>");
					subTree = (Element)node;
				}
			}

			if (subTree == null)
				throw new Exception("No BrowseResponse or SearchResponse element in <Envelope>");
			children = subTree.getChildNodes();
			// Reset before reading so that a counter missing from this reply is caught below
			// instead of keeping a value from an earlier call.
			numberReturned = -1;
			totalMatches = -1;
			updateId = -1;
			List items = new ArrayList();
			for (int i = 0; i < children.getLength(); ++i) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// Children here are matched by full node name, so Result and the counters must be
				// unprefixed. The Result text is itself a DIDL-Lite document and is parsed in a
				// second pass. If Result is absent, the list stays empty rather than null.
				if (node.getNodeName().equals("Result"))
					items = parseDidlLite(node.getTextContent());
				else if (node.getNodeName().equals("NumberReturned"))
					numberReturned = Integer.parseInt(node.getTextContent());
				else if (node.getNodeName().equals("TotalMatches"))
					totalMatches = Integer.parseInt(node.getTextContent());
				else if (node.getNodeName().equals("UpdateID"))
					updateId = Integer.parseInt(node.getTextContent());
			}

			// All three counters must be present; if any is missing, the whole reply is discarded
			// so callers never see a partial set.
			if (numberReturned == -1 || totalMatches < 0 || updateId == -1)
			{
				items = null;
				numberReturned = -1;
				totalMatches = -1;
				updateId = -1;
			}

			return items;
		}catch (Exception e)
		{
			e.printStackTrace();
			numberReturned = -1;
			totalMatches = -1;
			updateId = -1;
			return null;
		}
	}

	/**
	 * Parses a DIDL-Lite string into ContentEntry objects, keeping only the container and item
	 * children of the root that parse successfully and skipping other elements. Returns null if
	 * the parser can't be created, the text is not well-formed XML, the root is not DIDL-Lite, or
	 * no entry survives.
	 */
	private List parseDidlLite(String didlLite)
	{
		DocumentBuilder documentBuilder = null;
		try {
			// This factory is not namespace aware, so getNodeName keeps prefixes; that is why the
			// entry parsers compare against names such as dc:title.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}
		catch (Exception e)
		{
			return null;
		}

		InputSource input = new InputSource();
		input.setCharacterStream(new StringReader(didlLite));

		Document document = null;
		try {
			document = documentBuilder.parse(input);
		}
		catch (Exception e)
		{
			return null;
		}

		List contentEntryList = new ArrayList();

		try {
			Element element = document.getDocumentElement();
			// The root is checked by full name, so a prefixed DIDL-Lite root is rejected.
			if (!element.getNodeName().equals("DIDL-Lite"))
				throw new Exception("Root element name is not <DIDL-Lite>: " + element.getNodeName());
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Node node = nodes.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				ContentEntry entry = null;

				if (node.getNodeName().equals("container")) {
					entry = parseContainer(node);
				} else if (node.getNodeName().equals("item")) {
					entry = parseItem(node);
				} else {
					continue;
				}
				
				// parseContainer and parseItem return null for an unusable entry, and such entries
				// are skipped without failing the list.
				if (entry != null) {
					contentEntryList.add(entry);
				}
			}
		} catch (Exception e) {
			return null;
		}

		// An empty result becomes null, so the return value alone can't tell it apart from a parse
		// failure; the counters differ, since they remain set in this case.
		if (contentEntryList.size() == 0) {
			contentEntryList = null;
		}
		
		return contentEntryList;

	}

	/**
	 * Builds a MediaItem from a DIDL-Lite item element by choosing one res child as its URL.
	 * Requires id, parentID, a non-empty dc:title and at least one accepted http-get resource of
	 * JPEG or a listed video type; otherwise returns null. A later res can replace an earlier one
	 * under the rules below, so document order matters.
	 */
	private ContentEntry parseItem(Node node) {

		MediaItem contentEntry = new MediaItem();
		Element element = (Element) node;

		contentEntry.objectId = element.getAttribute("id");
		if (contentEntry.objectId.isEmpty()) {
			return null;
		}

		contentEntry.parentId = element.getAttribute("parentID");
		if (contentEntry.parentId.isEmpty()) {
			return null;
		}

		NodeList children = node.getChildNodes();

		// Size of the currently chosen resource, -1 until one with a parsed resolution is chosen;
		// used to rank later candidates.
		int resourceWidth = -1;
		int resourceHeight = -1;

		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			// A second dc:title rejects the whole item.
			if (child.getNodeName().equals("dc:title")) {
				if (contentEntry.title != null) {
					Log.e("UPnPContentDirectory", "Duplicated dc:title");
					return null;
				}
	
				contentEntry.title = child.getTextContent();
				continue;
			}

			if (child.getNodeName().equals("res")) {
				
				URL url;
				
				// The element text must be an absolute URL; a res with unparseable text is
				// skipped.
				try {
					url = new URL(child.getTextContent());
				} catch (Exception e) {
					continue;
				}
				
				Element resElement = (Element) child;
				
				String protocolInfo = resElement.getAttribute("protocolInfo");
				if (protocolInfo == null || protocolInfo.isEmpty()) {
					continue;
				}

				// Lower-casing lets the protocol and MIME checks below use plain equals and
				// startsWith.
				protocolInfo = protocolInfo.trim().toLowerCase();
				
				// protocolInfo must have exactly four colon-separated fields, e.g.
				// http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG. String.split drops trailing empty
				// strings, so a value ending in a colon yields three fields and is skipped.
				String[] protocolInfoSplit = protocolInfo.split(":");
				if (protocolInfoSplit.length != 4) {
					Log.e("UPnPContentDirectory", "Can't parse ProtocolInfo string: " + protocolInfo);
					continue;
				}
				
				String protocol = protocolInfoSplit[0];
				String contentFormat = protocolInfoSplit[1];
				String mimeType = protocolInfoSplit[2];
				String additionalInfo = protocolInfoSplit[3];

				boolean preferred = false;

				String resolution = resElement.getAttribute("resolution");

				int width = -1, height = -1;
				String[] size;

				// A resolution such as 1920x1080 splits into two numbers; otherwise the profile
				// list in the fourth field decides preference.
				if (resolution != null && !resolution.isEmpty()
						&& (size = resolution.split("x")).length == 2) {
					
					try {
						width = Integer.valueOf(size[0]);
						height = Integer.valueOf(size[1]);
						// Non-positive dimensions skip this res entirely, while a non-numeric
						// value only falls back to -1 below.
						if (width <= 0 || height <= 0) {
							continue;
						}
					} catch (Exception e) {
						// With -1x-1, largerThanCurrent is always false and the 1280 test fails,
						// so the resource is not preferred.
						width = -1;
						height = -1;
					}
					
					// Both dimensions must grow for a resource to count as larger; e.g. 1920x1080
					// is not larger than 1600x1200, because 1080 is below 1200.
					boolean largerThanCurrent = (width > resourceWidth && height > resourceHeight);
					
					// A larger resource is preferred until the current one already exceeds 1280x1280;
					// a smaller one is preferred only if it still exceeds 1280x1280.
					if (largerThanCurrent) {
						// E.g. with 640x480 chosen, 1920x1080 is preferred; with 1600x1600 chosen,
						// 4000x3000 is not, but a smaller 1400x1400 is, since it still exceeds
						// 1280 on both sides.
						preferred = !(resourceWidth > 1280 && resourceHeight > 1280);
					} else {
						preferred = (width > 1280 && height > 1280);
					}
				} else if (additionalInfo != null && !additionalInfo.isEmpty()) {
					String[] dlnaExtension = additionalInfo.split(";");
					for (String s : dlnaExtension) {
						if (s.equalsIgnoreCase("DLNA.ORG_PN=JPEG_LRG"))
							preferred = true;
					}
				}

				// Preference is computed first, but only http-get resources can be chosen.
				if (!protocol.equals("http-get")) {
					continue;
				}

				if (mimeType.startsWith("image/jpeg")) {
					
					// A JPEG never replaces a chosen video; the first JPEG is always taken, and a
					// later one replaces it only when preferred. isVideo is set whenever
					// resourceUrl is, so unboxing it here cannot hit a null.
					if (contentEntry.resourceUrl != null && contentEntry.isVideo) {
						continue;
					} else if (contentEntry.resourceUrl == null) {
						contentEntry.isVideo = false;
						contentEntry.resourceUrl = url;
					} else if (preferred) {
						contentEntry.isVideo = false;
						contentEntry.resourceUrl = url;
					} else {
						continue;
					}
				} else if (    mimeType.startsWith("video/3gpp")
						|| mimeType.startsWith("video/mp4")
						|| mimeType.startsWith("video/mp2t")
						|| mimeType.startsWith("video/vnd.dlna.mpeg-tts")
						|| mimeType.startsWith("video/x-matroska")
						|| mimeType.startsWith("video/x-mkv")) {
					// A video always replaces a chosen JPEG, but replaces an earlier video only
					// when preferred; otherwise the earlier video is kept.
					if (contentEntry.resourceUrl != null && contentEntry.isVideo && !preferred) {
						continue;
					} else {
						contentEntry.isVideo = true;
						contentEntry.resourceUrl = url;
					}
				} else {
					continue;
				}

				// Only an accepted resource updates the size used for later comparisons; one
				// without a parsed resolution resets it to -1.
				resourceWidth = width;
				resourceHeight = height;
			}
		}

		// Validation waits until all children are read, since title and res may appear in any
		// order.
		if (    contentEntry.title == null
				|| contentEntry.title.isEmpty()
				|| contentEntry.resourceUrl == null) {
			return null;
		}

		return contentEntry;

	}

	/**
	 * Requests the direct children of containerId, sorted by title ascending, starting at
	 * startIndex and asking for up to count entries. Returns the parsed list, or null on
	 * connection failure, a non-200 status, an unusable reply or an empty Result; the counters
	 * tell these cases apart as described on the fields.
	 */
	public List browse(String containerId, int startIndex, int count) {

		// Reset first so every early return leaves the counters at -1.
		numberReturned = -1;
		totalMatches = -1;
		updateId = -1;

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The action named in this header must match the body's u:Browse element.
			connection.setRequestProperty("Soapaction", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = factory.newSerializer();
			serializer.setOutput(os, "utf-8");
			// With a null namespace the serializer writes names as given, so prefixes are part of
			// the tag names and the xmlns declarations are written as plain attributes.
			String namespace = null;
			serializer.startDocument("utf-8", true);
			serializer.startTag(namespace, "s:Envelope");
			serializer.attribute(namespace, "s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
			serializer.attribute(namespace, "xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
			
			serializer.startTag(namespace, "s:Body");
			serializer.startTag(namespace, "u:Browse");
			serializer.attribute(namespace, "xmlns:u", "urn:schemas-upnp-org:service:ContentDirectory:1");
			serializer.startTag(namespace, "ObjectID");
			serializer.text(containerId);
			serializer.endTag(namespace, "ObjectID");
			serializer.startTag(namespace, "BrowseFlag");
			serializer.text("BrowseDirectChildren");
			serializer.endTag(namespace, "BrowseFlag");
			serializer.startTag(namespace, "Filter");
			serializer.text("*");
			serializer.endTag(namespace, "Filter");
			serializer.startTag(namespace, "StartingIndex");
			serializer.text(String.valueOf(startIndex));
			serializer.endTag(namespace, "StartingIndex");
			serializer.startTag(namespace, "RequestedCount");
			serializer.text(String.valueOf(count));
			serializer.endTag(namespace, "RequestedCount");
			serializer.startTag(namespace, "SortCriteria");
			serializer.text("+dc:title");
			serializer.endTag(namespace, "SortCriteria");
			serializer.endTag(namespace, "u:Browse");
			serializer.endTag(namespace, "s:Body");
			serializer.endTag(namespace, "s:Envelope");
			serializer.endDocument();

			// Reading the response code completes the request whose body was written above.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = connection.getInputStream();
			return parseBrowseResponse(is);
		} catch (Exception e) {
			e.printStackTrace();
			numberReturned = -1;
			totalMatches = -1;
			updateId = -1;
		} finally {
			// Runs on every path once the connection exists, including the early return on a
			// non-200 status.
			connection.disconnect();
		}

		return null;

	}

	/**
	 * Searches containerId for items, either of every item class or of image items only, sorted by
	 * dc:date ascending or descending and paged by startIndex and count. The return value and
	 * counters follow the same rules as browse.
	 */
	public List search(boolean includeVideos, boolean orderAscending, String containerId, int startIndex, int count) {

		numberReturned = -1;
		totalMatches = -1;
		updateId = -1;

		String searchCriteria = null;
		if (includeVideos) {
			// derivedfrom matches the named class and its subclasses, so object.item also takes
			// image and video items, while object.item.imageItem keeps only images.
			searchCriteria = "upnp:class derivedfrom \"object.item\"";
		} else {
			searchCriteria = "upnp:class derivedfrom \"object.item.imageItem\"";
		}
		
		// E.g. orderAscending false gives -dc:date, with the newest dates first.
		String sortCriteria = ((orderAscending) ? "+" : "-") + "dc:date";

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The action named in this header must match the u:Search element below.
			connection.setRequestProperty("Soapaction", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Search\"");
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = factory.newSerializer();
			serializer.setOutput(os, "utf-8");
			String namespace = null;
			serializer.startDocument("utf-8", true);
			serializer.startTag(namespace, "s:Envelope");
			serializer.attribute(namespace, "s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
			serializer.attribute(namespace, "xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
			
			serializer.startTag(namespace, "s:Body");
			serializer.startTag(namespace, "u:Search");
			serializer.attribute(namespace, "xmlns:u", "urn:schemas-upnp-org:service:ContentDirectory:1");
			
			serializer.startTag(namespace, "ContainerID");
			serializer.text(containerId);
			serializer.endTag(namespace, "ContainerID");
			
			serializer.startTag(namespace, "SearchCriteria");
			serializer.text(searchCriteria);
			serializer.endTag(namespace, "SearchCriteria");
			
			serializer.startTag(namespace, "Filter");
			serializer.text("*");
			serializer.endTag(namespace, "Filter");
			
			serializer.startTag(namespace, "StartingIndex");
			serializer.text(String.valueOf(startIndex));
			serializer.endTag(namespace, "StartingIndex");
			
			serializer.startTag(namespace, "RequestedCount");
			serializer.text(String.valueOf(count));
			serializer.endTag(namespace, "RequestedCount");
			
			serializer.startTag(namespace, "SortCriteria");
			serializer.text(sortCriteria);
			serializer.endTag(namespace, "SortCriteria");
			
			serializer.endTag(namespace, "u:Search");
			serializer.endTag(namespace, "s:Body");
			serializer.endTag(namespace, "s:Envelope");
			serializer.endDocument();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = connection.getInputStream();
			// Search replies reuse the Browse parser, which accepts a SearchResponse element.
			return parseBrowseResponse(is);
		} catch (Exception e) {
			e.printStackTrace();
			numberReturned = -1;
			totalMatches = -1;
			updateId = -1;
		} finally {
			connection.disconnect();
		}

		return null;

	}

}
