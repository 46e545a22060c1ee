/*
 * Decrypts a payload of the form base64(ciphertext)%IV1%base64(iv) with a Base64 AES key in CTR
 * mode and returns the plaintext as a String.
 */
package crypto.aes;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {
    public static String decryptAes(String key, String payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // split takes a regex, but "%IV1%" has no special characters, so it splits literally; a
        // payload without the marker has no parts[1] and throws ArrayIndexOutOfBoundsException.
        String[] parts = payload.split("%IV1%");
        String data = parts[0];
        String iv = parts[1];
        byte[] dataBin = Base64.decode(data, Base64.DEFAULT);
        byte[] ivBin = Base64.decode(iv, Base64.DEFAULT);
        byte[] keyBin = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec secretKey = new SecretKeySpec(keyBin, "AES");
        // CTR is a stream mode, so no padding is used, the plaintext is the same length as the
        // ciphertext, and the IV must be 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBin));
        byte[] result = cipher.doFinal(dataBin);
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return new String(result);
    }
}
