package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for module kd.imc.bdm: open API data encryption of a business system. */
public class AesUtil {

    /** mode 0 encrypts, 1 decrypts (Base64 outside); AES key: aes_pwds, 16 bytes, when encryption_type is AES. */
    public static String getData(DynamicObject businessSys, int mode, String text) throws GeneralSecurityException {
        Cipher cipher = null;
        if ("AES".equalsIgnoreCase(businessSys.getString("encryption_type"))) {
            byte[] key = Arrays.copyOf(businessSys.getString("aes_pwds").getBytes(StandardCharsets.UTF_8), 16);
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        }
        if (mode == 0) {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher == null ? plain : cipher.doFinal(plain));
        }
        byte[] data = Base64.getDecoder().decode(text);
        return new String(cipher == null ? data : cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
