/*
 * Runs the ExtractCerDetials and TestClient main methods with standard output captured, and checks
 * lines that each program prints.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The two small programs, run as their users run them. */
class ProgramsTest {

	interface Program {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory buffer, restores the original in finally even if the
	 * program throws, and returns everything printed.
	 */
	static String output(Program program) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void extractCerDetialsPrintsTheEmbeddedCertificate() throws Exception {
		String printed = output(() -> ExtractCerDetials.main(new String[0]));
		// Each expected text ends in a newline, so a value must end its line rather than just
		// appear inside it.
		assertTrue(printed.contains("commonName : Munish\n"), printed);
		assertTrue(printed.contains("serialNumber : 10033251\n"), printed);
		assertTrue(printed.contains("issuerCommonName : e-Mudhra Sub CA for OTP Class 2014\n"), printed);
		assertTrue(printed.contains("country : IN\n"), printed);
	}

	@Test
	void testClientPrintsTheLicenceRefusal() throws Exception {
		String printed = output(() -> TestClient.main(new String[0]));
		// TestClient names a licence file that does not exist on the test machine. The output is
		// therefore the facade's refusal prefix followed by Settings' not-found message with that
		// path.
		assertTrue(printed.contains("getStatus :Please provide corect licence file. Licence file not found: "
				+ "D:\\exampleuser\\licences\\example.lic\n"), printed);
	}
}
