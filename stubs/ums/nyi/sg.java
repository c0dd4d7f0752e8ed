// Stand-in for the outside ums.nyi.sg stream: passes the bundled resource's bytes through unchanged, decoding nothing.
package ums.nyi;

import java.io.FilterInputStream;
import java.io.InputStream;

public class sg extends FilterInputStream {

  public sg(InputStream in) {
    super(in);
  }
}
