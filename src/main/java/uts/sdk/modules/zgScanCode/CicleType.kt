/*
 * A UTSObject holding an x and y pair; both are open and mutable and are set together by the only
 * constructor.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Centre of a code's marker on the frozen frame, in view pixels.
 */
open class CicleType : UTSObject {
    @JsonNotNull
    open var x: Float = 0f;
    @JsonNotNull
    open var y: Float = 0f;

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
