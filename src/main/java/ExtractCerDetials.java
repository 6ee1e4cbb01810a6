/*
 * Decodes a fixed Base64 certificate, parses it with the JDK X.509 factory, and prints its subject
 * and issuer fields, validity dates, serial number and e-mail addresses. main does the parsing and
 * field lookups, while getEmailFromCert gathers addresses from two places in the certificate: the
 * subject name's e-mail attribute and the subject-alternative-name extension.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class ExtractCerDetials {
	/**
	 * Collects addresses in a fixed order: every e-mail attribute of the subject name first, then
	 * each rfc822 entry of the subject alternative names. Duplicates are kept, so an address
	 * present in both places appears twice, and an empty list means neither source held one.
	 */
	private static List<String> getEmailFromCert(X509Certificate cert)

			throws CertificateException, CertificateParsingException,

			CertificateEncodingException

	{

		List<String> res = new ArrayList<String>();

		X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);

		// getValues returns all values for that attribute, so a subject with several e-mail
		// attributes contributes each of them.
		Iterator<?> addressIt = subject.getValues(X509Name.EmailAddress)

				.iterator();

		while (addressIt.hasNext()) {

			String address = (String) addressIt.next();

			res.add(address);

		}

		Iterator<?> subjectAltNamesIt = X509ExtensionUtil

				.getSubjectAlternativeNames(cert).iterator();

		while (subjectAltNamesIt.hasNext()) {

			// Each alternative name is a list whose index 0 is an Integer tag for the kind of name
			// and whose index 1 is the value, which is why the tag is read first and the address
			// second.
			List<?> altName = (List<?>) subjectAltNamesIt.next();

			int type = ((Integer) altName.get(0)).intValue();

			// type 1 is an rfc822Name (e-mail address)
			if (type == 1) {

				String address = (String) altName.get(1);

				res.add(address);

			}

		}

		return res;

	}

	public static void main(String[] args) throws NoSuchAlgorithmException,
			NoSuchProviderException, IOException, CertificateException {

		// Base64 text of a DER-encoded certificate, decoded next and handed to the factory as raw
		// bytes.
		String certificatedata = "MIIFOzCCBCOgAwIBAgIEAJkYYzANBgkqhkiG9w0BAQsFADBzMQswCQYDVQQGEwJJTjEYMBYGA1UEChMPZU11ZGhyYSBMaW1pdGVkMR0wGwYDVQQLExRDZXJ0aWZ5aW5nIEF1dGhvcml0eTErMCkGA1UEAxMiZS1NdWRocmEgU3ViIENBIGZvciBPVFAgQ2xhc3MgMjAxNDAeFw0xNjA0MjcwNjUzNTVaFw0xNjA0MjcwNzIzNTVaMIIBFTFKMEgGA1UELQNBADM5NjY2Mjk4YjcxYzk1ODQ3MWVmZGI1ZGIyMGFkZTcxNzY3YzZjODNhYjVkMjEzZDJlMzk3NmUxMTVhZGUwOWQxDzANBgNVBAgTBlB1bmphYjEPMA0GA1UEERMGMTQ1MDAxMUkwRwYDVQQUE0A4YTliNzBmOWVhOGI1NmMwNmM1NmM3MjhjNDVlYTZlMWFmMWRlOWE4ZmIzNmFhMmMzMzkwNmM5NTQ2OTJlZDE0MSkwJwYDVQRBEyBkMDJmM2I5N2NkZDY0M2U4OGVlYjUyZDZiNzNjNTNhMTERMA8GA1UEChMIUGVyc29uYWwxDzANBgNVBAMTBk11bmlzaDELMAkGA1UEBhMCSU4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCTpsP0e5lbCH5DxPE4dA8dAE/MyEikyPMvRr824fbRVbwbgLf7bfYHVOYI+N7IyDIk0CEL+oyeeK2AspWZozEtUcTPNxd92BXsD7dYBFCVbQIeEQzyPSam0hh/mx5D7fRTSlFM+tbh6dwX4TQ6pP+wFMZ/ix+BMeH4Y98pvuyzPQ3q+7ajeWKLWz5bu0anvOoGuf5ZLmoRvnt6yNC9BFAUTMOS/KWHNi/aycQa6fzENSQLKzuvPfBJYTKvK4BIAMSmsZ0+reSJhgrPgLmAjSRRZtLyw2piWZwQaNAIKCBbknajYq8TfNqDor2BYnbLXu8h32zHI/8emh0KTH8adGD7AgMBAAGjggExMIIBLTALBgNVHREEBDACgQAwEwYDVR0jBAwwCoAIT0+4spMhuV0wHQYDVR0OBBYEFEI5KmXAButcN8kbMK/zmpVrM3DCMA4GA1UdDwEB/wQEAwIGwDCBgQYDVR0gBHoweDAkBgdggmRkAgQBMBkwFwYIKwYBBQUHAgIwCxoJT1RQIENsYXNzMFAGB2CCZGQBCAIwRTBDBggrBgEFBQcCARY3aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jcHMvZS1NdWRocmFfQ1BTLnBkZjBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHBzOi8vd3d3LmUtbXVkaHJhLmNvbS9yZXBvc2l0b3J5L2NhY2VydHMvRVNCU0NBMjAxNC5jcnQwDQYJKoZIhvcNAQELBQADggEBACxlzsRdli6S0bfSdx6BMRPTDoeJ6yt0iUr60qDerk4lh8+ipBKk/lvJ+r5ID5e/JJDiN7Et9NSakUlI3jdUhEQnWyyS7Hks/p+4qQyIlD12IFUMGl5Vr1kBWdzaYNNchRKAcz2oYgMaE/0TEDanZV9rzvB0AffvmtXfwBFoUyBfAQQxP2LUFJ8FghTvCLVeus3llSMhDzZmbYRtkbUafe6g2GTkysqax35MTtYg8R3dBtkbdyXpjJp5680UfG7UTbbghSy9wS77sE8zl7VzFxPXN/bspC3RCHutJyOhqrbFVk8vk/oZ/pMgCTcUF61Hhnd+io3Rj2mHsFy2Bwg0bL4=";
		byte[] cerdata = Base64.decode(certificatedata);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		ByteArrayInputStream bin = new ByteArrayInputStream(cerdata);

		X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);

		// The no-argument constructor uses the default pattern and locale, so the printed dates
		// depend on platform settings.
		SimpleDateFormat sdf = new SimpleDateFormat();

		// Rebuilds the subject as a Bouncy Castle name from its string form so single attributes
		// can be looked up by their identifiers.
		X509Name subjectName = new X509Name(

		cert.getSubjectDN().getName());

		// A missing common name falls back to a fixed message, whereas the issuer common name and
		// the country fall back to null, which prints as "null".
		String commonName = subjectName.getValues(X509Name.CN).size() > 0 ? subjectName.getValues(X509Name.CN).get(0)

		.toString() : "Could not be retrieved";

		// The serial number is a BigInteger, printed in decimal.
		String serialNumber = cert.getSerialNumber()

		.toString();

		String issuedDate = sdf.format(cert.getNotBefore());

		String expiryDate = sdf.format(cert.getNotAfter());

		X509Name issuerX509Name = new X509Name(

		cert.getIssuerDN().getName());

		String issuerCommonName = issuerX509Name.getValues(X509Name.CN).size() > 0 ? issuerX509Name.getValues(

		X509Name.CN).get(0).toString() : null;

		String country = subjectName.getValues(X509Name.C).size() > 0 ? subjectName

		.getValues(X509Name.C).get(0).toString() : null;

		List<String> email = getEmailFromCert(cert);

		// Printing remove(0) shows the first address and also drops it from the list, so the last
		// line lists only the others; an empty list makes this call throw
		// IndexOutOfBoundsException.
		System.out.println("email :" + email.remove(0));

		System.out.println("subjectName : " + subjectName);

		System.out.println("commonName : " + commonName);

		System.out.println("serialNumber : " + serialNumber);

		System.out.println("issuedDate : " + issuedDate);

		System.out.println("expiryDate : " + expiryDate);

		System.out.println("issuerX509Name : " + issuerX509Name);

		System.out.println("issuerCommonName : " + issuerCommonName);

		System.out.println("country : " + country);

		System.out.println("email : " + email);



	}



}
