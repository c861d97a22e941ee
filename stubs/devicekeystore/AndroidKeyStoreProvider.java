// Stand-in for the device keystore: the "AndroidKeyStore" provider that a phone's platform installs and
// Robolectric lacks. It makes real RSA pairs with self-signed certificates and keeps them in memory for
// the life of the process. Compiled with the tests only, never into the jar.
package devicekeystore;

import android.security.KeyPairGeneratorSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("takes a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                final KeyPair pair = rsa.generateKeyPair();
                final Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getSubjectDN(), spec.getSerialNumber(),
                                spec.getStartDate(), spec.getEndDate(), spec.getSubjectDN(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(),
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Only contains-alias and entry lookup use the in-memory map. Deleting or listing aliases goes
     * to the Bouncy Castle store's own table, so a deleted alias still reads back here. In
     * Android's keystore, deleting an entry removes the key.
     */
    public static final class Store extends BcKeyStoreSpi.Std {
        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }
    }
}
