/*
 * Holds a pass flag, false by default, and optional failList and successList string arrays, both
 * null unless passed to the constructor.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class Perssion : UTSObject {
    @JsonNotNull
    open var isPass: Boolean = false;

    open var failList: UTSArray<String>? = null;

    open var successList: UTSArray<String>? = null;

    constructor(isPass: Boolean = false, failList: UTSArray<String>? = null, successList: UTSArray<String>? = null) {
        this.isPass = isPass
        this.failList = failList
        this.successList = successList
    }
}
