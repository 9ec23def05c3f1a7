/*
 * Home or away presence state, plus an UNKNOWN value.
 */
package net.tornelor.patriot.data

enum class HomeAway {
    UNKNOWN,
    HOME,
    AWAY;

    /**
     * Gives display labels only; name still returns the constant, e.g. HOME.
     */
    override fun toString(): String {
        return when(this) {
            UNKNOWN -> "???"
            HOME -> "Home"
            AWAY -> "Away"
        }
    }
}
