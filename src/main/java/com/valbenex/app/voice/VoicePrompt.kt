/*
 * Maps each voice prompt to one raw clip. The companion finds speed prompts by building the entry
 * name from a number, so speed entries must keep the LIMIT_n and CAM_n naming for the lookups to
 * find them.
 */
package com.valbenex.app.voice

import androidx.annotation.RawRes
import com.valbenex.app.R

/** Голосовая подсказка: один ролик из res/raw на каждую. */
enum class VoicePrompt(@RawRes val res: Int) {
    ADAS_OFF(R.raw.voice_adas_off), ADAS_ON(R.raw.voice_adas_on), ANIMAL(R.raw.voice_animal),
    AUTO_LOCKED(R.raw.voice_auto_locked),
    /**
     * There are camera prompts for 20 to 130 km/h in steps of 10.
     */
    CAM_20(R.raw.voice_cam_20), CAM_30(R.raw.voice_cam_30), CAM_40(R.raw.voice_cam_40),
    CAM_50(R.raw.voice_cam_50), CAM_60(R.raw.voice_cam_60), CAM_70(R.raw.voice_cam_70),
    CAM_80(R.raw.voice_cam_80), CAM_90(R.raw.voice_cam_90), CAM_100(R.raw.voice_cam_100),
    CAM_110(R.raw.voice_cam_110), CAM_120(R.raw.voice_cam_120), CAM_130(R.raw.voice_cam_130),
    CAMERA(R.raw.voice_camera), COLLISION(R.raw.voice_collision),
    DVR_CONNECTED(R.raw.voice_dvr_connected), DVR_DISCONNECTED(R.raw.voice_dvr_disconnected),
    GO(R.raw.voice_go), LANE_LEFT(R.raw.voice_lane_left), LANE_RIGHT(R.raw.voice_lane_right),
    /**
     * There are limit prompts for 5 and 10, then 20 to 130 in steps of 10.
     */
    LIMIT_5(R.raw.voice_limit_5), LIMIT_10(R.raw.voice_limit_10), LIMIT_20(R.raw.voice_limit_20),
    LIMIT_30(R.raw.voice_limit_30), LIMIT_40(R.raw.voice_limit_40), LIMIT_50(R.raw.voice_limit_50),
    LIMIT_60(R.raw.voice_limit_60), LIMIT_70(R.raw.voice_limit_70), LIMIT_80(R.raw.voice_limit_80),
    LIMIT_90(R.raw.voice_limit_90), LIMIT_100(R.raw.voice_limit_100), LIMIT_110(R.raw.voice_limit_110),
    LIMIT_120(R.raw.voice_limit_120), LIMIT_130(R.raw.voice_limit_130),
    SPEED_LIMIT_END(R.raw.voice_limit_end), LOCKED(R.raw.voice_locked),
    MIC_OFF(R.raw.voice_mic_off), MIC_ON(R.raw.voice_mic_on), NO_CARD(R.raw.voice_no_card),
    NO_OVERTAKING(R.raw.voice_no_overtaking), OVERSPEED(R.raw.voice_overspeed),
    OVERTAKE_ALLOWED(R.raw.voice_overtake_allowed), PEDESTRIAN(R.raw.voice_pedestrian),
    PHOTO(R.raw.voice_photo), REC_OFF(R.raw.voice_rec_off), REC_ON(R.raw.voice_rec_on),
    UNLOCKED(R.raw.voice_unlocked), VEHICLE_CLOSE(R.raw.voice_vehicle_close);

    /**
     * Both lookups scan the entries by name. limit(60) gives LIMIT_60, and limit(65) gives null.
     * camera(90) gives CAM_90. camera(15) falls back to CAMERA, and so does camera(null), because
     * "CAM_null" matches no entry.
     */
    companion object {
        /** Подсказка «ограничение N км/ч», null для скорости без ролика. */
        fun limit(kmh: Int): VoicePrompt? = entries.firstOrNull { it.name == "LIMIT_$kmh" }

        /** Подсказка «камера N км/ч»; без ограничения или для скорости без ролика: «камера». */
        fun camera(limit: Int?): VoicePrompt? = entries.firstOrNull { it.name == "CAM_$limit" } ?: CAMERA
    }
}
