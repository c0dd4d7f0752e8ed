package es.zensavia.transport.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class b
{

    private b()
    {
    }

    /**
     * Keeps, in their order, the aliases whose certificate is present and valid today.
     */
    public static String[] b(String[] aliases, X509Certificate[] certificates)
    {
        List<String> usable = new ArrayList<String>();
        // Pairs by index: certificates must be at least as long as aliases, or this throws.
        for (int i = 0; i < aliases.length; i++)
        {
            if (certificates[i] == null)
            {
                continue;
            }
            try
            {
                // Checked against the current system clock, so results change over time.
                certificates[i].checkValidity();
                usable.add(aliases[i]);
            }
            catch (GeneralSecurityException e)
            {
                // expired or not yet valid
            }
        }
        return usable.toArray(new String[0]);
    }

    /**
     * Returns the alias whose certificate expires last, or null when there is none.
     */
    public static String a(String[] aliases, X509Certificate[] certificates)
    {
        // Empty aliases or all-null certificates leave this null.
        String latest = null;
        X509Certificate latestCertificate = null;
        for (int i = 0; i < aliases.length; i++)
        {
            X509Certificate certificate = certificates[i];
            // Strict after() keeps the earlier alias when expiry dates are equal.
            if (certificate != null && (latestCertificate == null || certificate.getNotAfter().after(latestCertificate.getNotAfter())))
            {
                latest = aliases[i];
                latestCertificate = certificate;
            }
        }
        return latest;
    }
}
