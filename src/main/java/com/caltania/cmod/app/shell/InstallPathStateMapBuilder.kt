/*
 * Turns key and path pairs into installed flags by checking whether each path exists on disk.
 */
package com.caltania.cmod.app.shell

import java.io.File

import kotlin.Pair

/**
 * A null or blank path such as "  " gives false without any file check.
 */
internal fun <K> buildInstallPathStateMap(entries: List<Pair<K, String?>>): Map<K, Boolean> =
    entries.associate { (key, installPath) ->
        key to (installPath?.isNotBlank() == true && File(installPath).exists())
    }
