package com.lanmeren.dm.plugin;

import com.lanmeren.dm.joiner.JoinerTransformer;

/**
 * Exposes JoinerTransformer under the plugin package with no added behaviour; DMConfig runs a
 * plug-in of this class as a joiner.
 */
public class PluginTransformerJoiner extends JoinerTransformer {
}
