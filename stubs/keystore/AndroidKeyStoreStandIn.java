// Stand-in for the Android Keystore, the device service that Robolectric lacks. What plays the
// host installs it with Security.addProvider, as the system does on a device. It serves a KeyStore
// that holds keys in memory for the life of the process, found by alias, and an AES KeyGenerator
// that makes a real random key of the requested size with the JDK's own generator and keeps it under
// the alias of its KeyGenParameterSpec. Keys here are not hardware-backed and can be read out.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        /**
         * Ignores both arguments; the real AndroidKeyStore accepts only a null stream and rejects
         * any other.
         */
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
                final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws here, whereas the real keystore removes the entry, so code that deletes its key
         * cannot run against this stub.
         */
        @Override
        public void engineDeleteEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Throws, whereas the real keystore lists its aliases.
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) {
            // Casts without any check and keeps nothing from the spec but its alias and key size;
            // the real generator validates purposes, block modes and paddings and limits the key
            // to them.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(final int keySize, final SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize());
                final SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (final GeneralSecurityException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
