#!/bin/sh
# Writes the placeholder PNGs (drawable/, mipmap/) and tone WAVs (raw/) under src/main/res.
# Run from the repo root: sh tools/make-res.sh
exec python3 - <<'PY'
import math, os, struct, zlib
R = "src/main/res/"

def png(path, rgba, inside, n=48):
    rows = b"".join(b"\0" + b"".join(bytes(rgba) if inside(x, y, n) else b"\0\0\0\0"
                                     for x in range(n)) for y in range(n))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    os.makedirs(os.path.dirname(R + path), exist_ok=True)
    with open(R + path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

square = lambda x, y, n: True
circle = lambda x, y, n: (x - n / 2 + .5) ** 2 + (y - n / 2 + .5) ** 2 <= (n * .42) ** 2
left = lambda x, y, n: 12 <= x <= 36 and abs(y - 23.5) <= (x - 12) / 2
right = lambda x, y, n: 12 <= x <= 36 and abs(y - 23.5) <= (36 - x) / 2
png("drawable/birdview_logo.png", (0x21, 0x96, 0xF3, 255), circle)
png("drawable/ic_launcher_background.png", (0x1B, 0x5E, 0x20, 255), square)
png("drawable/ic_launcher_foreground.png", (0xFF, 0x98, 0x00, 255), circle)
png("drawable/ic_notification.png", (255, 255, 255, 255), circle)
png("drawable/ic_step_prev.png", (255, 255, 255, 255), left)
png("drawable/ic_step_next.png", (255, 255, 255, 255), right)
png("mipmap/ic_launcher.png", (0xFF, 0x3B, 0x30, 255), square)
png("mipmap/ic_launcher_round.png", (0x7B, 0x1F, 0xA2, 255), circle)

names = ["beep_danger", "beep_go", "beep_info", "beep_lock"] + ["voice_" + v for v in (
    "adas_off adas_on animal auto_locked cam_100 cam_110 cam_120 cam_130 cam_20 cam_30 cam_40 "
    "cam_50 cam_60 cam_70 cam_80 cam_90 camera collision dvr_connected dvr_disconnected go "
    "lane_left lane_right limit_10 limit_100 limit_110 limit_120 limit_130 limit_20 limit_30 "
    "limit_40 limit_5 limit_50 limit_60 limit_70 limit_80 limit_90 limit_end locked mic_off "
    "mic_on no_card no_overtaking overspeed overtake_allowed pedestrian photo rec_off rec_on "
    "unlocked vehicle_close").split()]
for i, name in enumerate(names):
    rate, count, hz = 8000, 1600 if name.startswith("voice") else 1200, 400 + 25 * i
    data = bytes(128 + int(90 * min(1, k / 80, (count - k) / 80) * math.sin(2 * math.pi * hz * k / rate))
                 for k in range(count))
    os.makedirs(R + "raw", exist_ok=True)
    with open(R + "raw/" + name + ".wav", "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", 36 + count) + b"WAVEfmt "
                + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", count) + data)
PY
