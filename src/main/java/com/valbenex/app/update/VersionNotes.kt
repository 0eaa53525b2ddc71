package com.valbenex.app.update

/** Release notes одной версии (groups = [(секция, пункты)]). */
data class VersionNotes(
    val title: String,
    val date: String,
    val groups: List<Pair<String, List<String>>>,
)
