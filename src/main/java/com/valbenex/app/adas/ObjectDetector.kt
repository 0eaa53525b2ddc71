/*
 * Finds people, vehicles, animals and traffic lights in a BGR OpenCV frame with a YOLOX-nano ONNX
 * model and returns at most 30 detections whose box corners are fractions of the frame. detect
 * letterboxes the frame into a reused 416×416 canvas, repacks it into planar floats, runs the
 * session, decodes each 85-value output row, filters by score and box size, and then applies
 * per-kind suppression. Buffers and Mats are shared across calls, so one instance must not run
 * detect concurrently; close frees the session and Mats.
 */
package com.valbenex.app.adas

import ai.onnxruntime.OnnxTensor
import android.content.Context
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** Детектор объектов (пешеходы, авто, животные, светофоры) на YOLOX-nano-416. */
class ObjectDetector(context: Context) : AutoCloseable {

    companion object {
        /**
         * Square model input side in pixels; canvas, buffers and tensor shape all derive from it.
         */
        private const val S = 416
        /** coco-класс → группа. Только нужные нам семейства. */
        private val CLASS_KINDS: List<Pair<Int, ObjectKind>> = listOf(
            0 to ObjectKind.PERSON,
            1 to ObjectKind.VEHICLE, 2 to ObjectKind.VEHICLE, 3 to ObjectKind.VEHICLE,
            5 to ObjectKind.VEHICLE, 6 to ObjectKind.VEHICLE, 7 to ObjectKind.VEHICLE,
            9 to ObjectKind.TRAFFIC_LIGHT,
            14 to ObjectKind.ANIMAL, 15 to ObjectKind.ANIMAL, 16 to ObjectKind.ANIMAL,
            17 to ObjectKind.ANIMAL, 18 to ObjectKind.ANIMAL, 19 to ObjectKind.ANIMAL,
            20 to ObjectKind.ANIMAL, 21 to ObjectKind.ANIMAL, 22 to ObjectKind.ANIMAL,
            23 to ObjectKind.ANIMAL
        )
    }

    private val session = OrtModels.createSession(context, "models/yolox_nano_416.onnx", 2)
    private val inputName = session.inputNames.first()
    /**
     * Holds three planes of S*S floats in B, G, R order, reused every call.
     */
    private val input = OrtModels.directFloatBuffer(3 * S * S)
    private val canvas = Mat(S, S, CvType.CV_8UC3)
    private val resized = Mat()
    private val pixels = ByteArray(3 * S * S)
    /**
     * Sized to the model output on the first run and only reallocated if that size changes.
     */
    private var output = FloatArray(0)

    fun detect(bgr: Mat, threshold: Float = 0.28f): List<Detection> {
        val w = bgr.cols(); val h = bgr.rows()
        // Серые поля справа и снизу, без растяжения кадра.
        val scale = minOf(S / w.toFloat(), S / h.toFloat())
        val nw = (w * scale).toInt(); val nh = (h * scale).toInt()
        Imgproc.resize(bgr, resized, Size(nw.toDouble(), nh.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        // Refilled every call so content from an earlier, differently shaped frame cannot remain
        // in the padding.
        canvas.setTo(Scalar(114.0, 114.0, 114.0))
        val roi = canvas.submat(Rect(0, 0, nw, nh))
        resized.copyTo(roi)
        roi.release()
        // BGR HWC → BGR CHW float
        canvas.get(0, 0, pixels)
        input.rewind()
        // pixels is interleaved BGR; starting at offset ch and stepping by 3 collects one channel
        // into a contiguous plane, with raw 0..255 values and no normalization.
        for (ch in 0..2) {
            var idx = ch
            for (i in 0 until S * S) {
                input.put((pixels[idx].toInt() and 0xFF).toFloat())
                idx += 3
            }
        }
        input.rewind()
        OnnxTensor.createTensor(OrtModels.env, input, longArrayOf(1, 3, S.toLong(), S.toLong())).use { t ->
            session.run(mapOf(inputName to t)).use { r ->
                val buf = (r.get(0) as OnnxTensor).floatBuffer
                if (output.size != buf.remaining()) output = FloatArray(buf.remaining())
                buf.get(output)
            }
        }
        // Декод: для каждого детекта макс. класс-скор из нужных семейств.
        val raw = ArrayList<Detection>()
        // Each row is cx, cy, w, h in canvas pixels, objectness, then 80 class scores.
        val numDet = output.size / 85
        for (d in 0 until numDet) {
            val o = d * 85
            val obj = output[o + 4]
            if (obj < threshold) continue
            var bestKind: ObjectKind? = null
            var bestScore = 0f
            // Only the mapped class columns compete; if all are 0, bestKind stays null and the row
            // is dropped.
            for ((cls, kind) in CLASS_KINDS) {
                val s = output[o + 5 + cls]
                if (s > bestScore) { bestScore = s; bestKind = kind }
            }
            // E.g. objectness 0.5 × class 0.6 = 0.30, which passes the default 0.28.
            val score = obj * bestScore
            if (bestKind == null || score < threshold) continue
            // Dividing by scale returns to source pixels; padding is only right and bottom, so no
            // offset is needed.
            val cx = output[o] / scale; val cy = output[o + 1] / scale
            val bw = output[o + 2] / scale; val bh = output[o + 3] / scale
            // Боксы больше 80% кадра отбрасываем.
            if (bw * bh > 0.8f * w * h) continue
            raw.add(
                Detection(
                    bestKind,
                    ((cx - bw / 2) / w).coerceIn(0f, 1f), ((cy - bh / 2) / h).coerceIn(0f, 1f),
                    ((cx + bw / 2) / w).coerceIn(0f, 1f), ((cy + bh / 2) / h).coerceIn(0f, 1f),
                    score
                )
            )
        }
        return nms(raw)
    }

    /**
     * Greedy: visit boxes from highest score, keep one unless an already kept box of the same kind
     * overlaps it above iouTh.
     */
    private fun nms(list: List<Detection>, iouTh: Float = 0.45f): List<Detection> {
        val keep = ArrayList<Detection>()
        for (d in list.sortedByDescending { it.score }) {
            // Подавление внутри класса: два объекта разных классов друг в друге (напр. «человек на
            // велосипеде») оставляем оба, а дубли одного класса схлопываем.
            if (keep.none { it.kind == d.kind && iou(it, d) > iouTh }) keep.add(d)
            if (keep.size >= 30) break
        }
        return keep
    }

    private fun iou(a: Detection, b: Detection): Float {
        val ix = maxOf(0f, minOf(a.x2, b.x2) - maxOf(a.x1, b.x1))
        val iy = maxOf(0f, minOf(a.y2, b.y2) - maxOf(a.y1, b.y1))
        val inter = ix * iy
        val union = (a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter
        // Zero-area boxes give union 0, so this returns 0 instead of dividing.
        return if (union <= 0f) 0f else inter / union
    }

    override fun close() { session.close(); canvas.release(); resized.release() }
}
