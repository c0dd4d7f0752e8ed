/*
 * Checks b against PEM certificates read from resources beside this class. b.b must drop null and
 * expired entries and keep the order, and b.a must pick the latest expiry and give null when
 * nothing is left.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class bTest
{

    private static X509Certificate load(String name) throws Exception
    {
        try (InputStream in = bTest.class.getResourceAsStream(name + ".pem"))
        {
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void dropsMissingAndExpiredCertificatesInOrder() throws Exception
    {
        String[] aliases = {"later", "missing", "expired", "sooner"};
        // This passes only while the later and sooner fixtures are valid and expired is not,
        // because b.b checks each certificate against the current time.
        X509Certificate[] certificates = {load("later"), null, load("expired"), load("sooner")};
        assertArrayEquals(new String[]{"later", "sooner"}, b.b(aliases, certificates));
    }

    @Test
    public void latestExpiryWins() throws Exception
    {
        String[] aliases = {"sooner", "later"};
        assertEquals("later", b.a(aliases, new X509Certificate[]{load("sooner"), load("later")}));
    }

    @Test
    public void noneLeftGivesNull() throws Exception
    {
        String[] usable = b.b(new String[]{"expired"}, new X509Certificate[]{load("expired")});
        // With no usable alias both arrays are empty, so the loop in b.a never runs and it returns
        // its starting null.
        assertNull(b.a(usable, new X509Certificate[usable.length]));
    }
}
