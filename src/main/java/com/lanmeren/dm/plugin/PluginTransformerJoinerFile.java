package com.lanmeren.dm.plugin;

import com.lanmeren.dm.joiner.JoinerTransformer;

/**
 * Exposes JoinerTransformer under the plugin package with no added behaviour; DMConfig runs a
 * plug-in of this class as a joiner. The file source is chosen by the SOURCE_TYPE=FILE prop.
 */
public class PluginTransformerJoinerFile extends JoinerTransformer {
}
