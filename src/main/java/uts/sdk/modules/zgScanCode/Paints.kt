/*
 * Data holder for a paint's width, blur and alpha; width and blur default to zero, while alpha
 * must be passed.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class Paints : UTSObject {
    @JsonNotNull
    open var width: Float = 0f; // 宽度
    @JsonNotNull
    open var blur: Float = 0f; // 模糊度
    @JsonNotNull
    open var alpha: Number = 0; // 透明度

    constructor(width: Float = 0f, blur: Float = 0f, alpha: Number) {
        this.width = width
        this.blur = blur
        this.alpha = alpha
    }
}
