/*
 * Encrypts and decrypts strings with the JCE DES cipher and carries ciphertext as Base64 text. The
 * key comes from the bytes of a caller-supplied string. Both methods build the key and cipher the
 * same way, so text only decrypts with the key string it was encrypted with. Any failure is
 * printed as a stack trace and returned as null.
 */
package cn.com.teltavio.core.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

public class DesUtil {
    /**
     * 加密key密钥必须是8个字节
     */
    private final static String DES_KEY = "";

    /**
     * 加密方法
     *
     * @param data 要加密的数据
     * @param key  加解密key
     * @return 加密的结果
     */
    public static String encrypt(String data, String key) {
        String ret = null;
        //DES算法要求有一个可信任的随机数源
        try {
            SecureRandom random = new SecureRandom();
            //create a DESKeySpec object
            DESKeySpec keyspec = new DESKeySpec(key.getBytes());
            //create a SecretKeyFactory object
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            //将密钥转换为SecretKey对象
            SecretKey seckey = factory.generateSecret(keyspec);
            //加密实现
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, seckey, random);
            // Plaintext and key are converted with the platform default charset, so both ends need
            // the same charset for text to round-trip.
            ret = Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 解密方法
     *
     * @param src -  加密的数据
     * @param key - 秘钥
     * @return String : 解密的结果
     */
    public static String decrypt(String src, String key) {
        String ret = null;
        try {
            //DES算法要求有一个可信任的随机数源
            SecureRandom random = new SecureRandom();
            // create a DESKeySpec object
            DESKeySpec keyspec = new DESKeySpec(key.getBytes());
            //create a SecretKeyFactory object
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            //将密钥转换为SecretKey对象
            SecretKey seckey = factory.generateSecret(keyspec);
            //解密实现
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, seckey, random);
            // The MIME decoder ignores line breaks and characters outside the Base64 alphabet, so
            // wrapped ciphertext still decodes.
            ret = new String(cipher.doFinal(Base64.getMimeDecoder().decode(src)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Encrypts and decrypts a sample string, then prints decryptions of two fixed ciphertexts; a
     * failed decryption prints null.
     */
    public static void main(String[] args) {
        String word = "0,31,admin,examplecorp,3-127-1-1-3,aa";
        String key  = "YOUR_DES_KEY";

        String en = new String(encrypt(word, key)) ;
        String de = new String(decrypt(en, key));

        System.out.println(decrypt("cV1gak9jSLqXZCa5K85oO+OrHp8+57bs5OmNBL1ZvY0JxvwzMkmHIA==", "YOUR_KEY"));
        System.out.println(decrypt("8XiZxMjMIcZk3B/H2nZ8ne8b6p6V8geWt2G8dMS4RwI=","YOUR_KEY"));
    }
}
