package com.minovan.ilayaplugin;

/**
 * Edit box listener handed on to the engine plugin.
 */
public interface IPluginEditBoxListener {
}
