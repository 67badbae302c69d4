/*
 * Enumerates the seven roles used in authorization, each with a wireName equal to its constant
 * name.
 */
package app.cyrinix.probe.contracts

enum class TacticalRole(val wireName: String) {
    COMMANDER_C2("COMMANDER_C2"),
    OPERATOR_C2("OPERATOR_C2"),
    PILOT("PILOT"),
    FIELD_OPERATOR("FIELD_OPERATOR"),
    OBSERVER("OBSERVER"),
    TECH_ADMIN("TECH_ADMIN"),
    AUDITOR("AUDITOR")
}
