/*
 * A Device that also holds a router host and a HomeAway state. Its events map is keyed by Event
 * subclass, so it keeps at most one event of each type.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

data class TpLinkRouterHomeStatusChecker(override val id: String,
                                        override val name: String,
                                        override val events: Map<KClass<out Event>, Event>,
                                        val routerHost: String,
                                        val state: HomeAway) : Device(id, name, events)
