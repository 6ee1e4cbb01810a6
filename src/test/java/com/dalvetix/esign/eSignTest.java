/*
 * Builds eSign facades on licence files that are missing, expired, lack an ASP id or have an
 * unparseable expiry, and checks that each public call returns the refusal as its status. Because
 * Settings is static, every construction re-validates and replaces the licence state for the whole
 * JVM. A last test checks that the LogType given to the constructor reconfigures log4j's root
 * logger.
 */
package com.dalvetix.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The facade refuses every call without a valid licence and says why. */
class eSignTest {

	static eSign facade(Path licence, eSignImpl.LogType logType) {
		// Only the licence path and log type vary; every other constructor argument is fixed.
		return new eSign(licence.toString(), "asp.pfx", "secret", false, "", 0, 0, logType);
	}

	static void assertEveryCallRefused(eSign esign, String reason) throws Exception {
		List<eSignInputs> inputs = List.of();
		// The refusal is a fixed prefix followed by Settings' validation error. For a missing file
		// it reads "Please provide corect licence file. Licence file not found: " plus the path.
		String refusal = "Please provide corect licence file. " + reason;
		assertEquals(refusal, esign.generateOTP("123412341234").getStatus());
		assertEquals(refusal, esign.BulkeSign("123412341234", "123456", eSignImpl.eSign_Auth.OTP, "", inputs, "tmp").getStatus());
		assertEquals(refusal, esign.BulkeSign(eSignImpl.eSign_Auth.Biometric, inputs, "tmp", "QXV0aA==", "ts").getStatus());
		assertEquals(refusal, esign.BulkeSign(eSignImpl.eSign_Auth.OTP, inputs, "tmp", "<KycRes/>").getStatus());
		assertEquals(refusal, esign.eKYC("123412341234", "123456", eSignImpl.eSign_Auth.OTP, "").getStatus());
		// Text and PDF signing build their refusal with a different prefix text, so those two are
		// compared with their own string.
		assertEquals("Please provide correct licence file. " + reason, esign.BulkeSignText("123412341234", "123456",
				eSignImpl.eSign_Auth.OTP, "", List.of("text"), "", "", "").getStatus());
		ServiceReturn signed = esign.signPDF("JVBERi0=", "123412341234", "123456", "Asha", "", "", eSignImpl.PageTobeSigned.First,
				eSignImpl.Coordinates.BottomRight, "", eSignImpl.eSign_Auth.OTP, false, "", "tmp");
		assertEquals("Please provide correct licence file. " + reason, signed.getStatus());
		// A refused signPDF leaves the signed content null.
		assertNull(signed.getSignedPDFContent());
	}

	@Test
	void withoutALicenceFileEveryCallIsRefused(@TempDir Path dir) throws Exception {
		Path missing = dir.resolve("missing.lic");
		// The reason names the path exactly as it was passed to the facade.
		assertEveryCallRefused(facade(missing, eSignImpl.LogType.AllLog), "Licence file not found: " + missing);
	}

	@Test
	void anExpiredLicenceOrOneWithoutAspIdIsRefused(@TempDir Path dir) throws Exception {
		// Only a date strictly before today is refused. Yesterday fails the check, while an expiry
		// of today would still pass.
		LocalDate yesterday = LocalDate.now().minusDays(1);
		Path expired = Files.writeString(dir.resolve("expired.lic"),
				"aspid=ASP-TEST\nexpiry=" + yesterday.format(DateTimeFormatter.BASIC_ISO_DATE) + "\n");
		// The file holds the date without dashes, but the message prints it with
		// LocalDate.toString, which includes dashes.
		assertEveryCallRefused(facade(expired, eSignImpl.LogType.AllLog), "The licence expired on " + yesterday + ".");

		// This licence has no aspid, which defaults to an empty string and fails before the expiry
		// is ever read.
		Path noAsp = Files.writeString(dir.resolve("noasp.lic"), "expiry=20991231\n");
		assertEquals("Please provide corect licence file. The licence names no ASP id.",
				facade(noAsp, eSignImpl.LogType.AllLog).generateOTP("123412341234").getStatus());
		// A day-month-year date with dashes does not parse as BASIC_ISO_DATE.
		Path noExpiry = Files.writeString(dir.resolve("noexpiry.lic"), "aspid=ASP-TEST\nexpiry=31-12-2099\n");
		assertEquals("Please provide corect licence file. The licence has no valid expiry date.",
				facade(noExpiry, eSignImpl.LogType.AllLog).generateOTP("123412341234").getStatus());
	}

	@Test
	void logTypesActOnLog4j(@TempDir Path dir) {
		Logger root = Logger.getRootLogger();
		// The root logger is global, so its level is saved here and restored in finally.
		Level level = root.getLevel();
		try {
			// The debugfile and console appenders come from the log4j configuration on the test
			// classpath.
			assertNotNull(root.getAppender("debugfile"));
			// NoDebugLog removes the debugfile appender but leaves console attached.
			facade(dir.resolve("missing.lic"), eSignImpl.LogType.NoDebugLog);
			assertNull(root.getAppender("debugfile"));
			assertNotNull(root.getAppender("console"));
			// NoLog sets the root level to OFF.
			facade(dir.resolve("missing.lic"), eSignImpl.LogType.NoLog);
			assertEquals(Level.OFF, root.getLevel());
		} finally {
			root.setLevel(level);
		}
	}
}
