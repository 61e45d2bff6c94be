/*
 * Sends one hex-encoded request over a new TCP socket and hands the reply back to Weex script as
 * hex, doing the socket work on RxJava's IO scheduler and invoking the callback on the main
 * thread. connect opens the socket, writes the decoded bytes, waits until input is available,
 * reads it and reports a map with code "0" and the hex data. Any error logs, closes the socket and
 * reports code "-1" with empty data. mSocket is shared with close, so script code can drop the
 * connection.
 */
package com.dratalia.inspections.weex.Module;

import android.support.annotation.NonNull;
import android.util.Log;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class WxSocketModule extends WXModule{

    private Socket mSocket;

    private final char[] HEX_CHAR = {'0', '1', '2', '3','4', '5', '6', '7',
            '8', '9', 'a', 'b','c', 'd', 'e', 'f'};

    @JSMethod
    public void connect(@NonNull String hexData, @NonNull String host, @NonNull String port, JSCallback callback) {
        Observable
                .create((ObservableEmitter<String> emitter) -> {
                    // The Socket(host, port) constructor connects or throws; a throw, like a port
                    // that Integer.parseInt rejects, goes to the error handler.
                    mSocket = new Socket(host, Integer.parseInt(port));
                    emitter.onNext("");
                    emitter.onComplete();
                })
                .repeatUntil(() -> mSocket.isConnected())
                .map(o -> {
                    OutputStream outputStream = mSocket.getOutputStream();
                    // An empty hexData converts to null, and writing null throws, which also ends
                    // in the error handler.
                    outputStream.write(hexStringToString(hexData));
                    outputStream.flush();

                    InputStream inputStream = mSocket.getInputStream();
                    // Spins until the first bytes arrive, then reads exactly as many as are
                    // available at that moment, so only that part of the reply is returned.
                    while (inputStream.available() <= 0) {}
                    byte[] data = new byte[inputStream.available()];
                    inputStream.read(data);
                    mSocket.shutdownOutput();
                    inputStream.close();
                    outputStream.close();
                    return bytesToHex(data);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Success result: code "0" with the reply as lowercase hex.
                    HashMap<String, String> respons = new HashMap<String, String>();
                    respons.put("code", "0");
                    respons.put("data", response);
                    callback.invoke(respons);
                }, e -> {
                    Log.e("QWER", ">" + e.getMessage());
                    // The socket is closed before the failure is reported.
                    close();
                    HashMap<String, String> respons = new HashMap<String, String>();
                    respons.put("code", "-1");
                    respons.put("data", "");
                    callback.invoke(respons);
                });
    }

    @JSMethod
    public void close() {
        // Does nothing if connect never created a socket.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 把字节数组转换成16进制字符串
     * @param bArray
     */

    public String bytesToHex(byte[] bArray) {
        // Two characters per byte: 0x3F becomes "3f", and -1 becomes "ff" because the mask keeps
        // only the high nibble after the sign-extending shift.
        char[] buf = new char[bArray.length * 2];
        int index = 0;
        for (byte b : bArray) {
            // 利用位运算进行转换
            buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
            buf[index++] = HEX_CHAR[b & 0xf];
        }
        return new String(buf);
    }

    // 16进制表示的字符串转换为字节数组
    public static byte[] hexStringToString(String s) {
        if (s == null || s.equals(""))
            return null;
        // Spaces are dropped first, so "0A 1B" becomes {10, 27}; with an odd length the last digit
        // is ignored, so "ABC" gives one byte, 0xAB.
        s = s.replace(" ", "");
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(
                        i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                // A pair that is not valid hex is only printed, and that byte stays 0.
                e.printStackTrace();
            }
        }
        return baKeyword;
    }

}
