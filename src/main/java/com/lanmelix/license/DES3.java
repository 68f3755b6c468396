/*
 * Encrypts and decrypts strings with Triple DES in ECB mode with PKCS5 padding, passing ciphertext
 * as single-line Base64. Both directions build their key through getSecretKey, and each catches
 * any exception, prints it and returns null.
 */
package com.lanmelix.license;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES3 {

    private static final String KEY_ALGORITHM = "DESede";
    private static final String DEFAULT_CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";//默认的加密算法

    /**
     * DES3 加密（使用默认密钥）
     *
     * @param content 明文
     * @return 密文，不成功返回空
     */
    public static String encrypt(String content) {
        // This overload always uses this fixed key, and decrypt has no one-argument form, so its
        // output must be decrypted by passing the same string explicitly.
        return encrypt(content, "DES3_DEFAULT_KEY_PLACEHOLDER");
    }

    /**
     * DES3 加密
     *
     * @param content 明文
     * @param key     密钥
     * @return 密文，不成功返回空
     */
    public static String encrypt(String content, String key) {
        try {
            //创建密码器
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            // The content uses UTF-8 in both directions, whereas getSecretKey turns the key into
            // bytes with the platform default charset.
            byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);
            //初始化为加密模式的密码器
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key));
            //加密
            byte[] result = cipher.doFinal(byteContent);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, including a null content, which throws at getBytes.
        return null;
    }

    /**
     * DES3解密
     *
     * @param content 密文
     * @param key     密钥
     * @return 解密后的字符，不成功返回空
     */
    public static String decrypt(String content, String key) {
        try {
            //实例化
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            //使用密钥初始化，设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key));
            //执行操作
            byte[] result = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on malformed Base64, on null content, or usually on a wrong key, since
        // decryption then fails the PKCS5 padding check.
        return null;
    }

    /**
     * 生成密钥，不足24字节补0，超出部分截断
     *
     * @param encryptKey 密钥
     * @return SecretKeySpec
     */
    private static SecretKeySpec getSecretKey(String encryptKey) {
        //把密钥按默认编码转化为字节串并放入24字节数组内
        byte[] keyBy = Arrays.copyOf(encryptKey.getBytes(), 24);
        //生成密钥
        return new SecretKeySpec(keyBy, KEY_ALGORITHM);
    }
}
