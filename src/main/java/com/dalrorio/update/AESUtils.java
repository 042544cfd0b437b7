package com.dalrorio.update;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the bundled update files: AES/CBC/PKCS5Padding, the 16-byte IV first in the file, the
 * key the UTF-8 bytes of the given string.
 */
public class AESUtils {

    /**
     * Writes the plain bytes of in to out and closes both; a wrong key or a damaged file throws.
     */
    public static void decryptFile(InputStream in, OutputStream out, String key) throws IOException {
        try {
            byte[] iv = new byte[16];
            new DataInputStream(in).readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(iv));

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null)
                    out.write(plain);
            }
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            in.close();
            out.close();
        }
    }
}
