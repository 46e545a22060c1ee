package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the x-request-token the API server checks. The format is the one crypto.aes.AesCipher
 * reads: "<base64 data>%IV1%<base64 iv>", AES/CTR/NoPadding with a fresh random IV per call.
 */
public abstract class CryptoUtils {

    /**
     * Base64 AES key (16, 24 or 32 bytes) shared with the API server: setting "requestTokenKey".
     * The default is the ASCII text "DEVELOPMENT-ONLY", a placeholder for development servers, not
     * a key any real server accepts.
     */
    private static final String developmentKey = "REVWRUxPUE1FTlQtT05MWQ==";

    private static final SecureRandom ivRandom = new SecureRandom();

    /**
     * Gives "" when the key setting is not a usable AES key; the failure goes to CrashReporter.
     */
    public static String encrypt(String text) {
        try {
            byte[] keyBin = Base64.decode(NetworkConfig.setting("requestTokenKey", developmentKey), Base64.DEFAULT);
            byte[] ivBin = new byte[16];
            ivRandom.nextBytes(ivBin);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBin, "AES"), new IvParameterSpec(ivBin));
            byte[] dataBin = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP: the result goes into a header, which must not contain line breaks.
            return Base64.encodeToString(dataBin, Base64.NO_WRAP) + "%IV1%" + Base64.encodeToString(ivBin, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            CrashReporter.getInstance().captureException(e);
            return "";
        }
    }
}
