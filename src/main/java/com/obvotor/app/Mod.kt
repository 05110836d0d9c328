/*
 * Describes one mod: its metadata, its folder on disk and its enabled state.
 */
package com.obvotor.app

import java.io.File

data class Mod(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val folder: File,
    val enabled: Boolean,
)
