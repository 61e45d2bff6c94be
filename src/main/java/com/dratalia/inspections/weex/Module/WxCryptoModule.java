/*
 * Gives Weex script AES encryption and decryption with ECB mode and PKCS5 padding on hex-string
 * input, returning hex through the callback. Both methods hex-decode the data and key with
 * WXBluetoothModule.hex2byte, run a Cipher and hex-encode the result with
 * WXBluetoothModule.bytesToHex. Anything thrown along the way, such as a key of the wrong length
 * or bad padding on decrypt, leaves the result as the empty array.
 */
package com.dratalia.inspections.weex.Module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.inspections.weex.Module.bluetoothgatt.WXBluetoothModule;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WxCryptoModule extends WXModule {
    /**
     * ECB uses no IV, so init takes only the key, and equal 16-byte input blocks encrypt to equal
     * output blocks.
     */
    private static String signMethod = "AES/ECB/PKCS5Padding";
    public static final byte[] EMPTY_BYTES = new byte[0];

    @JSMethod
    public void aesEn(String data, String key, JSCallback callback){
        byte[] result = EMPTY_BYTES;
        try {
            byte[] dataByte = WXBluetoothModule.hex2byte(data.getBytes());
            byte[] keyByte = WXBluetoothModule.hex2byte(key.getBytes());
            // AES accepts only 16-, 24- or 32-byte keys: 32 hex characters decode to 16 bytes and
            // give AES-128.
            SecretKeySpec spec = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance(signMethod);
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            // Padding rounds the output up to whole 16-byte blocks: 5 bytes in give 16 out, and 16
            // bytes in give 32.
            result = cipher.doFinal(dataByte);
        } catch (Throwable throwable) {
            // on failure the empty result is returned
        }
        if (callback != null) {
            callback.invoke(WXBluetoothModule.bytesToHex(result));
        }
    }

    @JSMethod
    public void aesDe(String data, String key, JSCallback callback) {
        byte[] result = EMPTY_BYTES;
        try {
            byte[] dataByte = WXBluetoothModule.hex2byte(data.getBytes());
            byte[] keyByte = WXBluetoothModule.hex2byte(key.getBytes());
            SecretKeySpec spec = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance(signMethod);
            cipher.init(Cipher.DECRYPT_MODE, spec);
            // The input must be a whole number of 16-byte blocks that ends in valid padding, or
            // doFinal throws and the empty result is reported.
            result = cipher.doFinal(dataByte);
        } catch (Throwable throwable) {
            // on failure the empty result is returned
        }
        if (callback != null) {
            callback.invoke(WXBluetoothModule.bytesToHex(result));
        }
    }
}
