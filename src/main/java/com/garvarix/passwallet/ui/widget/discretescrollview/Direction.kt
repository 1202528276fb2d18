/*
 * Sorts scroll offsets into START or END, and negates START values so distances come out positive
 * in either direction.
 */
package com.garvarix.passwallet.ui.widget.discretescrollview

enum class Direction {
    START {
        override fun signed(value: Int): Int {
            return value * -1
        }

        override fun isInDirection(value: Int): Boolean {
            return value < 0
        }
    },
    END {
        override fun signed(value: Int): Int {
            return value
        }

        override fun isInDirection(value: Int): Boolean {
            return value > 0
        }
    };

    abstract fun signed(value: Int): Int

    abstract fun isInDirection(value: Int): Boolean

    companion object {
        /**
         * A zero offset maps to START, even though START.isInDirection(0) is false.
         */
        fun fromOffset(value: Int): Direction {
            return if (value > 0) END else START
        }
    }
}
