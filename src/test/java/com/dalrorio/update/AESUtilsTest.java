/*
 * Checks AESUtils.decryptFile on the update bundled in the app's assets. Decrypting with the key
 * UpgradeManager uses must give a ZIP whose first entry is firmware.bin, and a copy one byte short
 * must fail with IOException. In both cases decryptFile itself has to close the output stream, and
 * Output records whether it did.
 */
package com.dalrorio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {
    /** The key UpgradeManager decrypts the bundled updates with. */
    private static final String KEY = "YOUR_AES_KEY_16B";

    /**
     * Records the close without discarding anything, so the bytes stay readable after decryptFile
     * closes the stream.
     */
    private static class Output extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks until read returns -1.
     */
    private byte[] bundledUpdate() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getAssets().open("update/ESMDA-1.1.0.zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }

    @Test
    public void decryptsTheBundledUpdateIntoItsZipAndClosesTheOutput() throws Exception {
        Output out = new Output();
        AESUtils.decryptFile(new ByteArrayInputStream(bundledUpdate()), out, KEY);

        assertTrue(out.closed);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("firmware.bin", zip.getNextEntry().getName());
    }

    @Test
    public void aDamagedFileFailsAndStillClosesTheOutput() throws Exception {
        byte[] update = bundledUpdate();
        Output out = new Output();
        try {
            // Dropping the last byte damages the end of the encrypted data, and decryptFile must
            // report that as IOException.
            AESUtils.decryptFile(new ByteArrayInputStream(Arrays.copyOf(update, update.length - 1)), out, KEY);
            fail("decrypted a damaged file");
        } catch (IOException expected) {
            assertTrue(out.closed);
        }
    }
}
