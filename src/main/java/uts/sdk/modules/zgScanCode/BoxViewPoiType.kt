/*
 * Holds four float edges that only the constructor sets, exposed only through getters because the
 * fields are private. Each field is marked JsonNotNull and starts at 0 until the constructor runs.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Edges of the scan box inside BoxView, in view pixels.
 */
open class BoxViewPoiType : UTSObject {
    @JsonNotNull
    private var left: Float = 0f;
    @JsonNotNull
    private var top: Float = 0f;
    @JsonNotNull
    private var right: Float = 0f;
    @JsonNotNull
    private var bottom: Float = 0f;

    constructor(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun getLeft(): Float = left

    fun getTop(): Float = top

    fun getRight(): Float = right

    fun getBottom(): Float = bottom
}
