/*
 * Runs a fixed sequence against the eSign client: it builds the client from a licence file, a PFX
 * keystore and literal settings, requests an OTP for a fixed number and prints each field of the
 * result. It then reads a local PDF into memory and Base64-encodes it.
 */
import com.dalvetix.esign.ServiceReturn;
import com.dalvetix.esign.eSign;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.util.encoders.Base64;

public class TestClient {

	public static void main(String[] args) throws GeneralSecurityException,
			Exception {

		eSign eSign = new eSign(
				"D:\\exampleuser\\licences\\example.lic",
				"C:\\Users\\exampleuser\\Desktop\\Docsigntest.pfx", "PFX_PASSWORD", false,
				"", 1, 1000_000);

		ServiceReturn n = new ServiceReturn();

		String bdata = "Rk1SACAyMAAAAAAABQAHgAMUAxQEAAAAyM0DAAAgTIEDIABWSIEDUACgMZEC2AC0SVUCGADwTZEC1AEGOVUDDAE8KZEDwAGL4ZEEqAGn0SEBRAGsVSEDEAHwAZECWAIANVUCNAKoPT0CoALj5ZEBLANEbZEDXANPWZECnANXgNEBTAOEYT0DSAOnNVUBaAOqXT0CpAPO6O0CFAPagIEDLAPzKVUDbAQJPZEB1AQSbNEC5AQu8ZECPARCkNECmARCxZEC0ASe9ZECFAT4aZECsAT+4LkBBAUoVZEBaAU8OO0CzAU9SGkBhAVKMO0DRAVRWZEClAVYLGkC6AVtjLkCTAWEMSEB2AWUMNEDiAWpYLkDUAWxgLkBbAW4NNEBxAXGLIEDDAXlvSID8AKHkZICVANUELoB9AOYSGoCWAPgyIIBnAQoaNIC0AUDGLgAA";

		// Each getter of the returned ServiceReturn is printed as is, so any null field appears as
		// "null".
		n = eSign.generateOTP("123412326778063");
		System.out.println("getStatus :" + n.getStatus());
		System.out.println("getTxnNo :" + n.getTxnNo());
		System.out.println("getErrorCode :" + n.getErrorCode());
		System.out.println("getErrorMessage :" + n.getErrorMessage());
		System.out.println("getLicFilePath :" + n.getLicFilePath());

		

		byte[] toBeSignedData = null;

		byte[] pkcs7bytes = null;

		try {
			FileInputStream fis = new FileInputStream(
					"C:\\Users\\exampleuser\\Desktop\\combine-multiple-documents-into-one-pdf-file.pdf");

			// readAllBytes loads the whole file into one array, so memory use grows with the file
			// size.
			pkcs7bytes = fis.readAllBytes();

			fis.close();

			toBeSignedData = Base64.encode(pkcs7bytes);

		} catch (Exception e) {

			// Any failure, such as a missing file, is printed and main then returns normally.
			System.out.println("Exception-" + e);

		}
	}

}
