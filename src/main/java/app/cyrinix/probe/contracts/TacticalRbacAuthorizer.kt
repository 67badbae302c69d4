/*
 * Decides whether a mission role binding may perform a named action, and checks whether a set of
 * roles mixes command and audit. Authorization first requires the binding to be valid at the given
 * time, then maps the action string to the roles allowed for it. For sector-scoped actions, pilots
 * and field operators are limited to their binding's scope sector. Unknown action strings are
 * denied.
 */
package app.cyrinix.probe.contracts

object TacticalRbacAuthorizer {

    /**
     * Returns false only when the set holds both COMMANDER_C2 and AUDITOR; any other combination
     * passes, including an empty set. For example, {COMMANDER_C2, TECH_ADMIN} gives true.
     */
    fun validateRoleConflict(roles: Set<TacticalRole>): Boolean {
        return !(roles.contains(TacticalRole.COMMANDER_C2) && roles.contains(TacticalRole.AUDITOR))
    }

    /**
     * Evalúa de manera estricta, pasiva y determinista si una acción es permitida para un binding activo.
     * @param binding Binding de misión a auditar.
     * @param action Código interno de la acción táctica.
     * @param targetSector Sector geográfico objetivo (para clipping de alcance).
     * @param nowEpochMs Tiempo de verificación en milisegundos epoch.
     * @return True si la acción es válida, False de otro modo.
     */
    fun isActionAuthorized(
        binding: MissionRoleBinding,
        action: String,
        targetSector: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Boolean {
        // A binding that fails isValidAt is denied every action, even VIEW_MAP. Passing an
        // explicit nowEpochMs instead of the default clock makes the result reproducible.
        if (!binding.isValidAt(nowEpochMs)) return false
        val role = binding.role

        // Action codes match exactly and case-sensitively, so a lowercase or misspelled code falls
        // to else and is refused. Within each branch, roles not named are denied.
        return when (action) {
            "VIEW_MAP" -> true // Todo rol puede visualizar el mapa base
            "EDIT_SECTOR_LAYER" -> {
                // OBSERVER, TECH_ADMIN and AUDITOR reach else here and cannot edit sector layers.
                when (role) {
                    TacticalRole.COMMANDER_C2 -> true
                    TacticalRole.OPERATOR_C2 -> true
                    // A null targetSector counts as in scope, so omitting the sector grants the
                    // edit. With scopeSector "A", target "A" or null gives true and target "B"
                    // gives false.
                    TacticalRole.PILOT, TacticalRole.FIELD_OPERATOR -> {
                        targetSector == null || targetSector == binding.scopeSector
                    }
                    else -> false
                }
            }
            "RECORD_MAP_EVIDENCE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2
            "PTT_VOICE_TRANSMIT" -> {
                // OBSERVER, TECH_ADMIN and AUDITOR are the roles excluded from voice transmission.
                role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2 || role == TacticalRole.FIELD_OPERATOR || role == TacticalRole.PILOT
            }
            "WHITEBOARD_SECTOR_DRAW" -> {
                when (role) {
                    TacticalRole.COMMANDER_C2, TacticalRole.OPERATOR_C2 -> true
                    TacticalRole.PILOT, TacticalRole.FIELD_OPERATOR -> {
                        // The same sector clipping as EDIT_SECTOR_LAYER applies, so whiteboard
                        // drawing by pilots and field operators stays in their own sector unless
                        // no sector is given.
                        targetSector == null || targetSector == binding.scopeSector
                    }
                    else -> false
                }
            }
            "WHITEBOARD_GLOBAL_DRAW" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2
            "TAP_TO_DESIGNATE" -> {
                when (role) {
                    TacticalRole.COMMANDER_C2, TacticalRole.OPERATOR_C2 -> true
                    TacticalRole.PILOT, TacticalRole.FIELD_OPERATOR -> {
                        // Designation follows the same sector rule: command roles may designate
                        // anywhere, while pilots and field operators may designate only in their
                        // scopeSector or when no sector is given.
                        targetSector == null || targetSector == binding.scopeSector
                    }
                    else -> false
                }
            }
            "CONFIRM_AI_TARGET" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2
            "CREATE_LOCAL_GEOFENCE" -> {
                // Local geofences are open to these four roles, while the global variant is
                // limited to the two C2 roles.
                role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2 || role == TacticalRole.PILOT || role == TacticalRole.FIELD_OPERATOR
            }
            "CREATE_GLOBAL_GEOFENCE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2
            "GENERATE_AAR_DOSSIER" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.AUDITOR
            "READ_ALL_AUDIT_LOGS" -> role == TacticalRole.AUDITOR
            "READ_MISSION_AUDIT_LOGS" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.AUDITOR
            "GEOSPATIAL_ANALYSIS" -> role != TacticalRole.AUDITOR
            "ADMIT_EXPEL_VIEWER" -> role == TacticalRole.COMMANDER_C2
            "EXPORT_LAYERS" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2 || role == TacticalRole.AUDITOR
            "CONFIGURE_MISSION" -> role == TacticalRole.COMMANDER_C2
            "EMERGENCY_ZEROIZE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            "END_MISSION" -> role == TacticalRole.COMMANDER_C2
            "CREATE_SIMULATION_SCENARIO" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            "START_SIMULATION" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2 || role == TacticalRole.TECH_ADMIN
            "ADD_OSINT_SOURCE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            "APPROVE_OSINT_SOURCE" -> role == TacticalRole.COMMANDER_C2
            "VIEW_AUTHORIZED_FEEDS" -> role != TacticalRole.TECH_ADMIN && role != TacticalRole.AUDITOR
            "EDIT_GLOBAL_LAYERS" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.OPERATOR_C2
            "CONFIGURE_TIME_SOURCE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            "SIMULATE_TIME_SPOOFING" -> role == TacticalRole.TECH_ADMIN
            "EMCON_TRIGGER" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            "TOGGLE_ECONOMIC_MODE" -> role != TacticalRole.TECH_ADMIN && role != TacticalRole.AUDITOR
            "TOGGLE_3D_MGRS" -> role != TacticalRole.TECH_ADMIN && role != TacticalRole.AUDITOR
            "REMOTE_DIAGNOSTICS" -> role == TacticalRole.TECH_ADMIN
            "EXPORT_NODE_METRICS" -> role == TacticalRole.TECH_ADMIN
            "PLAN_MISSION_OFFLINE" -> role == TacticalRole.COMMANDER_C2 || role == TacticalRole.TECH_ADMIN
            else -> false
        }
    }
}
