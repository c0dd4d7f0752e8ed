/*
 * Builds an SSL setup from a key store bundled beside this class. a(KeyManager[]) creates a
 * context, loads the store through resource(), builds trust managers from it and initialises the
 * context with the caller's key managers. It then passes the resulting socket factory, an optional
 * f and the context to further calls. The store, trust and context steps each go through a private
 * wrapper: on first use it asks bootstrap to turn a call description into a method handle, then
 * caches the call site, or the linkage error, in one of sixteen Linkage slots. Later calls reuse
 * that slot, so a failed link fails again the same way without retrying.
 */
package es.zensavia.transport.a;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ums.nyi.sg;

public class e {

  private static final Logger log = LoggerFactory.getLogger(e.class);

  /**
   * Whether a(KeyManager[]) also registers an f instance.
   */
  public static boolean a = true;

  private static boolean ready = false;

  public static boolean b = false;

  /**
   * Set only after the bundled store has loaded without error, so a failed a() leaves the previous
   * value in place.
   */
  private static KeyStore keyStore;

  /**
   * Initialises an SSL context with the given key managers and the bundled trust store.
   */
  public static void a(final KeyManager[] keyManagers) {
    // Checked failures from the steps below are logged and rethrown as IllegalStateException.
    // Unchecked throwables passed on by Linkage.pass escape unwrapped. Whatever was applied before
    // the failure stays applied.
    try {
      log.debug(d$c.T(""));
      final SSLContext sslContext = getSslContext(d$c.T(""));

      log.debug(d$c.T(""));

      log.debug(d$c.T(""));
      final KeyStore store = getKeyStore(defaultKeyStoreType());
      // try-with-resources closes the sg wrapper when loading ends, whether or not loadKeyStore
      // throws.
      try (InputStream in = resource(e.class, d$c.T(""))) {
        // The password comes back typed as Object and is cast here; a result that is not a char[]
        // fails with ClassCastException, which the catch below does not wrap.
        loadKeyStore(store, in, (char[]) passwordOf(d$c.T("")));
      }
      keyStore = store;

      log.debug(d$c.T(""));
      final TrustManagerFactory tmf = getTrustFactory(defaultTrustAlgorithm());
      // The static field at this point holds the store loaded just above.
      initTrustFactory(tmf, keyStore);
      final TrustManager[] trustManagers = (TrustManager[]) trustManagersOf(tmf);

      // The caller's key managers and the null last argument pass straight through; keyManagers is
      // not checked for null here.
      initContext(sslContext, keyManagers, trustManagers, null);

      log.debug(d$c.T(""));
      final SSLSocketFactory socketFactory = getSocketFactory(sslContext);
      setDefaultSocketFactory(socketFactory);

      // a is read on every call, so changing it between calls decides whether a new f is passed
      // on.
      if (a) {
        applyDefault(new f());
      }
      // The context is handed on last, after the socket factory and the optional f.
      setDefaultContext(sslContext);

      log.debug(d$c.T(""));

    } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException | IOException ex) {
      log.debug(d$c.T(""));
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Opens a resource relative to the given class and wraps it in an sg stream.
   */
  static InputStream resource(Class c, String name) throws IOException {
    return new sg(openResource(c, name));
  }

  /**
   * Decodes the call-site description and links it to a constant call site.
   */
  private static Object bootstrap(Object lookup, Object key, Object type, Object encoded) {
    // round is set to 2 before any work, so the outer loop runs at most once: an exception
    // anywhere jumps to continue, the loop condition fails and the method ends in
    // BootstrapMethodError.
    int round = 0;
    while (round == 0) {
      MethodHandle handle;
      try {
        round = 2;
        MethodHandles.Lookup caller = (MethodHandles.Lookup) lookup;
        int h1, h2, h3, h4;
        int state = 0;
        h1 = h2 = h3 = h4 = 0;
        // Four key words are built from the first eight chars of key, two chars per word, with the
        // higher-indexed char in the upper 16 bits.
        int[] data = new int[4];
        char[] rawData = null;
        // accepts either a char[] or a String
        for (; true; ) {
          // On the first pass state becomes 2 before the cast, so a ClassCastException makes the
          // second pass read key as a String.
          if (state != 0) {
            rawData = ((String) key).toCharArray();
            break;
          }
          try {
            state = 2;
            rawData = (char[]) key;
          } catch (Exception ex) {
            continue;
          }
          break;
        }
        // For example, char 0x0001 at index 0 and 0x0002 at index 1 give data[0] = 0x00020001. A
        // key shorter than eight chars throws here and ends in BootstrapMethodError.
        data[0] = (rawData[1] << 16) | rawData[0];
        data[1] = (rawData[3] << 16) | rawData[2];
        data[2] = (rawData[5] << 16) | rawData[4];
        data[3] = (rawData[7] << 16) | rawData[6];
        state = 0;
        for (; true; ) {
          if (state != 0) {
            rawData = ((String) encoded).toCharArray();
            break;
          }
          try {
            // state += 2 plays the same role as state = 2 in the loop above.
            state += 2;
            rawData = (char[]) encoded;
          } catch (Exception ex) {
            continue;
          }
          break;
        }
        int count = rawData.length;
        // Decodes in place. For a String the array is a fresh copy from toCharArray, but for a
        // char[] argument the caller's own array is overwritten.
        for (int i = 0; i < count; i++) {
          // Every eight chars the four accumulators are stirred through 48 rounds that mix in the
          // key words, so chars 0 to 7 use one state, 8 to 15 the next, and so on.
          if (i % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              h2 += h1 + (h1 << 6 ^ h1 >> 8) + (data[j % 4] + j);
              h1 += h2 + (h2 << 6 ^ h2 >> 8) + (data[j % 4] + j);
              h4 += h3 + (h3 << 6 ^ h3 >> 8) + (data[j % 4] + j);
              h3 += h4 + (h4 << 6 ^ h4 >> 8) + (data[j % 4] + j);
            }
          }
          // Positions 0 and 4 use the upper half of h1, positions 1 and 5 the low half of h2,
          // positions 2 and 6 the upper half of h3, and positions 3 and 7 the low half of h4. The
          // char cast keeps only 16 bits.
          switch (i % 8) {
            case 0:
              rawData[i] = (char) ((rawData[i]) ^ (h1 >> 16));
              break;
            case 1:
              rawData[i] = (char) ((rawData[i]) ^ h2);
              break;
            case 2:
              rawData[i] = (char) ((rawData[i]) ^ (h3 >> 16));
              break;
            case 3:
              rawData[i] = (char) ((rawData[i]) ^ h4);
              break;
            case 4:
              rawData[i] = (char) ((rawData[i]) ^ (h1 >> 16));
              break;
            case 5:
              rawData[i] = (char) ((rawData[i]) ^ h2);
              break;
            case 6:
              rawData[i] = (char) ((rawData[i]) ^ (h3 >> 16));
              break;
            case 7:
              rawData[i] = (char) ((rawData[i]) ^ h4);
              break;
            default:
              break;
          }
        }
        // Decoded layout: char 0 picks the lookup kind and char 1 is the class-name length n, with
        // the name in chars 2 to n+1. Char n+2 is the method-name length m, the method name starts
        // at n+3, and everything from n+3+m on is the method descriptor.
        Class<?> clazz = Class.forName(new String(rawData, 2, rawData[1]));
        MethodHandle found;
        // Only the value 184 selects a static lookup; every other value looks up a virtual method.
        switch (rawData[0]) {
          case 184:
            found = caller.findStatic(clazz, new String(rawData, rawData[1] + 3, rawData[rawData[1] + 2]), MethodType.fromMethodDescriptorString(new String(rawData, rawData[1] + rawData[rawData[1] + 2] + 3, rawData.length - (rawData[1] + rawData[rawData[1] + 2] + 3)), e.class.getClassLoader()));
            break;
          default:
            // The descriptor is resolved with this class's loader, so every type it names must be
            // visible there.
            found = caller.findVirtual(clazz, new String(rawData, rawData[1] + 3, rawData[rawData[1] + 2]), MethodType.fromMethodDescriptorString(new String(rawData, rawData[1] + rawData[rawData[1] + 2] + 3, rawData.length - (rawData[1] + rawData[rawData[1] + 2] + 3)), e.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the requested call-site type; a type that cannot be
        // adapted also ends in BootstrapMethodError.
        handle = found.asType((MethodType) type);
      } catch (Exception ex) {
        continue;
      }
      // A ConstantCallSite never changes its target, so the site a wrapper caches keeps the same
      // handle for good.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links once into slot 0 and invokes the site with the exact type SSLContext(Object). Any
   * throwable from the target, checked or not, is rethrown unchanged through Linkage.pass.
   */
  private static javax.net.ssl.SSLContext getSslContext(java.lang.Object arg0) throws NoSuchAlgorithmException {
    Linkage linkage = Linkage.cells.get(0);
    // A null slot means no thread has stored a result yet; two threads may both link, but keep
    // stores only the first result and both use it.
    if (linkage == null) try {
      linkage = Linkage.keep(0, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
    } catch (LinkageError error) {
      // A linkage failure is cached as well, so every later call rethrows this same error from
      // get().
      linkage = Linkage.keep(0, null, error);
    }
    try {
      return (javax.net.ssl.SSLContext) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to bootstrap itself, which every wrapper's first link uses. A lookup
   * failure becomes a LinkageError through failure and is cached like the others.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(e.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.keep(1, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Must match bootstrap's four Object parameters and Object return exactly, or findStatic fails.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    return MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class});
  }

  /**
   * Besides the call, bind checks the returned site's target against this type.
   */
  private static java.lang.invoke.MethodType contextType() {
    return MethodType.methodType(javax.net.ssl.SSLContext.class, new java.lang.Class[]{java.lang.Object.class});
  }

  /**
   * Slot 2, with exact type KeyStore(Object).
   */
  private static java.security.KeyStore getKeyStore(java.lang.Object arg0) throws KeyStoreException {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) try {
      linkage = Linkage.keep(2, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
    try {
      return (java.security.KeyStore) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType keyStoreType() {
    return MethodType.methodType(java.security.KeyStore.class, new java.lang.Class[]{java.lang.Object.class});
  }

  /**
   * Slot 3. The site takes no arguments, so invokeExact is called with none. defaultTrustAlgorithm
   * uses the same stringType but has its own slot.
   */
  private static java.lang.String defaultKeyStoreType() {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) try {
      linkage = Linkage.keep(3, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(3, null, error);
    }
    try {
      return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact();
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType stringType() {
    return MethodType.methodType(java.lang.String.class, new java.lang.Class[]{});
  }

  /**
   * Slot 4. char[] stays typed in loadType, so the invokeExact call with a declared char[]
   * argument matches.
   */
  private static void loadKeyStore(java.lang.Object arg0, java.lang.Object arg1, char[] arg2) throws IOException, NoSuchAlgorithmException, CertificateException {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) try {
      linkage = Linkage.keep(4, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", loadType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1, arg2);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType loadType() {
    return MethodType.methodType(void.class, new java.lang.Class[]{java.lang.Object.class, java.lang.Object.class, char[].class});
  }

  /**
   * Slot 5. The result stays typed as Object, and a() casts it.
   */
  private static java.lang.Object passwordOf(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) try {
      linkage = Linkage.keep(5, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(5, null, error);
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType objectType() {
    return MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{java.lang.Object.class});
  }

  /**
   * Slot 6, with a void result and two Object arguments.
   */
  private static void initTrustFactory(java.lang.Object arg0, java.lang.Object arg1) throws KeyStoreException {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) try {
      linkage = Linkage.keep(6, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", trustInitType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType trustInitType() {
    return MethodType.methodType(void.class, new java.lang.Class[]{java.lang.Object.class, java.lang.Object.class});
  }

  /**
   * Slot 7, with exact type TrustManagerFactory(Object).
   */
  private static javax.net.ssl.TrustManagerFactory getTrustFactory(java.lang.Object arg0) throws NoSuchAlgorithmException {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) try {
      linkage = Linkage.keep(7, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", factoryType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(7, null, error);
    }
    try {
      return (javax.net.ssl.TrustManagerFactory) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType factoryType() {
    return MethodType.methodType(javax.net.ssl.TrustManagerFactory.class, new java.lang.Class[]{java.lang.Object.class});
  }

  /**
   * Slot 8, with the same no-argument String type as slot 3.
   */
  private static java.lang.String defaultTrustAlgorithm() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) try {
      linkage = Linkage.keep(8, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(8, null, error);
    }
    try {
      return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact();
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 9. initType keeps the two arrays typed and the other parameters as Object, matching this
   * signature exactly as invokeExact requires.
   */
  private static void initContext(java.lang.Object arg0, javax.net.ssl.KeyManager[] arg1, javax.net.ssl.TrustManager[] arg2, java.lang.Object arg3) throws KeyManagementException {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) try {
      linkage = Linkage.keep(9, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", initType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(9, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType initType() {
    return MethodType.methodType(void.class, new java.lang.Class[]{java.lang.Object.class, javax.net.ssl.KeyManager[].class, javax.net.ssl.TrustManager[].class, java.lang.Object.class});
  }

  /**
   * Slot 10. The result is returned as Object, and a() casts it to TrustManager[].
   */
  private static java.lang.Object trustManagersOf(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) try {
      linkage = Linkage.keep(10, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(10, null, error);
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slots 11, 13 and 14 all use voidType, but each keeps its own slot and call site.
   */
  private static void setDefaultSocketFactory(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) try {
      linkage = Linkage.keep(11, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(11, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType voidType() {
    return MethodType.methodType(void.class, new java.lang.Class[]{java.lang.Object.class});
  }

  /**
   * Slot 12, with exact type SSLSocketFactory(Object).
   */
  private static javax.net.ssl.SSLSocketFactory getSocketFactory(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) try {
      linkage = Linkage.keep(12, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(12, null, error);
    }
    try {
      return (javax.net.ssl.SSLSocketFactory) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType socketFactoryType() {
    return MethodType.methodType(javax.net.ssl.SSLSocketFactory.class, new java.lang.Class[]{java.lang.Object.class});
  }

  private static void applyDefault(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) try {
      linkage = Linkage.keep(13, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(13, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static void setDefaultContext(java.lang.Object arg0) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) try {
      linkage = Linkage.keep(14, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(14, null, error);
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 15, the last of the sixteen. Both arguments are Object, so the Class and String from
   * resource() match without casts.
   */
  private static java.io.InputStream openResource(java.lang.Object arg0, java.lang.Object arg1) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) try {
      linkage = Linkage.keep(15, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(15, null, error);
    }
    try {
      return (java.io.InputStream) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType streamType() {
    return MethodType.methodType(java.io.InputStream.class, new java.lang.Class[]{java.lang.Object.class, java.lang.Object.class});
  }

  /**
   * Caches link results per slot. Each slot holds either a value (a call site or the bootstrap
   * handle) or the error from linking it, and is written at most once.
   */
  private static final class Linkage {

    /**
     * Sixteen slots with indices 0 to 15; an index past 15 throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(16);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, and the re-read returns whichever Linkage won, so
     * racing threads end up with one shared result.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown again on every read, so a failed link never yields a null value.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * args follow the bootstrap's order: lookup, name, expected type, extra. Index 2 is the type
     * that the returned site's target must equal exactly.
     */
    static Object bind(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires at least two parameters with a Lookup first. It then invokes the bootstrap and
     * passes the result through an identity handle for the class in args[2], which casts it to
     * that class.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective exception into a LinkageError. A LinkageError cause is reused as is.
     * Otherwise each later check replaces the IncompatibleClassChangeError default, so that, for
     * example, NoSuchMethodException becomes NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      LinkageError error;
      if (cause.getCause() instanceof LinkageError) {
        error = (LinkageError) cause.getCause();
      } else {
        error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
        if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
        if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
        // The new error's cause is the underlying cause when there is one, else the reflective
        // exception itself.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
      }
      return error;
    }

    /**
     * Rethrows any throwable without wrapping or declaring it: T is inferred as RuntimeException
     * at the call sites, so checked exceptions escape. The return type lets callers write throw
     * pass(t) to satisfy flow analysis.
     */
    @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
