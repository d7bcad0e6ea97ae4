package com.lanmeren.dm.plugin;

import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;

/**
 * Exposes StoredProcedureTransformer under the plugin package with no added behaviour; DMConfig
 * runs a plug-in of this class as a stored procedure.
 */
public class PluginTransformerStoredProcedure extends StoredProcedureTransformer {
}
