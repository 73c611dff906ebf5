/*
 * Produces a hex MD5 digest of a string, plus a symmetric DESede encrypt/decrypt pair that carries
 * ciphertext inside a String. encrypt runs the text's default-charset bytes through getModeCrypt
 * in encrypt mode, then maps each cipher byte one-to-one onto a char via ISO-8859-1. decrypt
 * reverses this by taking the ISO-8859-1 bytes back out, so output of encrypt is only meaningful
 * to decrypt. Failures are printed and yield null.
 */
package raltetec.framework.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptMD5 {
	/**
	 * Shared by all callers; a MessageDigest holds state between update and digest, which is why
	 * getMD5 is synchronized.
	 */
	private static MessageDigest md5Digest = null;
	private static Cipher cipher = null;
	private static final String ALGORITHM = "DESede"; // 加密解密算法
	private static final boolean MODE_TYPE_ENCRYPT = true; // 密码类型为加密

	private final static byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 密匙 (placeholder)
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	static {
		try {
			md5Digest = MessageDigest.getInstance("MD5");// 默认获取MD5算法
			cipher = Cipher.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文字转MD5
	 * 
	 */	
	public static synchronized String getMD5(String s) {
		md5Digest.update(s.getBytes());
		byte[] md5 = md5Digest.digest();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < md5.length; i++) {
			// OR-ing with 0x100 always yields three hex digits, so substring(1) keeps a
			// zero-padded pair: byte 0x0A gives "10a", then "0a". The result is always 32
			// lowercase hex characters.
			result.append(Integer.toHexString(0x100 | (0xFF & md5[i])).substring(1));
		}
		return result.toString();
	}

	/**
	 * 加密数据 ,返回数据也为byte数组格式的
	 */
	private static synchronized byte[] getModeCrypt(byte[] keybyte, byte[] src, boolean modeType) {
		try {
			SecretKey deskey = new SecretKeySpec(keybyte, ALGORITHM);// 生成密钥
			// A fresh Cipher is fetched on every call, replacing the instance created in the
			// static block.
			cipher = Cipher.getInstance(ALGORITHM);// 实例化负责加密/解密的Cipher工具类
			if (modeType) {
				cipher.init(Cipher.ENCRYPT_MODE, deskey);// 初始化为加密模式
			} else {
				cipher.init(Cipher.DECRYPT_MODE, deskey);// 初始化为解密模式
			}
			return cipher.doFinal(src);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure in building the key, in init or in doFinal ends here with null.
		return null;
	}

	/**
	 * 加密方法
	 */
	public static String encrypt(String info) {
		String res = null;
		try {// 对明文进行加密
			byte[] tem = getModeCrypt(keyBytes, info.getBytes(), MODE_TYPE_ENCRYPT);//1.加密后的数据转二进制 2.二进制转字符串
			// ISO-8859-1 maps every byte 0-255 to exactly one char, so the ciphertext survives
			// conversion into a String without loss.
			res = new String(tem, "iso-8859-1");	//转码
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 解密方法
	 */
	public static String decrypt(String info) {
		String res = null;
		// Null or empty input returns "" without decrypting; a failing decryption instead leaves
		// res null.
		if(StringUtil.isEmpty(info)){
			res = "";
		}else{
			try {
				byte[] tem = getModeCrypt(keyBytes, info
						.getBytes("iso-8859-1"), !MODE_TYPE_ENCRYPT);//getBytes("iso-8859-1")解决format问题
				// The plaintext is decoded with the platform default charset, matching the plain
				// getBytes() used in encrypt.
				res = new String(tem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
