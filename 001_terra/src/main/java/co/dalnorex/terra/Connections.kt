/*
 * Each function passes the token, developer id, optional reference id and Android context
 * unchanged to one connection class's constructor and returns the new instance; nothing is checked
 * or cached here.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.fsl.TerraConnectionFSL
import co.dalnorex.terra.googlefit.TerraConnectionGFit
import co.dalnorex.terra.samsung.TerraConnection

public fun getTerraSamsungConnection(
    token: String,
    devId: String,
    referenceId: String?,
    context: Context
): TerraConnection {
    // A null referenceId is forwarded as null.
    return TerraConnection(token, devId, referenceId, context)
}

public fun getTerraGoogleFitConnection(
    token: String,
    devId: String,
    referenceId: String?,
    context: Context
): TerraConnectionGFit {
    return TerraConnectionGFit(token, devId, referenceId, context)
}

public fun getTerraFSLConnection(
    token: String,
    devId: String,
    referenceId: String?,
    context: Context
): TerraConnectionFSL {
    return TerraConnectionFSL(token, devId, referenceId, context)
}
