/*
 * Pairs the lane result with the model's drivable-area mask, if any.
 */
package com.valbenex.app.adas

data class NeuralLaneOutput(val lane: LaneResult, val drivable: ByteArray?)
