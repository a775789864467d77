package net.almelix.mesh.transport.cell

import android.util.Log
import net.almelix.mesh.provisioning.VirtualSimProfile

/**
 * The virtual carrier of a vSIM [profile]: one virtual cell on the profile's PLMN and first band, whose
 * D2D peers are the nodes the other active vSIMs of [peerProfiles] are assigned to.
 */
class VirtualCarrierProvider(
    private val profile: VirtualSimProfile,
    private val peerProfiles: List<VirtualSimProfile> = emptyList()
) {
    @Volatile private var active = false

    val operatorName: String get() = "CHAZ vCarrier ${profile.plmn}"

    fun activate() {
        active = true
        Log.i("CHAZ-vCarrier", "Virtual carrier on $operatorName (cell ${getVirtualCellId()}, TAC ${getVirtualTac()})")
    }

    fun deactivate() {
        active = false
    }

    /** The virtual cell: the profile's NR-ARFCN, as a 28-bit cell identity */
    fun getVirtualCellId(): Int = profile.frequencyChannel and 0xFFFFFFF

    /** The tracking area: the MNC digits of the PLMN */
    fun getVirtualTac(): Int = profile.plmn.drop(3).toIntOrNull() ?: 1

    fun getVirtualD2DPeers(): List<D2DPeerInfo> = if (!active) emptyList() else peerProfiles
        .filter { !it.revoked && it.assignedTo.isNotEmpty() && it.vsimId != profile.vsimId && it.plmn == profile.plmn }
        .map { D2DPeerInfo("vsim:${it.imsi}", it.assignedTo, it.assignedTo, getVirtualCellId(), getVirtualTac()) }

    fun computeTelemetry(): CellSignalTelemetry = CellSignalTelemetry(
        cellId = getVirtualCellId(),
        tac = getVirtualTac(),
        band = profile.bandPriority.firstOrNull()?.removePrefix("n")?.toIntOrNull() ?: -1,
        technology = "5G NR (virtual)",
        operatorName = operatorName,
    )
}
