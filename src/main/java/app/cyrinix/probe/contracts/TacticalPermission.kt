/*
 * Pairs a resource and action with the scope in which the permission applies.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable

data class TacticalPermission(
    val resource: String,
    val action: String,
    val allowedScope: PermissionScope
) : Serializable
