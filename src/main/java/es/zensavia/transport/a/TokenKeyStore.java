/*
 * Opens a PKCS#11 token as a Java key store and keeps the key, certificate and chain of one alias.
 * load() reads a configuration file, takes a library path from the first capture group of a
 * pattern, may append a slot index found through PKCS11JNI, and builds a SunPKCS11 provider from
 * the result. It then opens a key store from that provider, picks an alias if none is set, reads
 * the entry for that alias and may install a key manager built from this object. verify() checks
 * that the key can still be read and may call reload() once, and close() logs out the provider.
 * Most library calls go through private static wrappers that link a call site on first use and
 * cache it in a shared 30-slot array.
 */
package es.zensavia.transport.a;

import es.zensavia.transport.util.g;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;

public class TokenKeyStore
{

    private static final Logger LOG = LoggerFactory.getLogger(TokenKeyStore.class);

    /**
     * Configuration file read by load(). The constructor gives it a default, and setKeyFile
     * replaces it; the new file is used from the next load().
     */
    private File keyFile;

    /**
     * Passed to loadKeyStore during load(). The constructor points keyPassword at this same array,
     * so setStorePassword alone leaves keyPassword on the default array.
     */
    private char[] storePassword;
    private char[] keyPassword;
    /**
     * When null, load() picks an alias from the store. load() never clears it, so an alias picked
     * once is reused by every later load and reload.
     */
    private String alias;
    /**
     * Set from the first capture group of the configuration pattern. slotIndex() and
     * releaseNativeLibrary() both need it.
     */
    private String libraryPath;
    /**
     * Chooses the PKCS11JNI constructor: when null, only the library path is passed; otherwise the
     * directory goes in as well.
     */
    private String libraryDir;
    /**
     * The constructor sets this to true; load() reads it to decide whether to install the key
     * manager it builds.
     */
    private boolean installManagers;

    /**
     * These five fields are filled in order by load(). A load that fails partway leaves the fields
     * it already reached holding new values and the rest holding older ones.
     */
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private X509Certificate[] certificateChain;
    /**
     * Kept after load() so that close() can log out of it.
     */
    private Provider provider;

    /**
     * Sets the defaults. keyPassword shares the storePassword array rather than holding a copy.
     */
    private TokenKeyStore()
    {
        installManagers = true;
        keyFile = new File(a$b.I(""));
        storePassword = (char[])toChars(a$b.I(""));
        // Because the two fields share one array, changing the contents of that array changes both
        // passwords.
        keyPassword = storePassword;
        alias = null;
    }

    TokenKeyStore(byte unused)
    {
        // Delegates to the private constructor so the same defaults apply.
        this();
    }

    /**
     * Returns whatever the cached call site in slot 2 produces. The site is linked once and reused
     * by every later call.
     */
    public static TokenKeyStore getInstance()
    {
        return sharedInstance();
    }

    /**
     * Any checked security or I/O failure is wrapped in IllegalStateException. Runtime failures,
     * such as a missing certificate or a failed slot lookup, leave the method unchanged.
     */
    public final void load()
    {
        LOG.debug(a$b.I(""));
        try
        {
            // The result is only logged.
            final String path = filePath(keyFile);
            LOG.debug(a$b.I(""), path);
            // Reads the whole file into memory with the platform default charset. Its text becomes
            // the provider configuration.
            String config = FileUtils.readFileToString(keyFile);
            LOG.trace(config);

            // the first group of the pattern holds the PKCS#11 library path
            Pattern pattern = compile(a$b.I(""));

            Matcher matcher = matcher(pattern, config);
            // group() is only valid after a successful find(), so the library path is taken only
            // inside this branch. With no match, libraryPath keeps its earlier value, which is
            // null on the first load.
            if (find(matcher))
            {
                libraryPath = group(matcher, 1);
                LOG.debug(a$b.I(""), libraryPath);
            } else
            {
                // A missing match is only logged here. If useNative is set, slotIndex() then
                // throws because libraryPath is still null.
                LOG.warn(a$b.I(""));
            }

            // useNative is static, so the choice is shared by every instance and can change
            // between load() and close().
            if (useNative)
            {
                long index = slotIndex();
                // A negative slot index is clamped, so -1 becomes 0. The int is widened to long
                // because appendLong takes a long.
                if (index < 0)
                    index = 0L;
                StringBuilder builder = new StringBuilder(config);
                // Builds a new configuration string from the old text, an appended piece and the
                // index; with index 0, the text ends in "0".
                config = asString(appendLong(append(builder, a$b.I("")), index));
            }

            LOG.debug(a$b.I(""), config);

            // SunPKCS11.configure treats an argument that starts with "--" as inline configuration
            // text rather than a file name, so the file's contents are passed directly. It returns
            // a new provider, which is why the cast is needed.
            SunPKCS11 pkcs11 = (SunPKCS11)new SunPKCS11().configure("--" + config);
            addProvider(pkcs11);
            // The provider is stored before the key store is opened, so close() can still log out
            // if a later step fails.
            provider = pkcs11;
            keyStore = getKeyStore(a$b.I(""));
            // Passes null as the second argument, with storePassword as the password array.
            loadKeyStore(keyStore, null, storePassword);

            List<String> aliases = listAliases();
            // An alias is picked only when none is set and the store lists at least one. With an
            // empty store and a null alias, the lookups below run with a null alias.
            if (alias == null && aliases.size() > 0)
            {
                alias = selectAlias(aliases);
            }

            LOG.debug(a$b.I(""), alias);

            // Uses keyPassword, which may differ from storePassword if setKeyPassword was called.
            this.privateKey = (PrivateKey)getPrivateKey(keyStore, alias, keyPassword);
            certificate = (X509Certificate)getCertificate(keyStore, alias);
            // A missing certificate stops the load with an unwrapped IllegalArgumentException. By
            // then privateKey already holds this load's key.
            if (certificate == null)
            {
                throw new IllegalArgumentException(a$b.I(""));
            }
            // getCertificateChain returns Object, so the result is cast to an X509Certificate
            // array here.
            certificateChain = (X509Certificate[])getCertificateChain(keyStore, alias);
            LOG.debug(a$b.I(""), certificate);

            // A single key manager is built from this object.
            KeyManager[] keyManagers = new KeyManager[]{new a(this)};

            // When installManagers is false, the key manager is built but not passed on.
            if (installManagers)
            {
                installKeyManagers(keyManagers);
            }

            LOG.debug(a$b.I(""));

        }
        catch (GeneralSecurityException | IOException e)
        {
            // Only the checked exceptions named in the catch reach this point. They are rethrown
            // as IllegalStateException, which reload() treats as failure.
            LOG.debug(a$b.I(""));
            throw new IllegalStateException(e);
        }
    }

    public final boolean verify()
    {
        // Allows one reload-and-retry.
        return verify(true);
    }

    /**
     * Checks that the key for the current alias can be read from the key store;
     * on failure the store is reloaded once and the check is repeated.
     */
    private synchronized boolean verify(boolean retry)
    {
        // A missing store throws instead of returning false. The check sits outside the try, so
        // this case is never retried.
        if (keyStore == null)
        {
            throw new IllegalStateException(a$b.I(""));
        }
        boolean success = false;
        // The status calls below differ by path. On success they run only when status.b() returns
        // true; on failure they run only when it returns false.
        g status = g.a();
        // The combined string is passed to status.b on both the success path and the failure path.
        String key = combine(a$b.I(""), a$b.I(""));
        try
        {
            LOG.debug(a$b.I(""), alias);

            // Reads the entry for the current alias with keyPassword.
            Key pKey = getKey(keyStore, alias, keyPassword);

            // A null key is turned into an exception so it takes the same path as other failures,
            // including the retry.
            if (pKey == null)
            {
                throw new IllegalStateException(a$b.I(""));
            }

            // The result is discarded. Any exception from calling the key object lands in the
            // catch below.
            pKey.getAlgorithm();

            if (status.b())
            {
                status.a(false);
                status.b(key);
            }

            // Reached only when the lookup and the call on the key both completed.
            success = true;
        } catch (Exception e)
        {
            // Catches every Exception, including the IllegalStateException thrown for a null key.
            LOG.error(a$b.I(""), e);

            // Only the first pass may reload, and the retry passes false, so one verify() call
            // reloads at most once. If the check fails, the reload succeeds and the retry fails
            // again, the result is false with no second reload.
            if (retry && this.reload())
            {
                // The result of the retry is returned directly, so the status update below is
                // skipped for this outer pass.
                return this.verify(false);
            }

            // Reached when retries are used up or reload() failed. The exception message is passed
            // on through messageOf.
            if (!status.b())
            {
                status.a(true);
                status.a(messageOf(e));
                status.b(key);
            }
        }
        // False whenever the catch ran without a successful retry.
        return success;
    }

    /**
     * Returns false instead of throwing when resetState or load() throws a RuntimeException,
     * including the wrapped IllegalStateException from load(). Errors are not caught.
     */
    public final boolean reload()
    {
        try
        {
            resetState(a$b.I(""));
            // load() assigns fields as it goes, so a failed reload can replace provider and
            // keyStore while privateKey keeps the value from an earlier load.
            this.load();
        }
        catch (RuntimeException e)
        {
            LOG.error(a$b.I(""), e);
            return false;
        }
        return true;
    }

    public final X509Certificate[] getChain()
    {
        // Returns the array held in the field, not a copy. It is null before the first successful
        // load.
        return certificateChain;
    }

    public final PrivateKey getPrivateKey()
    {
        // Null until load() has read a key.
        return privateKey;
    }

    public final void setStorePassword(char[] storePassword)
    {
        // Stores the array reference as given and uses it at the next load(). keyPassword still
        // points at whatever array it had before.
        this.storePassword = storePassword;
    }

    public final void setKeyPassword(char[] keyPassword)
    {
        // Read by load() and by every verify() call.
        this.keyPassword = keyPassword;
    }

    /**
     * Get list of aliases found on keystore.
     */

    private List<String> listAliases()
    {
        // The enumeration is copied into a list in the order the store returns it. A store with no
        // entries gives an empty list.
        Enumeration<String> aliasesEnum = getAliases(keyStore);
        List<String> aliases = new ArrayList<String>();
        while (aliasesEnum.hasMoreElements())
        {
            aliases.add(aliasesEnum.nextElement());
        }
        return aliases;
    }

    public final String getAlias()
    {
        return alias;
    }

    /**
     * Requires a non-empty list; load() only calls it when the list has entries. The final choice
     * is made by the helpers in es.zensavia.transport.util.b.
     */
    private String selectAlias(final List<String> aliases)
    {
        String alias;
        if (aliases.isEmpty())
        {
            throw new IllegalStateException(a$b.I(""));
        }
        // The two arrays stay parallel: entry i of certificates belongs to alias i.
        X509Certificate[] certificates = new X509Certificate[aliases.size()];
        String[] aliasesAsArray = new String[aliases.size()];
        for (int i = 0; i < aliases.size(); i++)
        {
            String aliasName = aliases.get(i);
            aliasesAsArray[i] = aliasName;
            certificates[i] = (X509Certificate)findCertificate(keyStore, aliasName);
        }

        // The returned alias array may differ in length from the input. The certificate array is
        // therefore rebuilt below, index for index, so it still lines up with the aliases.
        aliasesAsArray = es.zensavia.transport.util.b.b(aliasesAsArray, certificates);
        certificates = new X509Certificate[aliasesAsArray.length];
        for (int i = 0; i < aliasesAsArray.length; i++)
        {
            certificates[i] = (X509Certificate)lookupCertificate(keyStore, aliasesAsArray[i]);
        }

        // A null result is treated as no usable alias and stops the load.
        alias = es.zensavia.transport.util.b.a(aliasesAsArray, certificates);

        if (alias == null)
        {
            throw new IllegalStateException(a$b.I(""));
        }

        return alias;
    }

    public final void setAlias(String alias)
    {
        // Set this before load() to skip automatic selection; null lets load() choose again.
        this.alias = alias;
    }

    public final void setKeyFile(File keyFile)
    {
        // The new file is only read at the next load().
        this.keyFile = keyFile;
    }

    public final void setLibraryDir(String libraryDir)
    {
        // Read by slotIndex() and releaseNativeLibrary() when they build PKCS11JNI.
        this.libraryDir = libraryDir;
    }

    /**
     * Logs out, closes the session, and on Windows with useNative set, releases the native library
     * even if an earlier step threw. keyStore is not cleared, so a later verify() passes its null
     * check and fails inside the try instead.
     */
    public final void close()
    {

        try
        {
            try
            {
                // A null provider passes the cast and the logout is skipped, which makes a second
                // close() skip it too.
                AuthProvider authProvider = (AuthProvider)provider;
                if (authProvider != null)
                {
                    logoutProvider(authProvider);
                }
            }
            catch (LoginException e)
            {
                // A failed logout is only logged, so the session close and the library release
                // still run.
                LOG.info(a$b.I(""), e);
            }

            closeSession(a$b.I(""));
            // Clearing the provider is what lets a repeated close() skip the logout.
            provider = null;
        }
        finally
        {
            // Runs in finally, so the release happens even when closeSession throws.
            if (useNative && SystemUtils.IS_OS_WINDOWS)
            {
                releaseNativeLibrary();
            }
        }

    }

    /**
     * Needs libraryPath, so load() must have matched the pattern first. Any failure from PKCS11JNI
     * or findSlot becomes IllegalStateException with the cause attached, which load() does not
     * wrap again.
     */
    private int slotIndex()
    {
        LOG.debug(a$b.I(""));

        if (libraryPath == null)
        {
            throw new IllegalStateException(a$b.I(""));
        }

        try
        {
            // Passes 1L in the directory form, while releaseNativeLibrary() passes 0L in both of
            // its forms.
            PKCS11JNI jni = libraryDir == null ? new PKCS11JNI(libraryPath) : new PKCS11JNI(libraryDir, libraryPath, 1L);
            // The int result is widened to long by load() before it is appended.
            return findSlot(jni, a$b.I(""));
        } catch (Exception e)
        {
            throw new IllegalStateException(a$b.I(""), e);
        }
    }

    /**
     * Failures are logged and never thrown, because this runs from close()'s finally block and
     * must not hide an exception from the try.
     */
    private void releaseNativeLibrary()
    {
        LOG.info(a$b.I(""));
        // Without a library path there is nothing to release, so this returns early instead of
        // throwing.
        if (libraryPath == null)
        {
            LOG.error(a$b.I(""));
            return;
        }

        try
        {
            LOG.info(a$b.I(""));
            // Uses the same directory-or-path choice as slotIndex(), but with 0L as the last
            // argument.
            PKCS11JNI pkcs11JNI = libraryDir == null ? new PKCS11JNI(libraryPath, 0L) : new PKCS11JNI(libraryDir, libraryPath, 0L);
            closeLibrary(pkcs11JNI);
            LOG.info(a$b.I(""));
        } catch (Exception e)
        {
            LOG.error(a$b.I(""), e);
        }
    }

    /**
     * Public and static, so any code can change it for every instance. load() reads it for slot
     * lookup, and close() reads it for the native release.
     */
    public static boolean useNative;
    private static boolean initialized;
    public static boolean enabled;

    static
    {
        TokenKeyStore.enabled = true;
        TokenKeyStore.useNative = true;
        TokenKeyStore.initialized = false;
    }
    // Decodes the call-site data with the key and binds the static or virtual method it names.
    private static Object bootstrap(final Object lookup, final Object key, final Object type, final Object encoded) {
        MethodHandle handle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // Packs the first eight key chars into four ints, two chars per int with the
            // higher-indexed char in the top half. Chars 0x0041 and 0x0042 give 0x00420041. A key
            // shorter than eight chars fails here, and the catch below turns that into
            // BootstrapMethodError.
            final int[] data = new int[4];
            char[] keyChars;
            // Both keys and data may arrive as char[] or String. A failed cast to char[] falls
            // through to the String cast.
            try {
                keyChars = (char[]) key;
            }
            catch (Exception ex) {
                keyChars = ((String) key).toCharArray();
            }
            data[0] = keyChars[1] << 16 | keyChars[0];
            data[1] = keyChars[3] << 16 | keyChars[2];
            data[2] = keyChars[5] << 16 | keyChars[4];
            data[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars;
            try {
                chars = (char[]) encoded;
            }
            catch (Exception ex) {
                chars = ((String) encoded).toCharArray();
            }
            final int length = chars.length;
            for (int index = 0; index < length; index++) {
                // Every eight chars, the four state words run 48 more rounds. The state carries
                // over, so each block of eight depends on all earlier blocks. The additions wrap
                // on int overflow, and >> sign-extends.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (data[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (data[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (data[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (data[round % 4] + round);
                    }
                }
                // Each char is XORed with sixteen bits of state. Positions 0, 2, 4 and 6 take the
                // high half of state0 or state2; the odd positions take the low half of state1 or
                // state3 through the char cast. Since this is a plain XOR, the same routine
                // reverses itself.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // Layout after the XOR: chars[0] picks the lookup kind and chars[1] is the class-name
            // length n. The name starts at index 2, chars[n+2] is the method-name length m, the
            // method name starts at n+3 and the descriptor runs from n+m+3 to the end. With n=3
            // and m=4, the name is at 6 to 9 and the descriptor starts at 10.
            final Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
            final MethodHandle found;
            switch (chars[0]) {
                // 184 is the invokestatic opcode
                case 184: {
                    found = ((MethodHandles.Lookup)lookup).findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TokenKeyStore.class.getClassLoader()));
                    break;
                }
                // Any value other than 184 takes a virtual lookup, so the receiver becomes the
                // first parameter of the handle.
                default: {
                    found = ((MethodHandles.Lookup)lookup).findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), TokenKeyStore.class.getClassLoader()));
                    break;
                }
            }
            // Adapts the handle to the type the wrapper asked for, such as Object parameters.
            // Linkage.create rejects any call site whose target type differs from that request.
            handle = found.asType((MethodType)type);
        }
        catch (Exception ex) {
            // Every Exception from decoding, class loading or lookup becomes a
            // BootstrapMethodError with no cause. Errors are not caught here and pass through
            // unchanged.
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite never changes, so each slot links exactly one method.
        return new ConstantCallSite(handle);
    }
    
    /**
     * Slot 0. The four values given to create reach bootstrap in order as lookup, key, type and
     * data, so the string in the second position is the key.
     */
    private static Object toChars(final Object o) {
                Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // A BootstrapMethodError from create is a LinkageError, so it is stored here.
                // After that, every call rethrows the same error without linking again.
                linkage = Linkage.keep(0, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToObject(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact demands the exact type (Object)Object, which is why the result is cast
            // to Object. Changing either the cast or the argument type makes the call throw
            // WrongMethodTypeException.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            // Throws the same throwable, checked or not, without wrapping it.
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Slot 1 holds a handle to bootstrap itself rather than a call site. Every wrapper calls this,
     * but the lookup runs only until one result is stored.
     */
    private static MethodHandle bootstrapHandle() {
                Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TokenKeyStore.class, "bootstrap", fourObjectsToObject()), null);
            }
            catch (ReflectiveOperationException ex) {
                // A failed reflective lookup is turned into a LinkageError and cached, like a
                // failed link in the other slots.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    /**
     * Must match bootstrap's four Object parameters and Object result, or findStatic fails.
     */
    private static MethodType fourObjectsToObject() {
                return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class, Object.class, Object.class });
    }
    
    /**
     * Shared by toChars and toBytes, each of which keeps its own slot.
     */
    private static MethodType objectToObject() {
                return MethodType.methodType(Object.class, new Class[] { Object.class });
    }
    
    /**
     * Slot 2; the call site takes no arguments and returns TokenKeyStore.
     */
    private static TokenKeyStore sharedInstance() {
                Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), toInstance(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (TokenKeyStore) ((CallSite) linkage.get()).getTarget().invokeExact();
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType toInstance() {
        return MethodType.methodType(TokenKeyStore.class, new Class[0]);
    }
    
    /**
     * Slot 3. Its method type is shared with asString and messageOf, but each has its own slot and
     * links separately.
     */
    private static String filePath(final Object o) {
                Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToString(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToString() {
                return MethodType.methodType(String.class, new Class[] { Object.class });
    }
    
    /**
     * The (boolean) cast keeps the call-site type at a primitive boolean result, matching
     * objectToBoolean.
     */
    private static boolean find(final Object o) {
                Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToBoolean(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToBoolean() {
                return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Both arguments are passed as Object; the result is typed Matcher.
     */
    private static Matcher matcher(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), twoObjectsToMatcher(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Matcher) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType twoObjectsToMatcher() {
                return MethodType.methodType(Matcher.class, new Class[] { Object.class, Object.class });
    }
    
    private static Pattern compile(final Object o) {
                Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToPattern(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (Pattern) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToPattern() {
                return MethodType.methodType(Pattern.class, new Class[] { Object.class });
    }
    
    /**
     * The int parameter stays primitive in the method type, so no boxing happens at the call.
     */
    private static String group(final Object o, final int n) {
                Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectAndIntToString(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectAndIntToString() {
                return MethodType.methodType(String.class, new Class[] { Object.class, Integer.TYPE });
    }
    
    private static String asString(final Object o) {
                Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToString(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Takes a long, which is why load() keeps the slot index as a long.
     */
    private static StringBuilder appendLong(final Object o, final long n) {
                Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectAndLongToStringBuilder(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectAndLongToStringBuilder() {
                return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Long.TYPE });
    }
    
    /**
     * Returns StringBuilder, so load() can chain appendLong on the result.
     */
    private static StringBuilder append(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), twoObjectsToStringBuilder(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType twoObjectsToStringBuilder() {
                return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Slot 11, with the same (Object)Object type as toChars.
     */
    private static Object toBytes(final Object o) {
                Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToObject(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * The int result is part of the call-site type, and load() ignores it.
     */
    private static int addProvider(final Object o) {
                Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToInt(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToInt() {
                return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Declares GeneralSecurityException, which rethrow can pass through unchanged from the linked
     * target.
     */
    private static KeyStore getKeyStore(final Object o) throws GeneralSecurityException {
                Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToKeyStore(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToKeyStore() {
                return MethodType.methodType(KeyStore.class, new Class[] { Object.class });
    }
    
    /**
     * A void call site is invoked as a statement with no cast, which matches its void method type.
     * Its checked exceptions reach load() unwrapped.
     */
    private static void loadKeyStore(final Object o, final Object o2, final char[] array) throws IOException, GeneralSecurityException {
                Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsAndCharsToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o, o2, array);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsAndCharsToVoid() {
                return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Object.class, char[].class });
    }
    
    /**
     * Shares its method type with getKey but uses slot 15, so the two link independently.
     */
    private static Key getPrivateKey(final Object o, final Object o2, final char[] array) {
                Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsAndCharsToKey(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        try {
            return (Key) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2, array);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsAndCharsToKey() {
                return MethodType.methodType(Key.class, new Class[] { Object.class, Object.class, char[].class });
    }
    
    private static Certificate getCertificate(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToCertificate(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            return (Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsToCertificate() {
                return MethodType.methodType(Certificate.class, new Class[] { Object.class, Object.class });
    }
    
    /**
     * The result type is Object; load() casts it to an X509Certificate array.
     */
    private static Object getCertificateChain(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToObjectResult(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsToObjectResult() {
                return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class });
    }
    
    /**
     * The parameter stays typed as a KeyManager array in the method type rather than Object.
     */
    private static void installKeyManagers(final KeyManager[] array) {
                Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), keyManagersToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(18, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(array);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType keyManagersToVoid() {
                return MethodType.methodType(Void.TYPE, new Class[] { KeyManager[].class });
    }
    
    /**
     * Slot 19. It combines two strings for verify() into the value passed to status.b.
     */
    private static String combine(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToString(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsToString() {
                return MethodType.methodType(String.class, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Slot 20, used by verify(). It has the same method type as getPrivateKey.
     */
    private static Key getKey(final Object o, final Object o2, final char[] array) {
                Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsAndCharsToKey(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(20, null, linkageError);
            }
        }
        try {
            return (Key) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2, array);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static String messageOf(final Object o) {
                Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToString(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Called by reload() before load() runs again.
     */
    private static void resetState(final Object o) {
                Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(22, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToVoid() {
                return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
    }
    
    /**
     * Returns a raw Enumeration, which listAliases() treats as holding Strings.
     */
    private static Enumeration getAliases(final Object o) {
                Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToEnumeration(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(23, null, linkageError);
            }
        }
        try {
            return (Enumeration) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectToEnumeration() {
                return MethodType.methodType(Enumeration.class, new Class[] { Object.class });
    }
    
    /**
     * Slots 24 and 25 have the same type but are separate call sites, used in the first and second
     * loops of selectAlias().
     */
    private static Certificate findCertificate(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToCertificate(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(24, null, linkageError);
            }
        }
        try {
            return (Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static Certificate lookupCertificate(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToCertificate(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(25, null, linkageError);
            }
        }
        try {
            return (Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Declares LoginException so that close() can catch a failed logout.
     */
    private static void logoutProvider(final Object o) throws LoginException {
                Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(26, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void closeSession(final Object o) {
                Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(27, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Both arguments are Objects, and the result is a primitive int.
     */
    private static int findSlot(final Object o, final Object o2) {
                Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectsToInt(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(28, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType objectsToInt() {
                return MethodType.methodType(Integer.TYPE, new Class[] { Object.class, Object.class });
    }
    
    /**
     * Slot 29 is the last index in the 30-cell array.
     */
    private static void closeLibrary(final Object o) {
                Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.create(bootstrapHandle(), MethodHandles.lookup(), "".intern(), objectToVoid(), "".intern()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(29, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Each cell holds either a linked value or the LinkageError from a failed attempt, never both.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The compare-and-set keeps whichever Linkage is stored first. Racing threads may each
         * link, but all of them get the stored one back, and a failure stored first stays even if
         * another thread later links successfully.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        /**
         * Throws a stored error on every call, so a slot that failed once is never linked again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap handle with the given values. The result must be a CallSite whose
         * target type equals the third value, the requested method type. Errors pass through; any
         * other throwable becomes BootstrapMethodError.
         */
        static Object create(final MethodHandle methodHandle, final Object... array) {
            Object invokeWithArguments;
            try {
                invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invokeWithArguments;
        }
        
        /**
         * Requires a handle with at least two parameters, the first a Lookup. Its result is passed
         * through an identity handle for the class in the third value, which checks the type of
         * the result.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by a matching subclass; NoSuchMethodException,
         * for example, becomes NoSuchMethodError with the same message.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the reflective exception's own cause, or the exception itself when it
            // has none.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Each call site infers RuntimeException for T, so the compiler accepts it, while the
         * erased cast throws the same throwable, even a checked one. It never returns; the return
         * type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Thirty cells, one for each slot index from 0 to 29 used by the wrappers.
            cells = new AtomicReferenceArray<>(30);
        }
    }
}
