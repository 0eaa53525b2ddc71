package com.valbenex.app.ui

// The colours of DvrColors.kt under the capitalised names some files use. They live in their own
// file because in one file their getters would share JVM names with the lower-case ones.
val DvrRed = dvrRed
/**
 * Each alias holds the same value, so editing a colour in DvrColors.kt changes both names.
 */
val DvrGreen = dvrGreen
val DvrYellow = dvrYellow
val DvrBlue = dvrBlue
val DvrCyan = dvrCyan
val PanelBg = panelBg
