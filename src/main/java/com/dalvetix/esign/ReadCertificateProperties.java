/*
 * Loads url.properties from the classpath root once, when the class is initialised, and serves the
 * keystore path and password from it. Each getter reads its key afresh on every call, while the
 * expiry value is a constant.
 */
package com.dalvetix.esign;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReadCertificateProperties
{
  private static String DSCertificatePath;
  private static String DSCertificatePassword;
  private static String UIDAICertExpiry = "20191230";

  static Properties properties = new Properties();

  static
  {
    try (InputStream in = ReadCertificateProperties.class.getResourceAsStream("/url.properties"))
    {
      properties.load(in);
    } catch (IOException e) {
      System.err.println(e);
    }
  }

  public static String getDSCertificatePath()
  {
    // Properties.getProperty returns null when the key is absent.
    DSCertificatePath = properties.getProperty("pfx.path");

    return DSCertificatePath;
  }

  public static String getDSCertificatePassword() {
    DSCertificatePassword = properties.getProperty("pfx.password");

    return DSCertificatePassword;
  }
  public static String getUIDAICertExpiry()
  {
    return UIDAICertExpiry;
  }
}
