// Stand-in for the native binding to the token's PKCS#11 library: it loads nothing.
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI
{

    public PKCS11JNI(String library)
    {
    }

    public PKCS11JNI(String library, long flags)
    {
    }

    public PKCS11JNI(String dir, String library, long flags)
    {
    }
}
