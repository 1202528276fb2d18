#!/usr/bin/env python3
"""Writes the stand-in art of src/main/res/drawable (issue 29): one solid shape per image.

The app's own art is not in this repository. Images that the code only shows become XML
shapes (buttons get a selector: pressed and disabled look different); images that the code
decodes as bitmaps (BitmapFactory.decodeResource, a BitmapDrawable or NinePatchDrawable cast)
become small PNG files of the size the code needs. Run from the project root:
    python3 tools/make-art.py
"""
import os
import struct
import zlib

RES = "src/main/res/drawable"

# name: (shape, size in dp, colour, button); a button is a selector with pressed and disabled states
SHAPES = {
    # pass details menu (ui/list/details/PassDetailsMenuView)
    "button_flip": ("rect", 48, "#FF1565C0", True),
    "button_back": ("rect", 48, "#FF37474F", True),
    "button_map": ("rect", 48, "#FF2E7D32", True),
    "button_delete": ("rect", 48, "#FFC62828", True),
    "button_archive": ("rect", 48, "#FF6A1B9A", True),
    "button_live": ("rect", 48, "#FF00838F", True),
    "button_share": ("rect", 48, "#FFBF360C", True),
    # bottom menu (ui/main/menu/BottomMenuView)
    "ic_menu": ("rect", 48, "#FF455A64", True),
    "ic_sort": ("rect", 48, "#FF4527A0", True),
    "ic_scan_code": ("rect", 48, "#FF00695C", True),
    "ic_scan_device": ("rect", 48, "#FF283593", True),
    "ic_add": ("oval", 48, "#FFAD1457", True),
    # dialogs: sort, eligibility, tags
    "ic_arrow_up": ("rect", 48, "#FF1976D2", True),
    "ic_arrow_down": ("rect", 48, "#FF5D4037", True),
    # SortDialogFragment tints these with the accent: the states differ by shape
    "ic_sort_up": ("rect", 48, "#FF2E7D32", False),
    "ic_sort_down": ("oval", 48, "#FF1565C0", False),
    "ic_sort_disabled": ("ring", 48, "#FF9E9E9E", False),
    "ic_tag_add": ("rect", 48, "#FF00796B", True),
    "ring_plus_accent": ("rect", 48, "#FF00796B", True),
    "ring_done_accent": ("oval", 48, "#FF2E7D32", True),
    # constructor and camera
    "ic_constructor_preview": ("rect", 48, "#FF0277BD", True),
    "ic_constructor_create": ("rect", 48, "#FF2E7D32", True),
    "ic_constructor_picker": ("rect", 48, "#FF6A1B9A", True),
    "ic_take": ("oval", 24, "#FFC62828", True),
    "ic_next": ("oval", 24, "#FF1565C0", True),
    "ic_done": ("oval", 24, "#FF2E7D32", True),
    "ic_flash": ("oval", 24, "#FFB26A00", True),
    "ic_flash_off": ("oval", 24, "#FF616161", True),
    "ic_plus": ("rect", 48, "#FF00897B", True),
    "ic_my_location": ("oval", 24, "#FF1976D2", True),
    "layer_badge_edit": ("oval", 16, "#FFFF6F00", False),
    # list placeholders while a pass image loads (ui/list/recycler/PassListViewHolder)
    "icon_placeholder_plane": ("rect", 48, "#FF90CAF9", False),
    "icon_placeholder_ticket": ("rect", 48, "#FFCE93D8", False),
    "icon_placeholder_coupon": ("rect", 48, "#FFFFCC80", False),
    "icon_placeholder_pass": ("rect", 48, "#FFA5D6A7", False),
    # notifications that only set a small icon
    "ic_ibeacon_servicenotif": ("oval", 48, "#FF0288D1", False),
    "ic_widget_notification": ("oval", 48, "#FF7B1FA2", False),
    # tutorial: the menu's full-height background behind the tutorial labels
    "tutorial_background": ("rect", 0, "?attr/dialogBackgroundColor", False),
}

# name: (shape, width px, height px, ARGB); decoded as bitmaps
BITMAPS = {
    "default_pass_icon": ("round", 58, 58, 0xFF00897B),
    "ic_logo_dark": ("round", 120, 40, 0xFF424242),
    "ic_plane_logo": ("circle", 48, 48, 0xFF1565C0),
    "ic_seat": ("round", 48, 48, 0xFF5E35B1),
    "splash_pass": ("circle", 96, 96, 0xFF263238),
    "pass_icon_update": ("round", 96, 64, 0xFFEF6C00),
    "boarding_pass": ("round", 64, 96, 0xFF1E88E5),
    "boarding_pass_shadow": ("round", 64, 96, 0xFF0D47A1),
    "coupon": ("round", 64, 96, 0xFFFB8C00),
    "coupon_shadow": ("round", 64, 96, 0xFFE65100),
    "event_ticket": ("round", 64, 96, 0xFF8E24AA),
    "event_ticket_shadow": ("round", 64, 96, 0xFF4A148C),
    "store_generic": ("round", 64, 96, 0xFF43A047),
    "store_generic_shadow": ("round", 64, 96, 0xFF1B5E20),
    "transit_type_air": ("circle", 48, 48, 0xFF1E88E5),
    "transit_type_train": ("rect", 48, 48, 0xFF43A047),
    "transit_type_bus": ("round", 48, 48, 0xFFFB8C00),
    "transit_type_boat": ("diamond", 48, 48, 0xFF00ACC1),
    "transit_type_generic": ("circle", 48, 48, 0xFF757575),
    # notification icons: PassNotificationBase decodes them for the large icon
    "ic_launcher": ("round", 48, 48, 0xFF00897B),
    "status_bar_icon": ("circle", 48, 48, 0xFF00897B),
    "noti_offer": ("circle", 48, 48, 0xFFE53935),
    "ic_sync_37dp": ("circle", 48, 48, 0xFF1E88E5),
    "status_ibeacon": ("circle", 48, 48, 0xFF3949AB),
    "status_geofence": ("circle", 48, 48, 0xFF43A047),
    "status_time": ("circle", 48, 48, 0xFFFB8C00),
}

ANDROID = 'xmlns:android="http://schemas.android.com/apk/res/android"'


def shade(color, factor):
    a, rgb = color[1:3], color[3:]
    return "#" + a + "".join("%02X" % int(int(rgb[i:i + 2], 16) * factor) for i in (0, 2, 4))


def shape_xml(kind, size, color, indent):
    p = " " * indent
    attrs = {"rect": "", "oval": ' android:shape="oval"',
             "ring": ' android:shape="ring" android:thickness="6dp" android:useLevel="false"'}[kind]
    lines = [p + "<shape %s%s>" % (ANDROID, attrs) if indent == 0 else p + "<shape%s>" % attrs,
             p + '    <solid android:color="%s" />' % color]
    if kind == "rect" and size:
        lines.append(p + '    <corners android:radius="8dp" />')
    if size:
        lines.append(p + '    <size android:width="%ddp" android:height="%ddp" />' % (size, size))
    lines.append(p + "</shape>")
    return "\n".join(lines)


def write_xml(name, kind, size, color, button):
    if button:
        states = [('android:state_enabled="false"', "#FF757575"), ('android:state_pressed="true"', shade(color, 0.7)), ("", color)]
        items = []
        for state, c in states:
            items.append("    <item%s>\n%s\n    </item>" % ((" " + state) if state else "", shape_xml(kind, size, c, 8)))
        body = "<selector %s>\n%s\n</selector>" % (ANDROID, "\n".join(items))
    else:
        body = shape_xml(kind, size, color, 0)
    with open(os.path.join(RES, name + ".xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- stand-in art (tools/make-art.py) -->\n' + body + "\n")


def inside(kind, x, y, w, h):
    cx, cy = (w - 1) / 2, (h - 1) / 2
    if kind == "circle":
        r = min(w, h) / 2
        return (x - cx) ** 2 + (y - cy) ** 2 <= r * r
    if kind == "diamond":
        return abs(x - cx) / (w / 2) + abs(y - cy) / (h / 2) <= 1
    if kind == "round":
        r = min(w, h) / 6
        dx, dy = max(r - x - 0.5, 0, x + 0.5 - (w - r)), max(r - y - 0.5, 0, y + 0.5 - (h - r))
        return dx * dx + dy * dy <= r * r
    return True


def png(path, w, h, pixel):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rgba = lambda argb: ((argb & 0xFFFFFF) << 8) | (argb >> 24)
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", rgba(pixel(x, y))) for x in range(w)) for y in range(h))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def write_png(name, kind, w, h, argb):
    png(os.path.join(RES, name + ".png"), w, h, lambda x, y: argb if inside(kind, x, y, w, h) else 0)


def write_ring_nine_patch(name, size=20, thickness=3):
    # PassDetailsImageView draws it around a changed field (tinted with the accent): a ring, open
    # in the middle so that it covers no text; the 1-px border marks the stretchable middle
    def pixel(x, y):
        if x in (0, size + 1) or y in (0, size + 1):
            mid = (x if y == 0 else y) - 1
            return 0xFF000000 if (y == 0 or x == 0) and 4 <= mid < size - 4 else 0
        x, y = x - 1, y - 1
        outer = inside("round", x, y, size, size)
        inner = inside("round", x - thickness, y - thickness, size - 2 * thickness, size - 2 * thickness) \
            if thickness <= x < size - thickness and thickness <= y < size - thickness else False
        return 0xFFFFFFFF if outer and not inner else 0
    png(os.path.join(RES, name + ".9.png"), size + 2, size + 2, pixel)


def main():
    for name, (kind, size, color, button) in SHAPES.items():
        old = os.path.join(RES, name + ".png")
        if os.path.exists(old):
            os.remove(old)
        write_xml(name, kind, size, color, button)
    for name, (kind, w, h, argb) in BITMAPS.items():
        write_png(name, kind, w, h, argb)
    write_ring_nine_patch("changes_circle")


if __name__ == "__main__":
    main()
