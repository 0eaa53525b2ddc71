/*
 * Finds candidate road signs in the top part of a BGR frame and classifies them with an ONNX CNN.
 * Red regions come from an HSV mask filtered by contour shape. When asked, circles from a Hough
 * transform on the grayscale image are added too. Candidates are cropped as squares, resized to
 * S×S and run as one batch, and each class other than background or "other" becomes a SignHit. The
 * reused Mats and the shared input buffer carry state between calls, so close() must come last.
 */
package com.valbenex.app.adas

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.nio.FloatBuffer
import kotlin.math.exp

/** Распознанный знак: класс, уверенность, нормированный центр и сторона в пикселях. */
data class SignHit(val cls: Int, val score: Float, val cx: Float, val cy: Float, val size: Int)

/**
 * Распознаватель дорожных знаков RU (CNN, вход 40×40).
 *
 * Пайплайн:
 *  1. HSV-маска красного (два диапазона hue) в верхней ЗОНЕ ПОИСКА кадра →
 *     внешние контуры → фильтры: размер, аспект ~1, заполнение,
 *     компактность 4πS/P², ограниченное число кандидатов;
 *  2. HoughCircles на полутоне для круглых знаков конца
 *     (включается флагом lookForEnd);
 *  3. кадрируются квадраты с запасом, строится 4D-тензор, кандидаты шлются
 *     ОДНИМ батчем в CNN → класс+скор каждого кандидата.
 *
 * НЕ thread-safe (общие буферы); вызывать из одного потока.
 */
class SignRecognizer(context: Context) : AutoCloseable {

    private val session: OrtSession = OrtModels.createSession(context, "models/signs_40.onnx", threads = 1)
    private val inputName: String = session.inputNames.first()

    // Переиспользуемые OpenCV-матрицы (без per-frame аллокаций, кроме редких).
    private val hsv = Mat()
    private val maskA = Mat()
    private val maskB = Mat()
    private val gray = Mat()
    private val crop = Mat()
    private val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
    private val pixels = ByteArray(S * S * 3)
    private val hierarchy = Mat()
    /**
     * Holds a whole batch in planar CHW layout: 10 candidates × 3 × 40 × 40 = 48000 floats.
     */
    private val input: FloatBuffer = OrtModels.directFloatBuffer(MAX_CANDIDATES * 3 * S * S)

    /**
     * Найти и распознать знаки. [lookForEnd] — искать также круглые знаки
     * конца; иначе только красные. Возвращает знаки, прошедшие CNN
     * (класс не фон и не «прочее»).
     */
    fun detect(bgr: Mat, lookForEnd: Boolean): List<SignHit> {
        val w = bgr.cols(); val h = bgr.rows()
        // ЗОНА ПОИСКА: верхние 68% кадра.
        val searchBgr = bgr.submat(Rect(0, 0, w, (h * 0.68).toInt()))
        val cands = ArrayList<Rect>()
        Imgproc.cvtColor(searchBgr, hsv, Imgproc.COLOR_BGR2HSV)
        // Red sits at both ends of OpenCV's 0–180 hue scale, so two bands are masked and then
        // OR-ed into maskA.
        Core.inRange(hsv, Scalar(0.0, 80.0, 50.0), Scalar(10.0, 255.0, 255.0), maskA)
        Core.inRange(hsv, Scalar(160.0, 80.0, 50.0), Scalar(180.0, 255.0, 255.0), maskB)
        Core.bitwise_or(maskA, maskB, maskA)
        // Closing with the 3×3 ellipse joins small breaks in the red rim so a sign forms one outer
        // contour.
        Imgproc.morphologyEx(maskA, maskA, Imgproc.MORPH_CLOSE, kernel)

        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(maskA, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        // For a 1280×720 frame, minSide = max(9, 18) = 18 and maxSide = 201. For a 560-wide frame,
        // 560/70 = 8, so the floor of 9 applies.
        val minSide = maxOf(9, w / 70)
        val maxSide = (h * 0.28).toInt()
        for (c in contours) {
            val r = Imgproc.boundingRect(c)
            if (r.width < minSide || r.height < minSide) { c.release(); continue }
            if (r.width > maxSide || r.height > maxSide) { c.release(); continue }
            val aspect = r.width.toFloat() / r.height
            if (aspect < 0.6f || aspect > 1.5f) { c.release(); continue }
            val area = Imgproc.contourArea(c)
            val fill = area / (r.width * r.height)
            // A circle in its bounding box fills π/4 ≈ 0.785 and a triangle 0.5, so both pass,
            // while thin strokes and solid rectangles do not.
            if (fill < 0.45 || fill > 0.95) { c.release(); continue }
            val c2f = MatOfPoint2f(*c.toArray())
            val per = Imgproc.arcLength(c2f, true)
            c2f.release()
            // 4πS/P² is 1 for a circle, ≈0.785 for a square and ≈0.6 for an equilateral triangle.
            // The per > 0 guard sends degenerate contours to 0, which then fails the check.
            val compact = if (per > 0) 4 * Math.PI * area / (per * per) else 0.0
            if (compact < 0.5) { c.release(); continue }
            cands.add(r)
            c.release()
        }

        if (lookForEnd) {
            Imgproc.cvtColor(searchBgr, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.medianBlur(gray, gray, 3)
            val circles = Mat()
            Imgproc.HoughCircles(
                gray, circles, Imgproc.HOUGH_GRADIENT, 1.2, (w / 20).toDouble(),
                110.0, 32.0, minSide / 2, maxSide / 2
            )
            // The circles Mat holds one (x, y, radius) triple per column, and only the first six
            // are read. A rect built from a circle near the edge can have a negative x or y until
            // cropping clamps it.
            for (i in 0 until minOf(circles.cols(), 6)) {
                val d = circles.get(0, i) ?: continue
                val r = d[2].toInt()
                val rect = Rect(d[0].toInt() - r, d[1].toInt() - r, 2 * r, 2 * r)
                // A circle is added only if it overlaps none of the red candidates, so one sign is
                // not classified twice.
                if (cands.none { overlaps(it, rect) }) cands.add(rect)
            }
            circles.release()
        }

        searchBgr.release()
        if (cands.isEmpty()) return emptyList()
        // The largest boxes are kept first, so the batch never goes beyond MAX_CANDIDATES.
        val top = cands.sortedByDescending { it.width * it.height }.take(MAX_CANDIDATES)
        val n = top.size

        // Кадрирование с запасом и заполнение общего батча.
        input.clear()
        for (r in top) {
            // The square gets a 25% margin and is clamped to the full frame, not the search zone.
            // A 32×28 box at x = 1270 in a 1280-wide frame gives side 40 and x = 1240.
            val side = (maxOf(r.width, r.height) * 1.25).toInt()
            val cx = r.x + r.width / 2
            val cy = r.y + r.height / 2
            val x = (cx - side / 2).coerceIn(0, maxOf(0, w - side))
            val y = (cy - side / 2).coerceIn(0, maxOf(0, h - side))
            // If the square still does not fit, its side shrinks to the room left, so the submat
            // stays inside the frame.
            val sx = minOf(side, minOf(w - x, h - y))
            val sub = bgr.submat(Rect(x, y, sx, sx))
            Imgproc.resize(sub, crop, Size(S.toDouble(), S.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
            sub.release()
            // crop is read as interleaved 8-bit BGR bytes, S·S·3 of them.
            crop.get(0, 0, pixels)
            val planeOff = input.position()
            // Changes interleaved pixels to planes in B, G, R order, scaled to [0, 1]. The
            // absolute puts do not move the position, so it is advanced by hand below.
            for (c in 0 until 3) {
                var idx = c
                for (px in 0 until S * S) {
                    input.put(planeOff + c * S * S + px, (pixels[idx].toInt() and 0xFF) / 255f)
                    idx += 3
                }
            }
            input.position(planeOff + S * S * 3)
        }
        // Rewinding and limiting makes the tensor see exactly n samples instead of the whole
        // buffer.
        input.position(0)
        input.limit(n * S * S * 3)

        val hits = ArrayList<SignHit>()
        // The tensor shape [n, 3, S, S] matches the planar layout written above, and use closes
        // both the tensor and the outputs.
        OnnxTensor.createTensor(OrtModels.env, input, longArrayOf(n.toLong(), 3, S.toLong(), S.toLong())).use { t ->
            session.run(mapOf(inputName to t)).use { out ->
                val logits = (out[0] as OnnxTensor).value as Array<FloatArray>
                for (i in 0 until n) {
                    val probs = softmax(logits[i])
                    var best = 0
                    // Argmax over the probabilities; on a tie the lower index wins.
                    for (c in probs.indices) if (probs[c] > probs[best]) best = c
                    if (best == CLS_BG || best == CLS_OTHER) continue
                    val r = top[i]
                    // The centre is normalised by the full frame size, while size stays in pixels.
                    hits.add(
                        SignHit(
                            best, probs[best],
                            (r.x + r.width / 2f) / w, (r.y + r.height / 2f) / h,
                            maxOf(r.width, r.height)
                        )
                    )
                }
            }
        }
        return hits
    }

    private fun overlaps(a: Rect, b: Rect): Boolean {
        val ix = maxOf(0, minOf(a.x + a.width, b.x + b.width) - maxOf(a.x, b.x))
        val iy = maxOf(0, minOf(a.y + a.height, b.y + b.height) - maxOf(a.y, b.y))
        // Overlap means the intersection is over 30% of the smaller box. Two 20×20 boxes shifted
        // by 10 px in x share 200 > 120.
        return ix * iy > minOf(a.width * a.height, b.width * b.height) * 0.3
    }

    private fun softmax(v: FloatArray): FloatArray {
        // Subtracting the maximum keeps exp from overflowing. An empty input gives an empty
        // result.
        val m = v.maxOrNull() ?: 0f
        val e = FloatArray(v.size) { exp(v[it] - m) }
        val s = e.sum()
        for (i in e.indices) e[i] /= s
        return e
    }

    /**
     * Frees the native session and the OpenCV matrices; the object must not be used afterwards.
     */
    override fun close() {
        session.close()
        hsv.release(); maskA.release(); maskB.release(); gray.release()
        crop.release(); kernel.release(); hierarchy.release()
    }

    companion object {
        private const val TAG = "ValbeNex-Signs"
        const val S = 40
        private const val MAX_CANDIDATES = 10

        // Порядок классов совпадает с выходами модели.
        val CLASSES = listOf(
            "bg", "speed_5", "speed_10", "speed_20", "speed_30", "speed_40", "speed_50",
            "speed_60", "speed_70", "speed_80", "speed_90", "speed_100", "speed_110",
            "speed_120", "speed_130", "no_overtaking", "end_no_overtaking", "end_speed",
            "end_all", "other"
        )
        /**
         * The derived indices depend on CLASSES matching the model's output order; CLS_BG equals
         * the index of "bg".
         */
        const val CLS_BG = 0
        val CLS_NO_OVERTAKING = CLASSES.indexOf("no_overtaking")
        val CLS_END_NO_OVERTAKING = CLASSES.indexOf("end_no_overtaking")
        val CLS_END_SPEED = CLASSES.indexOf("end_speed")
        val CLS_END_ALL = CLASSES.indexOf("end_all")
        val CLS_OTHER = CLASSES.indexOf("other")

        /** Скорость класса или null (для знаков не-speed). */
        fun speedOf(cls: Int): Int? =
            CLASSES.getOrNull(cls)?.takeIf { it.startsWith("speed_") }?.substringAfter('_')?.toIntOrNull()

        /**
         * Returns the value of Log.i so it can be used as an expression.
         */
        fun log(msg: String): Int = Log.i(TAG, msg)
    }
}
