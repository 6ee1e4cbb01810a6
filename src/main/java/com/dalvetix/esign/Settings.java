package com.dalvetix.esign;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Properties;

/**
 * The licence and the session timeout, set for the whole JVM by the eSign constructor. The licence
 * file is a properties file with aspid and expiry (yyyyMMdd); it is valid only when it can be read,
 * names an ASP id and has not expired. Each read replaces the last.
 */
public class Settings {

	private static boolean validLicence;
	private static String validationError = "No licence file has been read.";
	private static String aspId;
	/**
	 * Stays 0, which means no limit, until setSessionTimeout is called.
	 */
	private static int sessionTimeout;

	public static void ValidateAndRead(String licenceFilePath) {
		// Cleared before any check, so a failed read never leaves an earlier licence valid.
		validLicence = false;
		aspId = null;
		Properties licence = new Properties();
		try (InputStream in = new FileInputStream(licenceFilePath)) {
			licence.load(in);
		} catch (IOException e) {
			validationError = "Licence file not found: " + licenceFilePath;
			return;
		}
		// A missing aspid and an all-blank aspid both fail, because the value is trimmed first.
		String id = licence.getProperty("aspid", "").trim();
		if (id.isEmpty()) {
			validationError = "The licence names no ASP id.";
			return;
		}
		LocalDate expiry;
		try {
			// Expects yyyyMMdd, e.g. 20991231. A date such as "31-12-2099" throws and is reported
			// as no valid expiry.
			expiry = LocalDate.parse(licence.getProperty("expiry", "").trim(), DateTimeFormatter.BASIC_ISO_DATE);
		} catch (DateTimeParseException e) {
			validationError = "The licence has no valid expiry date.";
			return;
		}
		// The licence still passes on its expiry day. Only dates before today fail.
		if (expiry.isBefore(LocalDate.now())) {
			validationError = "The licence expired on " + expiry + ".";
			return;
		}
		aspId = id;
		// Empty only while the licence is valid.
		validationError = "";
		validLicence = true;
	}

	public static boolean isValidLicence() {
		return validLicence;
	}

	public static String getValidationError() {
		return validationError;
	}

	public static String getASPID() {
		return aspId;
	}

	/** Connect and read timeout of every POST, in milliseconds; 0 waits without limit. */
	public static void setSessionTimeout(int milliseconds) {
		sessionTimeout = milliseconds;
	}

	public static int getSessionTimeout() {
		return sessionTimeout;
	}
}
