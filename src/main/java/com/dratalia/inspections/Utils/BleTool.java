/*
 * Turns an identifier string into a colon-separated address by taking its characters 3 to 14 and
 * writing their two-character pairs in reverse order.
 */
package com.dratalia.inspections.Utils;

import android.text.TextUtils;

/**
 * 蓝牙工具
 */
public class BleTool {
    public static String imeiToMac(String imei) {
        if(TextUtils.isEmpty(imei)){
            return "";
        }
        // The input must have at least 15 characters. Example: "123456789012" becomes
        // "12:90:78:56:34:12".
        String tmpStr = imei.substring(3, 15);
        StringBuilder tmpBuilder = new StringBuilder();
        char[] chars = tmpStr.toCharArray();
        int length = tmpStr.length();
        if(length != 12){
            return "";
        }
        for (int i = 0; i < 6; i++) {
            tmpBuilder.append(chars[length - (i + 2)]);
            tmpBuilder.append(chars[length - i - 1]);
            if (i != 5) {
                tmpBuilder.append(":");
            }
            length--;
        }
        return tmpBuilder.toString();
    }
}
