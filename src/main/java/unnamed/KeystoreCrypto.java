/*
 * Encrypts and decrypts strings with AES-GCM under a 256-bit Android Keystore key per alias, made
 * the first time the alias is used. encrypt lets the cipher choose the IV and returns it beside
 * the ciphertext, both as unwrapped Base64. decrypt needs both back with the same alias. It throws
 * if either was altered, because the GCM tag is checked on doFinal.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Seals text with AES-GCM under a key held in the Android Keystore, made on first use. */
public final class KeystoreCrypto {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private KeystoreCrypto() {
    }

    /** Returns {iv, ciphertext}, both Base64. */
    public static String[] encrypt(String plain, String alias) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher generates one, which is read back with getIV after
        // sealing.
        cipher.init(Cipher.ENCRYPT_MODE, key(alias));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new String[] {
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
            Base64.encodeToString(sealed, Base64.NO_WRAP)
        };
    }

    public static String decrypt(String iv, String ciphertext, String alias) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The tag length is 128 bits, and it must match what encryption used, or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, key(alias), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that two first uses of the same alias cannot both find it missing and each
     * generate a key.
     */
    private static synchronized SecretKey key(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The Android Keystore takes no stream or password, and load(null) just opens it.
        store.load(null);
        if (store.containsAlias(alias)) {
            return (SecretKey) store.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        // Generating under PROVIDER stores the key under alias, so later calls find it through
        // containsAlias.
        return generator.generateKey();
    }
}
