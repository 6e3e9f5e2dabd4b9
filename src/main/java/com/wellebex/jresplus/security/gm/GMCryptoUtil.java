/*
 * Static facade over the SM2, SM3 and SM4 helpers, with a String variant and a byte[] variant for
 * each operation. Blank strings or empty arrays return null before any crypto runs. The SM2 and
 * SM3 String methods turn text into bytes with the mutable gmCharset. SM2 string results are hex,
 * while the String SM4 pair works in Base64 and the Hex wrappers convert to and from it.
 * Exceptions are printed and swallowed, so a failure shows up as a null or empty result.
 */
package com.wellebex.jresplus.security.gm;

import com.wellebex.jresplus.security.gm.sm2.BCECUtil;
import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;
import com.wellebex.jresplus.security.gm.sm2.SM2Utils;
import com.wellebex.jresplus.security.gm.sm3.SM3Utils;
import com.wellebex.jresplus.security.gm.sm4.SM4Utils;
import com.wellebex.jresplus.security.gm.util.GmBase64Util;
import com.wellebex.jresplus.security.gm.util.GmBaseUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class GMCryptoUtil {

	/**
	 * Shared and mutable, and used by the String SM2 and SM3 methods to turn text into bytes.
	 * Changing it affects every caller and changes the bytes produced for non-ASCII text.
	 */
	public static String gmCharset = "GBK";

	public static final String UTF_8 = "UTF-8";
	public static final String GBK = "GBK";
	
	/**
	 * 生成SM2密钥对（16进制字符串密钥）
	 */
	public static SM2KeyPair generatorSM2Key() {
		// Returns the public point as separate upper-case hex X and Y coordinates and the private
		// scalar as upper-case hex d.
		AsymmetricCipherKeyPair keyPair = SM2Utils.generateKeyPair();

		ECPrivateKeyParameters ecPriv = (ECPrivateKeyParameters) keyPair.getPrivate();
		ECPublicKeyParameters ecPub = (ECPublicKeyParameters) keyPair.getPublic();
		
		String x = ByteUtils.toHexString(ecPub.getQ().getAffineXCoord().getEncoded()).toUpperCase();
		String y = ByteUtils.toHexString(ecPub.getQ().getAffineYCoord().getEncoded()).toUpperCase();
		// BigInteger.toByteArray is minimal two's-complement, so d's hex can gain a leading 00
		// byte when the top bit is set, or be shorter than X and Y.
		String d = ByteUtils.toHexString(ecPriv.getD().toByteArray()).toUpperCase();
		
		return new SM2KeyPair(x, y, d);
	}
	
	/**
	 * SM2公钥加密（16进制字符串数据）
	 * 
	 * @param pubX
	 *            公钥参数X，16进制字符串
	 * @param pubY
	 *            公钥参数Y，16进制字符串
	 * @param s
	 *            加密字符串
	 * @return 加密数据，16进制字符串
	 */
	public static String SM2Encrypt(String pubX, String pubY, String s) {
		if (StringUtils.isBlank(pubX) || StringUtils.isBlank(pubY) || StringUtils.isBlank(s)) {
			return null;
		}
		
		// Rebuilds an EC public key from the hex coordinates on the curve and domain parameters
		// that SM2Utils exposes.
		ECPublicKeyParameters pubKeyParameters = BCECUtil.createEcPublicKey(pubX,pubY, SM2Utils.CURVE, SM2Utils.DOMAIN_PARAMS);
				
		String cipherHex = null;

		try {
			byte[] cipherData = SM2Utils.encrypt(pubKeyParameters, s.getBytes(gmCharset));
			cipherHex = ByteUtils.toHexString(cipherData);
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when encryption threw.
		return cipherHex;
	}

	/**
	 * SM2私钥解密（16进制字符串数据）
	 * 
	 * @param privateKey
	 *            私钥，16进制字符串
	 * @param cipherHex
	 *            待解密16进制字符串，前两个字符被跳过
	 * @return 解密数据，16进制字符串
	 */
	public static String SM2Decrypt(String privateKey, String cipherHex) {
		if (StringUtils.isBlank(privateKey) || StringUtils.isBlank(cipherHex)) {
			return null;
		}
		
		String dataHex = "";

		try {
			// The first two hex characters, one byte, are dropped before decoding; for example,
			// "04ABCD" is decrypted as the bytes AB CD.
			byte[] dataPlain = SM2Utils.decrypt(privateKey, ByteUtils.fromHexString(cipherHex.substring(2)));
			dataHex = ByteUtils.toHexString(dataPlain);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty string, not null, when decryption failed.
		return dataHex;
	}
	

	/**
	 * SM2公钥加密
	 * 
	 * @param pubX
	 *            公钥参数X，byte数组
	 * @param pubY
	 *            公钥参数Y，byte数组
	 * @param s
	 *            加密byte数组
	 * @return 加密byte数组
	 */
	public static byte[] SM2Encrypt(byte[] pubX, byte[] pubY, byte[] s) {
		if (GmBaseUtil.isArrayEmpty(pubX) || GmBaseUtil.isArrayEmpty(pubY) || GmBaseUtil.isArrayEmpty(s)) {
			return null;
		}
		
		// Converts the coordinates to hex so the same key builder as the String variant can be
		// used.
		ECPublicKeyParameters pubKeyParameters = BCECUtil.createEcPublicKey(ByteUtils.toHexString(pubX),ByteUtils.toHexString(pubY), SM2Utils.CURVE, SM2Utils.DOMAIN_PARAMS);
				
		byte[] cipherData = null;

		try {
			cipherData = SM2Utils.encrypt(pubKeyParameters, s);
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherData;
	}

	/**
	 * SM2私钥解密
	 * 
	 * @param privateKey
	 *            私钥byte数组
	 * @param cipherData
	 *            待解密byte数组，首字节被跳过
	 * @return 解密byte数组
	 */
	public static byte[] SM2Decrypt(byte[] privateKey, byte[] cipherData) {
		if (GmBaseUtil.isArrayEmpty(privateKey) || GmBaseUtil.isArrayEmpty(cipherData)) {
			return null;
		}
		
		String cipherHex = ByteUtils.toHexString(cipherData);

		byte[] dataPlain = null;

		try {
			// The round trip through hex plus substring(2) drops exactly the first byte of
			// cipherData, as the String variant does.
			dataPlain = SM2Utils.decrypt(ByteUtils.toHexString(privateKey), ByteUtils.fromHexString(cipherHex.substring(2)));		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataPlain;
	}
		
	/**
	 * sm3摘要算法
	 * @param msg 摘要数据字符串
	 * @return 摘要结果字符串，16进制
	 */
	public static String SM3(String msg) {
		if (StringUtils.isBlank(msg)) {
			return null;
		}
		
		byte[] hashBytes = null;
		try {
			hashBytes = SM3Utils.hash(msg.getBytes(gmCharset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Hex.encode yields lower-case hex, unlike the upper-case key strings from
		// generatorSM2Key.
		return new String(Hex.encode(hashBytes));
	}

	/**
	 * sm3摘要算法
	 * @param msg 摘要数据byte数组
	 * @return 摘要结果byte数组
	 */
	public static byte[] SM3(byte[] msg) {
		if (GmBaseUtil.isArrayEmpty(msg)) {
			return null;
		}
		
		return SM3Utils.hash(msg);
	}

	/**
	 * SM4ECB加密，密钥为字符串
	 */
	public static String SM4Encrypt(String paramStr, String keyStr) {
		if (StringUtils.isBlank(paramStr) || StringUtils.isBlank(keyStr)) {
			return null;
		}

		SM4Utils sm4 = new SM4Utils();
		sm4.setSecretKey(keyStr);
		// Hex mode is off here, whereas the byte[] variants pass the key as hex. SM4EncryptHex
		// treats the output of this call as Base64.
		sm4.setHexString(false);
		return sm4.encryptData_ECB(paramStr.trim());
	}

	/**
	 * SM4ECB解密，密钥为字符串
	 */
	public static String SM4Decrypt(String paramStr, String keyStr) {
		if (StringUtils.isBlank(paramStr) || StringUtils.isBlank(keyStr)) {
			return null;
		}

		SM4Utils sm4 = new SM4Utils();
		sm4.setSecretKey(keyStr);
		sm4.setHexString(false);
		paramStr = sm4.decryptData_ECB(paramStr.trim());
		// Both the input and the output are trimmed, so surrounding whitespace in the plain text
		// is not preserved.
		return paramStr.trim();
	}

	/**
	 * SM4ECB加密，密钥为byte数组
	 */
	public static byte[] SM4Encrypt(byte[] plain, byte[] key) {
		if (GmBaseUtil.isArrayEmpty(plain) || GmBaseUtil.isArrayEmpty(key)) {
			return null;
		}

		SM4Utils sm4 = new SM4Utils();
		// The byte key is passed as a hex string, together with hex mode on.
		sm4.setSecretKey(ByteUtils.toHexString(key));
		sm4.setHexString(true);

		return sm4.encryptData_ECB(plain);
	}

	/**
	 * SM4ECB解密，密钥为byte数组
	 */
	public static byte[] SM4Decrypt(byte[] cipherData, byte[] key) {
		if (GmBaseUtil.isArrayEmpty(cipherData) || GmBaseUtil.isArrayEmpty(key)) {
			return null;
		}

		SM4Utils sm4 = new SM4Utils();
		sm4.setSecretKey(ByteUtils.toHexString(key));
		sm4.setHexString(true);

		return sm4.decryptData_ECB(cipherData);
	}

	/**
	 * SM4ECB加密，密钥为字符串，返回16进制字符串
	 */
	public static String SM4EncryptHex(String paramStr, String keyStr) {
		if (StringUtils.isBlank(paramStr) || StringUtils.isBlank(keyStr)) {
			return null;
		}

		String result = GMCryptoUtil.SM4Encrypt(paramStr, keyStr);

		try {
			// Re-encodes the Base64 output as lower-case hex. If decoding throws, the Base64
			// string from SM4Encrypt is returned unchanged.
			result = ByteUtils.toHexString(GmBase64Util.decode(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * SM4ECB解密，密钥为字符串，数据为16进制编码
	 */
	public static String SM4DecryptHex(String paramStr, String keyStr) {
		if (StringUtils.isBlank(paramStr) || StringUtils.isBlank(keyStr)) {
			return null;
		}

		// Re-expresses the hex input as Base64 for the String SM4Decrypt; for example, "0a1b"
		// becomes the bytes 0A 1B and then "Chs=".
		return GMCryptoUtil.SM4Decrypt(GmBase64Util.encode(ByteUtils.fromHexString(paramStr)), keyStr);
	}

}
