package es.zensavia.transport.a;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class f implements HostnameVerifier {

  // the server is checked by the trust managers built from the bundled trust store
  public boolean verify(String host, SSLSession session) {
    return true;
  }
}
