/*
 * Free-space levels that StorageManager.getStorageState reports for the recording directory.
 */
package com.valbenex.app.storage

enum class StorageState { AVAILABLE, LOW, FULL, MISSING }
