#!/usr/bin/python3
"""Builds the three ONNX assets that adas/ loads from src/main/assets/models/:

  yolox_nano_416.onnx   ObjectDetector:     [1,3,416,416] BGR 0..255 -> [1,3549,85] decoded rows
  twinlite_192x320.onnx NeuralLaneDetector: [1,3,192,320] RGB 0..1   -> drivable, lane: uint8 [1,192,320]
  signs_40.onnx         SignRecognizer:     [N,3,40,40]   BGR 0..1   -> [N,20] logits

The weights are made by hand, not trained: each graph is a few colour tests and pooled moments, so
the outputs follow from the picture and the app's pipelines run end to end on painted frames.
  objects: a dark (max channel < ~70) wide blob -> car (COCO 2), dark tall blob -> traffic light (9),
           red tall blob -> person (0); box = the blob's bounding box from pooled moments.
  lanes:   bright pixels (luma > 0.7) -> lane line; grey asphalt below 40% of the height -> drivable.
  signs:   red ring + white centre with dark ink -> speed_60, with ink and red -> no_overtaking,
           empty red ring -> other; no red ring, white centre with ink -> end_speed; else bg.
Run: /usr/bin/python3 tools/make_models.py (needs python3-onnx and python3-numpy).
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "models")


class G:
    """Tiny graph builder: every call adds one node and returns its output name."""

    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def c(self, v, dtype=np.float32):
        self.n += 1
        name = "c%d" % self.n
        self.inits.append(numpy_helper.from_array(np.array(v, dtype=dtype), name))
        return name

    def op(self, t, *ins, out=None, **attrs):
        self.n += 1
        out = out or "t%d" % self.n
        self.nodes.append(helper.make_node(t, list(ins), [out], **attrs))
        return out

    def split(self, x, n):
        """Splits axis 1 into n single channels (Split, since ORT 1.20 fuses sibling Slices badly)."""
        self.n += 1
        outs = ["s%d_%d" % (self.n, i) for i in range(n)]
        self.nodes.append(helper.make_node("Split", [x], outs, axis=1))
        return outs

    def clip01(self, x, lo, k):
        """clip((x - lo) * k, 0, 1): a soft step."""
        return self.op("Clip", self.op("Mul", self.op("Sub", x, self.c(lo)), self.c(k)), self.c(0.0), self.c(1.0))

    def save(self, name, inputs, outputs):
        graph = helper.make_graph(self.nodes, name, inputs, outputs, self.inits)
        model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="make_models.py")
        model.ir_version = 7
        onnx.checker.check_model(model)
        path = os.path.join(OUT, name + ".onnx")
        onnx.save(model, path)
        print(path, os.path.getsize(path), "bytes")


def objects():
    S = 416
    g = G()
    x = "images"
    b, gr, r = g.split(x, 3)
    mx = g.op("Max", b, gr, r)
    dark = g.clip01(g.op("Neg", mx), -70.0, 1 / 30.0)                    # max channel 70 -> 0, 40 -> 1
    red = g.clip01(g.op("Sub", r, g.op("Max", b, gr)), 60.0, 1 / 40.0)   # R - max(G,B) 60 -> 0, 100 -> 1
    masks = g.op("Concat", dark, red, axis=1)                             # [1,2,416,416]: dark, red

    def block(st, k1, k2):
        """Rows [1,n*n,85] of one grid: each cell boxes the blob around it from moments over k1 cells."""
        n = S // st
        m = g.op("AveragePool", masks, kernel_shape=[st, st], strides=[st, st])   # coverage per cell
        xs = g.op("Reshape", g.op("Range", g.c(0.0), g.c(float(n)), g.c(1.0)), g.c([1, 1, 1, n], np.int64))
        ys = g.op("Reshape", xs, g.c([1, 1, n, 1], np.int64))
        mom = g.op("Concat", m, g.op("Mul", m, xs), g.op("Mul", m, ys),
                   g.op("Mul", m, g.op("Mul", xs, xs)), g.op("Mul", m, g.op("Mul", ys, ys)), axis=1)
        p = k1 // 2
        s1 = g.op("Mul", g.op("AveragePool", mom, kernel_shape=[k1, k1], pads=[p, p, p, p], count_include_pad=1),
                  g.c(float(k1 * k1)))
        q = k2 // 2
        s2 = g.op("Mul", g.op("AveragePool", m, kernel_shape=[k2, k2], pads=[q, q, q, q], count_include_pad=1),
                  g.c(float(k2 * k2)))
        sm, sx, sy, sxx, syy = (g.op("Concat", *pair, axis=1) for pair in zip(*[iter(g.split(s1, 10))] * 2))
        m0 = g.op("Add", sm, g.c(1e-6))
        cx = g.op("Div", sx, m0)
        cy = g.op("Div", sy, m0)
        # For a filled run of n cells var = (n^2 - 1) / 12, so n = sqrt(12 var + 1).
        wc = g.op("Sqrt", g.op("Add", g.op("Mul", g.op("Relu", g.op("Sub", g.op("Div", sxx, m0), g.op("Mul", cx, cx))),
                                           g.c(12.0)), g.c(1.0)))
        hc = g.op("Sqrt", g.op("Add", g.op("Mul", g.op("Relu", g.op("Sub", g.op("Div", syy, m0), g.op("Mul", cy, cy))),
                                           g.c(12.0)), g.c(1.0)))
        # A cell scores only when it lies on the blob, its window holds the whole blob (nothing more in
        # the wider window) and the blob fills its box (two blobs in one window give a sparse box).
        own = g.clip01(m, 0.2, 2.5)
        contain = g.clip01(g.op("Div", m0, g.op("Add", s2, g.c(1e-6))), 0.9, 10.0)
        fill = g.clip01(g.op("Div", m0, g.op("Mul", wc, hc)), 0.5, 4.0)
        gate = g.split(g.op("Mul", g.op("Mul", own, contain), fill), 2)
        aspect = g.op("Div", hc, wc)
        wide = g.split(g.clip01(g.op("Neg", aspect), -1.0, 5.0), 2)       # h/w <= 0.8 -> 1
        tall = g.split(g.clip01(aspect, 1.2, 5.0), 2)                     # h/w >= 1.4 -> 1
        car = g.op("Mul", gate[0], wide[0])
        light = g.op("Mul", gate[0], tall[0])
        person = g.op("Mul", gate[1], tall[1])
        objd = g.op("Max", car, light)
        sel = g.op("Greater", person, objd)                               # true: the red blob's row
        obj = g.op("Max", objd, person)
        box = [g.op("Where", sel, *reversed(g.split(v, 2))) for v in (cx, cy, wc, hc)]
        half = g.c(0.5)
        cxp = g.op("Mul", g.op("Add", box[0], half), g.c(float(st)))
        cyp = g.op("Mul", g.op("Add", box[1], half), g.c(float(st)))
        wp = g.op("Mul", box[2], g.c(float(st)))
        hp = g.op("Mul", box[3], g.c(float(st)))
        nsel = g.op("Not", sel)
        pers = g.op("Cast", sel, to=TensorProto.FLOAT)
        is_car = g.op("Cast", g.op("And", nsel, g.op("GreaterOrEqual", car, light)), to=TensorProto.FLOAT)
        is_light = g.op("Cast", g.op("And", nsel, g.op("Greater", light, car)), to=TensorProto.FLOAT)

        def zeros(c):
            return g.op("ConstantOfShape", g.c([1, c, n, n], np.int64),
                        value=numpy_helper.from_array(np.zeros(1, np.float32)))

        # Class scores are 0/1 picks (0 person, 2 car, 9 traffic light); obj carries the confidence.
        rows = g.op("Concat", cxp, cyp, wp, hp, obj,
                    pers, zeros(1), is_car, zeros(6), is_light, zeros(70), axis=1)
        return g.op("Transpose", g.op("Reshape", rows, g.c([1, 85, n * n], np.int64)), perm=[0, 2, 1])

    # Stride 8 with a small window finds small blobs next to others; stride 16 with a wide one finds
    # big blobs. A blob both grids see gets two near-equal boxes, which the app's NMS merges.
    rest = g.op("ConstantOfShape", g.c([1, 13 * 13, 85], np.int64),
                value=numpy_helper.from_array(np.zeros(1, np.float32)))
    g.op("Concat", block(8, 11, 15), block(16, 17, 21), rest, axis=1, out="output")
    g.save("yolox_nano_416",
           [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, S, S])],
           [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 3549, 85])])


def lanes():
    H, W = 192, 320
    g = G()
    x = "input"
    r, gr, b = g.split(x, 3)
    luma = g.op("Add", g.op("Add", g.op("Mul", r, g.c(0.299)), g.op("Mul", gr, g.c(0.587))), g.op("Mul", b, g.c(0.114)))
    lane = g.op("Greater", luma, g.c(0.7))
    chroma = g.op("Sub", g.op("Max", r, gr, b), g.op("Min", r, gr, b))
    grey = g.op("And", g.op("Less", chroma, g.c(0.12)),
                g.op("And", g.op("Greater", luma, g.c(0.12)), g.op("Less", luma, g.c(0.62))))
    rows = g.op("Reshape", g.op("Range", g.c(0.0), g.c(float(H)), g.c(1.0)), g.c([1, 1, H, 1], np.int64))
    below = g.op("GreaterOrEqual", rows, g.c(0.4 * H))
    drive = g.op("And", grey, below)
    shape = g.c([1, H, W], np.int64)
    g.op("Reshape", g.op("Cast", drive, to=TensorProto.UINT8), shape, out="drivable")
    g.op("Reshape", g.op("Cast", lane, to=TensorProto.UINT8), shape, out="lane")
    g.save("twinlite_192x320",
           [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, H, W])],
           [helper.make_tensor_value_info("drivable", TensorProto.UINT8, [1, H, W]),
            helper.make_tensor_value_info("lane", TensorProto.UINT8, [1, H, W])])


def signs():
    S = 40
    g = G()
    x = "input"
    b, gr, r = g.split(x, 3)
    red = g.clip01(g.op("Sub", r, g.op("Max", b, gr)), 0.25, 5.0)
    dark = g.clip01(g.op("Neg", g.op("Max", b, gr, r)), -0.4, 5.0)
    white = g.clip01(g.op("Min", b, gr, r), 0.55, 5.0)
    # The crop has a 25% margin, so a ring's outer edge sits at radius 16 around (19.5, 19.5).
    xs = g.op("Reshape", g.op("Range", g.c(-19.5), g.c(20.0), g.c(1.0)), g.c([1, 1, 1, S], np.int64))
    ys = g.op("Reshape", xs, g.c([1, 1, S, 1], np.int64))
    rr = g.op("Add", g.op("Mul", xs, xs), g.op("Mul", ys, ys))
    ann = g.op("Cast", g.op("And", g.op("Greater", rr, g.c(12.0 ** 2)), g.op("Less", rr, g.c(16.0 ** 2))),
               to=TensorProto.FLOAT)
    axes = g.c([1, 2, 3], np.int64)
    ring = g.op("Div", g.op("ReduceSum", g.op("Mul", red, ann), axes, keepdims=0),
                g.op("ReduceSum", ann, axes, keepdims=0))

    def centre(t):
        c = g.op("Slice", t, g.c([13, 13], np.int64), g.c([27, 27], np.int64), g.c([2, 3], np.int64))
        return g.op("ReduceMean", c, axes=[1, 2, 3], keepdims=0)

    ring = g.clip01(ring, 0.25, 4.0)
    ink = g.clip01(centre(dark), 0.03, 20.0)
    cred = g.clip01(centre(red), 0.05, 20.0)
    wht = g.clip01(centre(white), 0.2, 5.0)
    one = g.c(1.0)
    inked = g.op("Mul", ink, wht)
    speed = g.op("Mul", g.op("Mul", ring, inked), g.op("Sub", one, cred))
    noov = g.op("Mul", g.op("Mul", ring, inked), cred)
    end = g.op("Mul", g.op("Sub", one, ring), inked)
    other = g.op("Mul", ring, g.op("Sub", one, ink))
    bg = g.op("Mul", g.op("Add", ring, g.c(1.0)), g.c(0.5))              # beats all others only when they are ~0
    feats = g.op("Concat", *[g.op("Unsqueeze", t, g.c([1], np.int64)) for t in (bg, speed, noov, end, other)], axis=1)
    w = np.zeros((5, 20), np.float32)
    for i, cls in enumerate((0, 7, 15, 17, 19)):                          # bg, speed_60, no_overtaking, end_speed, other
        w[i, cls] = 8.0
    w[0, 0] = 4.0
    g.op("MatMul", feats, g.c(w), out="logits")
    g.save("signs_40",
           [helper.make_tensor_value_info("input", TensorProto.FLOAT, ["N", 3, S, S])],
           [helper.make_tensor_value_info("logits", TensorProto.FLOAT, ["N", 20])])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    objects()
    lanes()
    signs()
