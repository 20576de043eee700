/*
 * Stores a server certificate's X.509 bytes in a private app file and later tests a presented
 * certificate against it. saveCertificate pulls the bytes out of the SslCertificate's saved-state
 * bundle and writes them to "<name>.crt". checkCertificate reads that file back, parses it, and
 * checks whether the presented certificate's signature verifies with the stored certificate's
 * public key. A certificate must be saved under a name before it can be checked under that name;
 * otherwise checkCertificate throws FileNotFoundException.
 */
package com.raldabex.android.raldabex;

import android.content.Context;
import android.net.http.SslCertificate;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

class SslUtils {

    private static final String CERT_FILE_NAME = "savedCert.crt";

    /**
     * Reads the raw certificate from the bundle under "x509-certificate"; the result is null if
     * that key is absent.
     */
    private static byte[] getX509CertificateBytes(SslCertificate cert) {
        return SslCertificate.saveState(cert).getByteArray("x509-certificate");
    }

    /**
     * Returns null when the bundle has no certificate bytes or they fail to parse.
     */
    private static Certificate getX509Certificate(SslCertificate cert) {
        byte[] bytes = getX509CertificateBytes(cert);
        if (bytes == null) {
            return null;
        }
        return bytesToX509Certificate(bytes);
    }

    /**
     * Parses with the standard X.509 factory; a CertificateException becomes null, so callers test
     * for null rather than catching.
     */
    private static Certificate bytesToX509Certificate(byte[] bytes) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Overwrites any earlier file of the same name. Any failure, including missing bytes, is only
     * logged, so the caller is never told that saving failed.
     */
    static void saveCertificate(String name, SslCertificate sslcert) {
        Log.i("SSL", "saveCertificate: saving");
        byte[] bytes = getX509CertificateBytes(sslcert);
        try (FileOutputStream fos = RaldabexApp.getContext().openFileOutput(name + ".crt", Context.MODE_PRIVATE)) {
            fos.write(bytes);
        } catch (Exception e) {
            Log.e("SSL", "Error saving SSL certificate", e);
        }
    }

    /**
     * Reads the whole file in 1 KB chunks. Any exception, such as a missing file, yields null, as
     * does bytes that fail to parse.
     */
    private static Certificate loadCertificate(String name) {
        Log.i("SSL", "loadCertificate: loading");
        try (FileInputStream fis = RaldabexApp.getContext().openFileInput(name + ".crt")) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int len; (len = fis.read(buffer)) != -1; )
                output.write(buffer, 0, len);
            return bytesToX509Certificate(output.toByteArray());
        } catch (Exception e) {
            Log.i("SSL", "loadCertificate: certificate not found");
            return null;
        }
    }

    public static boolean checkCertificate(String name, SslCertificate sslcert) throws FileNotFoundException {
        Certificate storedCert = loadCertificate(name);
        if (storedCert == null) {
            throw new FileNotFoundException();
        }
        Certificate cert = getX509Certificate(sslcert);
        try {
            // A null presented certificate throws inside this try and so also ends as false.
            cert.verify(storedCert.getPublicKey());
            // Valid certificate
            return true;
        } catch (Exception e) {
            // Invalid certificate
        }
        return false;
    }

}
