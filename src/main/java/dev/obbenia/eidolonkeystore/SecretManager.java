/*
 * Keeps one string in app-private SharedPreferences, encrypted with an RSA key pair held in the
 * Android Keystore under a fixed alias. saveEncryptedString creates the key pair on first use,
 * encrypts with the public key and stores Base64 ciphertext, replacing any earlier value;
 * getDecryptedString reverses this with the private key. Errors are printed and swallowed, so a
 * failed save stores nothing and a failed read returns null.
 */
package dev.obbenia.eidolonkeystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.security.auth.x500.X500Principal;

public class SecretManager {

    private static final String SHARED_PREFERENCES_NAME = "UnityAndroidKeystorePrefs";
    private static final String PREF_KEY_ENCRYPTED_STRING = "EncryptedString";
    private static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String ANDROID_KEYSTORE_ALIAS = "Eidolon";

    public static void saveEncryptedString(Context context, String plainText){
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            keyStore.load(null);

            // The key pair is created only when the alias is absent, so later saves reuse the same
            // key and stay readable.
            if(!keyStore.containsAlias(ANDROID_KEYSTORE_ALIAS)) {
                generateKeyPair(context);
            }

            final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ANDROID_KEYSTORE_ALIAS, null);
            final PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // PKCS#1 v1.5 padding encrypts a single RSA block, so the plaintext bytes must fit in
            // the key size minus 11 bytes; longer input makes doFinal throw, which is caught below
            // and nothing is stored.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Uses the platform default charset, which matches the decoding in getDecryptedString.
            final byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());

            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_ENCRYPTED_STRING, Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
            // apply writes in the background and overwrites the single stored value.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getDecryptedString(Context context){
        try {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Null means nothing was saved yet, so the method returns null without opening the
            // keystore.
            final String encryptedBytes64 = prefs.getString(PREF_KEY_ENCRYPTED_STRING, null);
            if(encryptedBytes64 != null) {
                final byte[] encryptedBytes = Base64.decode(encryptedBytes64, Base64.DEFAULT);
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
                keyStore.load(null);

                final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ANDROID_KEYSTORE_ALIAS, null);
                final PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);

                // Streams the ciphertext through the cipher in 1024-byte chunks and collects the
                // plaintext bytes.
                final CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encryptedBytes), cipher);
                int bytesRead;
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while ((bytesRead = cipherInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                return new String(byteArrayOutputStream.toByteArray());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private static void generateKeyPair(Context context) throws Exception {
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 25 years later.
        end.add(Calendar.YEAR, 25);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE_PROVIDER);
        // The provider stores the generated pair under the alias with a self-signed certificate,
        // so the return value of generateKeyPair is not needed.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(ANDROID_KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=Eidolon"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        generator.initialize(spec);

        generator.generateKeyPair();
    }
}
