/*
 * A serializable rectangle held as left, top, width and height, with right and bottom derived from
 * them; RenItem extends it. Position is only written through setPosition, readJson or the
 * constructors, while width and height are public. toJson, readJson and fromJson map the fields to
 * the keys x, y, width, height and key. unionOf folds a list into one bounding rectangle.
 */
package com.garvarix.passwallet.common.renderer

import app.canvas.AndroidBitmap
import app.json.JsonProvider
import jsonutil.JsonReader2
import com.garvarix.passwallet.platform.RavArrayListSerializable
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

open class RenRect : Serializable, JsonProvider {

    /**
     * Private setters mean a rect keeps its position unless setPosition or readJson moves it.
     */
    var left = 0
        private set
    var top = 0
        private set
    var width = 0
    var height = 0

    var key: String? = null
        get() = field
        set(key) {
            field = key
        }

    /**
     * Computed on each read, so a change to width or height moves bottom and right at once.
     */
    val bottom: Int
        get() = top + height

    val right: Int
        get() = left + width

    /**
     * Rebuilds the rect from its corners, so the bounds match but the key stays null in the copy.
     */
    fun copy(): RenRect {
        return RenRect(left, top, left + width, top + height)
    }

    override fun toString(): String {
        return "RenRect x: " + left + " y: " + top + " width " + width + " height " + height
    }

    /**
     * The body is empty, so each call draws nothing, whatever rect or colour is passed.
     */
    fun drawDebugRect(targetBitmap: AndroidBitmap, rect: RenRect, color: Int = 0x7F888888) {
    }

    fun setPosition(left: Int, top: Int) {
        this.left = left
        this.top = top
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    constructor() {
        this.top = 0
        this.left = 0
        this.width = 0
        this.height = 0
    }

    /**
     * Takes corners, not sizes: RenRect(10, 20, 50, 80) gives left 10, top 20, width 40 and height
     * 60.
     */
    constructor(left: Int, top: Int, right: Int, bottom: Int) {
        setPosition(left, top)
        setSize(right - left, bottom - top)
    }

    /**
     * Only the size is set; the position stays at 0,0.
     */
    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * With a null key, org.json's put leaves no key entry in the object.
     */
    @Throws(JSONException::class)
    override fun toJson(): JSONObject? {
        val json = JSONObject()
        json.put("x", left)
        json.put("y", top)
        json.put("width", width)
        json.put("height", height)
        json.put("key", key)
        return json
    }

    /**
     * Reads back the keys that toJson writes, so a rect survives a round trip through the two
     * methods.
     */
    open fun readJson(aObject: JSONObject) {
        left = JsonReader2.getInt(aObject, "x", 0)
        top = JsonReader2.getInt(aObject, "y", 0)
        width = JsonReader2.getInt(aObject, "width", 0)
        height = JsonReader2.getInt(aObject, "height", 0)
        key = JsonReader2.getString(aObject, "key")
    }

    /**
     * Compares geometry only; the key is ignored.
     */
    fun hasSameBounds(aRect: RenRect): Boolean {
        return left == aRect.left && top == aRect.top && width == aRect.width && height == aRect.height
    }

    companion object {

        /**
         * Always builds a plain RenRect, so no subclass override of readJson runs here.
         */
        fun fromJson(aObject: JSONObject): RenRect {
            val rect = RenRect()
            rect.readJson(aObject)
            return rect
        }

        /**
         * Go through all rects (which must be RenRects) in the list
         * and get a bounding box to contain them all.
         * @return the union RenRect of all children
         */
        fun unionOf(mChildren: RavArrayListSerializable): RenRect {
            // The safe cast skips any entry that is not a RenRect.
            val numChildren = mChildren.size

            // find union dimensions
            var minLeft = Integer.MAX_VALUE
            var minTop = Integer.MAX_VALUE
            // set right/bottom very small so we will definitely update
            // it when we find the max
            var maxRight = Integer.MIN_VALUE
            var maxBottom = Integer.MIN_VALUE

            // Example: rects with corners (0,0)-(10,10) and (5,20)-(30,40) give left 0, top 0,
            // right 30 and bottom 40.
            for (index in 0 until numChildren) {
                val rectafter = mChildren[index] as? RenRect
                if (rectafter != null) {
                    if (rectafter.left < minLeft) {
                        minLeft = rectafter.left
                    }
                    if (rectafter.right > maxRight) {
                        maxRight = rectafter.right
                    }
                    if (rectafter.top < minTop) {
                        minTop = rectafter.top
                    }
                    if (rectafter.bottom > maxBottom) {
                        maxBottom = rectafter.bottom
                    }
                }
            }

            // The corner constructor turns the extremes into a width and height, here 30 by 40.
            return RenRect(minLeft, minTop, maxRight, maxBottom)
        }
    }
}
