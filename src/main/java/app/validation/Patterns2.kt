/*
 * Lookahead regexes used as minimum-length tests with `containsMatchIn`.
 */
package app.validation

import kotlin.text.Regex

object Patterns2 {

    /**
     * A string passes if it contains a run of at least 3 (or 24) characters without a line break.
     * For example, "abc" passes, while "a\nbc" fails.
     */
    val minThreePattern = Regex("(?=.{3,})")
    val minTwentyFourPattern = Regex("(?=.{24,})")
}
