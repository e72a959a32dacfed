/*
 * Re-decodes a string: its chars are encoded as ISO-8859-1 bytes, which are then read as GBK; null
 * gives an empty string.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.console

import java.nio.charset.Charset

object NativeCode {
    fun stringCharsetFormate(str: String?): String {
        if (str != null) {
            console.log(str);
            var cs: Charset = Charset.forName("GBK")
            var bytes: ByteArray = str.toByteArray(Charsets.ISO_8859_1)
            return String(bytes, cs)
        }
        return ""
    }
}
