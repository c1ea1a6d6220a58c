#!/usr/bin/env python3
# Makes the stand-in server's pictures (it stands in for the real server's picture library): simple
# PNGs for headline icons, story thumbnails, downloadable pictures and banner images, as listed in
# ../news.txt and ../downloads.txt. Run from this directory: python3 make.py
import math, struct, zlib

def png(name, w, h, pixel):
    rows = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(name, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def disc(w, h, back, fore):
    r = min(w, h) / 2 - 1
    return lambda x, y: fore if math.hypot(x - w / 2 + .5, y - h / 2 + .5) < r else back

def scene(w, h, sky, ground, sun):
    # a landscape with a sun; the ripple keeps the file a few kilobytes, so it comes in several chunks
    def pixel(x, y):
        if math.hypot(x - w * .7, y - h * .3) < h / 6:
            return sun
        base = sky if y < h * .55 + 6 * math.sin(x / 9) else ground
        k = ((x * 7 + y * 13) ^ (x * y)) % 23
        return tuple(max(0, min(255, c + k - 11)) for c in base)
    return pixel

def static(w, h):
    # TV static: it hardly compresses, so the file is bigger than the client's 32000 byte limit
    state = [12345]
    def pixel(x, y):
        state[0] = (state[0] * 1103515245 + 12345) & 0x7fffffff
        return (state[0] >> 8 & 255, state[0] >> 16 & 255, state[0] >> 4 & 255)
    return pixel

def stripes(w, h, colours):
    return lambda x, y: colours[(x // 8 + y // 8) % len(colours)] if 4 < y < h - 4 else (8, 19, 76)

png('icon-football.png', 12, 12, disc(12, 12, (255, 255, 255), (0, 120, 0)))
png('icon-cricket.png', 12, 12, disc(12, 12, (255, 255, 255), (200, 0, 0)))
png('thumb-stadium.png', 48, 36, scene(48, 36, (90, 140, 220), (30, 140, 40), (255, 230, 0)))
png('thumb-ground.png', 48, 36, scene(48, 36, (120, 160, 230), (60, 160, 60), (255, 255, 255)))
png('picture-stadium.png', 160, 120, scene(160, 120, (90, 140, 220), (30, 140, 40), (255, 230, 0)))
png('picture-ground.png', 160, 120, scene(160, 120, (120, 160, 230), (60, 160, 60), (255, 255, 255)))
png('picture-static.png', 128, 110, static(128, 110))
png('banner-news.png', 128, 32, stripes(128, 32, [(204, 0, 0), (250, 182, 13)]))
png('banner-sport.png', 128, 32, stripes(128, 32, [(10, 15, 175), (253, 218, 38)]))
