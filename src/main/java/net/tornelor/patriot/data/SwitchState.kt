/*
 * The two positions a switch can be in, held by Switch.state.
 */
package net.tornelor.patriot.data

enum class SwitchState {
    SWITCH_ON, SWITCH_OFF
}
