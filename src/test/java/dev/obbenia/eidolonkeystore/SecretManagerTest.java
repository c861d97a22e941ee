/*
 * Tests SecretManager against the in-memory keystore provider and the preferences file and key it
 * writes to. A save reads back, and a later save replaces it. Nothing saved reads null. An
 * over-long text leaves the earlier value in place. A stored value that fails to decrypt reads
 * null.
 */
package dev.obbenia.eidolonkeystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import devicekeystore.AndroidKeyStoreProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecretManagerTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // install adds the provider only when none by that name is registered, so calling it
        // before every test registers it once.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("UnityAndroidKeystorePrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void savedStringReadsBackAndALaterSaveReplacesIt() {
        SecretManager.saveEncryptedString(context, "first secret");
        assertEquals("first secret", SecretManager.getDecryptedString(context));
        final String stored = prefs.getString("EncryptedString", null);
        assertFalse(stored.contains("first secret"));
        // 256 bytes is 2048 / 8, one RSA block for a 2048-bit key, so the stored value is a single
        // ciphertext and not the text.
        assertEquals(256, Base64.decode(stored, Base64.DEFAULT).length);

        SecretManager.saveEncryptedString(context, "second secret");
        assertEquals("second secret", SecretManager.getDecryptedString(context));
    }

    @Test
    public void nothingSavedReadsNull() {
        // This holds because Robolectric gives each test a fresh application and preferences, so
        // saves from other tests do not carry over.
        assertNull(SecretManager.getDecryptedString(context));
    }

    @Test
    public void tooLongInputStoresNothing() {
        SecretManager.saveEncryptedString(context, "kept");
        // 246 one-byte characters must fail to encrypt into the 256-byte block, and the save must
        // then leave "kept" stored.
        final char[] tooLong = new char[246];
        Arrays.fill(tooLong, 'x');
        SecretManager.saveEncryptedString(context, new String(tooLong));
        assertEquals("kept", SecretManager.getDecryptedString(context));
    }

    @Test
    public void valueThatDoesNotDecryptReadsNull() {
        SecretManager.saveEncryptedString(context, "kept");
        // Read as a number, 256 bytes of 0xFF is 2^2048 - 1, which is at least any 2048-bit
        // modulus, so RSA decryption rejects it.
        final byte[] notCiphertext = new byte[256];
        Arrays.fill(notCiphertext, (byte) 0xFF);
        // The value is written directly rather than through SecretManager, and commit finishes the
        // write before the read that follows.
        prefs.edit().putString("EncryptedString", Base64.encodeToString(notCiphertext, Base64.DEFAULT)).commit();
        assertNull(SecretManager.getDecryptedString(context));
    }
}
