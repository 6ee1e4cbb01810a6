/*
 * Serves four settings keyed getotp, signdoc, ekyc and eauth from url.properties, loaded once into
 * this class's own Properties. Each getter reads its key only while its cached field is null or
 * empty, so a found value stays fixed and an absent key is looked up again on every call.
 */
package com.dalvetix.esign;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadURLProperties
{
  private static String GENERATEOTP;
  private static String SIGNDOCUMENT;
  private static String EKYC;
  private static String EAUTH;
  private static Properties properties = null;

  static
  {
    properties=new Properties();

    // Resolves the same absolute resource path through ReadCertificateProperties's class, but
    // keeps a separate copy of the loaded values.
    try (InputStream in = ReadCertificateProperties.class.getResourceAsStream("/url.properties"))
    {
      properties.load(in);
    } catch (IOException e) {
      System.err.println(e);
    }
  }

  public static String getGENERATEOTP()
  {
    if ((GENERATEOTP == null) || (GENERATEOTP.equals(""))) {
      GENERATEOTP = properties.getProperty("getotp");

    }

    return GENERATEOTP;
  }

  public static String getSIGNDOCUMENT()
  {
    if ((SIGNDOCUMENT == null) || (SIGNDOCUMENT.equals(""))) {
      SIGNDOCUMENT = properties.getProperty("signdoc");

    }

    return SIGNDOCUMENT;
  }

  public static String getEKYC()
  {
    if ((EKYC == null) || (EKYC.equals(""))) {
      EKYC = properties.getProperty("ekyc");

    }

    return EKYC;
  }

  public static String getEAUTH()
  {
    if ((EAUTH == null) || (EAUTH.equals(""))) {
      EAUTH = properties.getProperty("eauth");

    }

    return EAUTH;
  }
}
