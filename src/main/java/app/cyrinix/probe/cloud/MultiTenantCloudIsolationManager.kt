package app.cyrinix.probe.cloud

import java.util.concurrent.ConcurrentHashMap

class MultiTenantCloudIsolationManager {
  data class TenantOrganization(
    val tenantId: String,
    val organizationName: String,
    val maxConcurrentMissions: Int = 10,
    val isSuspended: Boolean = false
  )

  data class TenantMissionResource(
    val resourceId: String,
    val tenantId: String,
    val missionId: String,
    val resourceType: String,
    val streamUrl: String
  )

  private val tenants = ConcurrentHashMap<String, TenantOrganization>()
  private val resources = ConcurrentHashMap<String, TenantMissionResource>()

  /**
   * Registering an existing tenantId replaces that tenant. Suspending this way only blocks later
   * registerResource calls, not resources already stored.
   */
  fun registerTenant(tenant: TenantOrganization) {
    tenants[tenant.tenantId] = tenant
  }

  /**
   * An unknown tenant fails with SecurityException and a suspended one with IllegalStateException.
   * A repeated resourceId replaces the earlier entry only for the tenant that owns it; another
   * tenant's id fails with SecurityException.
   */
  fun registerResource(resource: TenantMissionResource): Result<Boolean> {
    val tenant = tenants[resource.tenantId]
    if (tenant == null) {
      return Result.failure(SecurityException("Tenant não cadastrado: ${resource.tenantId}"))
    }
    if (tenant.isSuspended) {
      return Result.failure(IllegalStateException("Tenant suspenso: ${resource.tenantId}"))
    }

    val stored = resources.merge(resource.resourceId, resource) { old, new -> if (old.tenantId == new.tenantId) new else old }
    if (stored !== resource) {
      return Result.failure(SecurityException("Recurso ${resource.resourceId} pertence a outro tenant."))
    }
    return Result.success(true)
  }

  fun accessResource(requestingTenantId: String, resourceId: String): Result<TenantMissionResource> {
    val res = resources[resourceId]
    // A missing id fails before the ownership check, so this message names no owner.
    if (res == null) {
      return Result.failure(IllegalArgumentException("Recurso não encontrado."))
    }

    // [ANTI-VAZAMENTO] Isolamento determinístico de dados estruturado:
    // Um usuário corporativo de um tenant NUNCA poderá acessar, ler ou injetar dados em um recurso de outro tenant
    if (res.tenantId != requestingTenantId) {
      return Result.failure(
        SecurityException(
          "VIOLAÇÃO DE ISOLAMENTO MULTI-TENANT: Tenant $requestingTenantId tentou acessar recurso pertencente ao Tenant ${res.tenantId}."
        )
      )
    }

    return Result.success(res)
  }

  /**
   * Scans every resource; an unknown tenant yields an empty list.
   */
  fun getResourcesForTenant(tenantId: String): List<TenantMissionResource> {
    return resources.values.filter { it.tenantId == tenantId }
  }
}
