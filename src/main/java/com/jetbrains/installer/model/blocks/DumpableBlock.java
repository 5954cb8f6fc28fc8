package com.jetbrains.installer.model.blocks;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * A part of the installer's model that writes itself into the installer's properties.
 */
public interface DumpableBlock {
    void dump(@NotNull Properties properties, @NotNull DumpContext dumpContext);
}
