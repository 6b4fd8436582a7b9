package com.minovan.plugin;

/**
 * Progress dialog of a plugin's loading (PluginPlayer only keeps a field of it).
 */
public class PluginProgressDialog {
}
