#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: flat-colour images of the sizes the
code cuts from, the tile maps, the tones, and data.bin (level records 0-10, paths 11-23).
Run from the project's root. The art is a blank placeholder, one flat colour an image."""
import math
import struct
import zlib

OUT = "src/main/resources/"


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def table(chunks):
    """Count word, one offset per chunk plus the end, then the chunks (offsets from the table's end)."""
    offsets, pos = [], 0
    for c in chunks + [b""]:
        offsets.append(pos)
        pos += len(c)
    return struct.pack("<%di" % (len(offsets) + 1), len(offsets), *offsets) + b"".join(chunks)


def write(name, data):
    with open(OUT + name, "wb") as f:
        f.write(data)


# gfx.bin: sheets of spriteCache slots 0-21, each as large as its spriteTable2 rows reach, then the atlas.
SHEETS = [(94, 49), (151, 21), (72, 75), (208, 7), (67, 28), (51, 55), (57, 18), (270, 18), (25, 16),
          (53, 56), (94, 21), (96, 65), (52, 58), (34, 32), (51, 24), (14, 64), (69, 23), (85, 52),
          (42, 15), (77, 19), (77, 18), (42, 24), (133, 22)]
colour = lambda i: ((i * 97) % 200 + 55, (i * 53) % 200 + 55, (i * 151) % 200 + 55)
write("gfx.bin", table([png(w, h, colour(i)) for i, (w, h) in enumerate(SHEETS)]))
for name, w, h, rgb in [("level01.png", 48, 104, (40, 40, 120)), ("base.png", 48, 88, (90, 90, 90)),
                        ("gl.png", 94, 48, (0, 90, 160)), ("logo.png", 72, 30, (200, 60, 20)),
                        ("menu.png", 30, 9, (240, 240, 240)), ("select.png", 30, 9, (240, 200, 0))]:
    write(name, png(w, h, rgb))

# Tile maps: 4-byte header (columns, rows), then 16-bit codes; tile 0 on a diagonal, the rest an
# empty cell (a code past the sheet), so that the scrolling can be seen.
for name, cols, rows in [("space_up", 12, 4), ("space_mid", 12, 5), ("space_down", 12, 4),
                         ("base_up", 12, 2), ("base_mid", 12, 9), ("base_down", 12, 2),
                         ("base_v_left", 1, 10), ("base_v_mid", 14, 9), ("base_v_right", 1, 10)]:
    codes = [0 if (c + r) % 5 == 0 else 127 for r in range(rows) for c in range(cols)]
    write(name + ".inx", struct.pack("<2H%dH" % len(codes), cols, rows, *codes))

write("sound.bin", table([bytes([i + 1] * 8) for i in range(14)]))


def record(top, bottom, entries):
    """Entries spawn in order, each once the view reaches its x. They are sorted by x, or by a
    fourth number: a boss placed after an entry of larger x spawns at once, inside the view."""
    entries = sorted(entries, key=lambda e: e[3] if len(e) > 3 else e[1])
    data = struct.pack("<2bH", top, bottom, len(entries))
    return data + b"".join(struct.pack("<BHb", *e[:3]) for e in entries)


def run(kind, x, n, dx, y, dy=0):
    return [(kind, x + i * dx, y + i * dy) for i in range(n)]


ITEMS = [(104, 0, 40), (103, 60, 60), (102, 120, 30), (101, 180, 50), (100, 240, 45)]


def at(x, items):
    return [(k, x + ix, y) for k, ix, y in items]


# Kinds are those whose sprite rows the stage's group preloads; 106-110 come in a carrier (kind 33).
LEVELS = [
    record(0, 0, run(0, 180, 3, 20, 30) + run(1, 280, 3, 16, 60) + at(300, ITEMS) + run(2, 380, 2, 0, 20, 50)
           + run(4, 450, 3, 30, 20, 20) + run(5, 560, 2, 40, 30, 30) + run(7, 640, 2, 40, 25, 40)
           + [(106, 700, 50), (6, 760, 40), (31, 800, 60)] + run(104, 820, 4, 10, 20, 15) + [(34, 900, 0)]),
    record(0, 0, run(0, 180, 4, 20, 50) + run(35, 260, 2, 30, 30, 30) + at(320, ITEMS) + run(3, 400, 1, 0, 40)
           + run(5, 480, 3, 40, 20, 25) + [(108, 560, 40), (110, 600, 60)] + run(7, 660, 3, 40, 20, 25)
           + run(104, 700, 12, 12, 10, 7) + [(105, 780, 0), (104, 880, 50), (10, 840, 23, 880), (34, 2000, 0)]),
    record(8, 8, run(22, 180, 2, 60, 30, 30) + run(0, 200, 3, 20, 60) + at(260, ITEMS) + run(13, 320, 2, 60, 10, 70)
           + run(14, 420, 2, 50, 30, 30) + run(19, 520, 2, 40, 60, -20) + [(109, 600, 40), (34, 700, 0)]),
    record(8, 8, run(11, 180, 1, 0, 5) + run(4, 220, 3, 20, 30, 20) + at(280, ITEMS) + run(7, 340, 3, 30, 20, 25)
           + run(14, 440, 2, 50, 40, 10) + run(104, 480, 26, 12, 10, 3) + run(22, 560, 2, 60, 50, -30)
           + [(110, 640, 50), (34, 820, 0)]),
    record(8, 8, run(0, 150, 3, 20, 40) + run(25, 200, 1, 0, 50) + at(240, ITEMS) + run(5, 300, 2, 40, 30, 40)
           + run(13, 360, 2, 40, 20, 60) + run(14, 420, 2, 40, 60, -20) + run(104, 460, 6, 10, 20, 10)
           + [(106, 520, 60), (34, 620, 0)]),
    record(0, 0, [(34, 200, 0)]),
    record(0, 0, [(34, 200, 0)]),
    record(8, 8, run(0, 180, 3, 20, 40) + run(15, 240, 1, 0, 30) + at(280, ITEMS) + run(16, 340, 1, 0, 70)
           + run(19, 400, 2, 40, 60, -20) + run(21, 460, 2, 20, 30, 40) + run(104, 500, 6, 10, 20, 10)
           + run(7, 560, 3, 30, 20, 25) + run(13, 640, 2, 40, 10, 70) + [(17, 720, 0), (18, 760, 0), (34, 860, 0)]),
    record(8, 8, run(0, 180, 3, 20, 60) + run(13, 240, 2, 50, 10, 70) + at(280, ITEMS) + run(22, 360, 2, 60, 40, 0)
           + run(14, 420, 2, 40, 30, 30) + run(104, 500, 16, 10, 10, 4) + [(105, 560, 0), (104, 660, 50), (20, 620, 22, 660),
                                                                          (34, 1800, 0)]),
    record(0, 0, run(0, 180, 3, 20, 20) + run(6, 240, 1, 0, 60) + at(280, ITEMS) + run(5, 340, 3, 40, 20, 25)
           + run(19, 420, 2, 40, 60, -20) + run(104, 460, 11, 10, 10, 6) + [(105, 560, 0), (104, 660, 50), (10, 620, 23, 660),
                                                                          (34, 1900, 0)]),
    record(0, 0, run(0, 180, 3, 20, 40) + run(13, 240, 2, 50, 10, 70) + at(280, ITEMS) + run(7, 340, 3, 40, 20, 25)
           + run(19, 440, 2, 40, 60, -20) + [(34, 520, 0)]),
]


def path(n, fx, fy):
    steps = [(round(fx(t)), round(fy(t))) for t in range(n)]
    return struct.pack("<H", n) + b"".join(struct.pack("<2b", x, y) for x, y in steps)


loop = lambda n, a: (lambda t: a * math.sin(2 * math.pi * t / n))
dip = lambda n, a: (lambda t: -a * math.sin(math.pi * t / n))
line = lambda v: (lambda t: v * t)
PATHS = [
    path(60, line(-1.5), loop(60, 20)),  # 11 attack: kind 7
    path(70, loop(70, 10), line(-1.5)),  # 12 drop: kind 4 on the vertical stage
    path(64, lambda t: 60 + loop(64, 10)(t) if t else 80, lambda t: 40 + loop(64, 20)(t)),  # 13 door, screen
    path(64, dip(64, 30), loop(64, 12)),  # 14 run: the boss, its wheels and legs
    path(48, line(0), loop(48, -15)),  # 15 flee: the boss and its walls
    path(60, line(-2), loop(60, 20)),  # 16 idle: kind 4
    path(60, line(-1.5), loop(60, 25)),  # 17 walk: kind 5
    path(48, dip(48, 20), line(0)),  # 18 sit: kind 20
    path(48, line(0), loop(48, 20)),  # 19 end: kind 20
    path(64, line(0), loop(32, 6)),  # 20 pause: kind 20
    path(64, loop(64, 15), loop(32, 15)),  # 21 spawn: kind 20
    path(1, line(0), line(0)),  # 22 death: not used
    path(48, dip(48, 35), loop(48, 10)),  # 23 laugh: kind 20
]
write("data.bin", table(LEVELS + PATHS))
