/*
 * Offers the one alias, certificate chain and private key held by a TokenKeyStore as a TLS client
 * credential. The server alias methods return null, so this key manager only takes part in client
 * authentication.
 */
package es.zensavia.transport.a;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class a implements X509KeyManager
{

    private final TokenKeyStore store;

    a(TokenKeyStore store)
    {
        this.store = store;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return new String[]{store.getAlias()};
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return store.getAlias();
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        // Any alias other than the store's own gets null, so the TLS layer can only get a chain
        // for the alias this manager handed out.
        return store.getAlias().equals(alias) ? store.getChain() : null;
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return store.getAlias().equals(alias) ? store.getPrivateKey() : null;
    }
}
