/*
 * Holds LOCATION, USN and ST as they were found; a header that is absent stays null.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * The headers of one SSDP answer that the pickers and providers use.
 */
class SsdpResponse {
	String location;
	String usn;
	String st;

	/** Parses an HTTP-style SSDP answer; null when it has no LOCATION. */
	static SsdpResponse parse(String message) {
		SsdpResponse response = new SsdpResponse();
		for (String line : message.split("\r?\n")) {
			int colon = line.indexOf(':');
			// Skips lines with no colon, such as the status line, and lines that begin with one.
			if (colon <= 0) continue;
			String name = line.substring(0, colon).trim();
			// Splits at the first colon only, so a LOCATION URL keeps its own colons.
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("LOCATION")) response.location = value;
			else if (name.equalsIgnoreCase("USN")) response.usn = value;
			else if (name.equalsIgnoreCase("ST")) response.st = value;
		}
		return response.location == null ? null : response;
	}
}
