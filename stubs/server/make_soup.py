#!/usr/bin/env python3
"""Makes the audio soup served on audio.example (stubs/server/www/audio.example/soup/): short
silent MP3 chunks (MPEG-1 Layer III, 32 kbps, 44.1 kHz, mono) and index.txt, the audio index that
the native stand-in (stubs/univ/audio.c) reads; also the app's alert sounds in src/main/res/raw.
Run from the repository root: python3 stubs/server/make_soup.py"""
import os

SOUP = "stubs/server/www/audio.example/soup"
RAW = "src/main/res/raw"
FRAME = bytes([0xFF, 0xFB, 0x10, 0xC4]) + bytes(100)  # header, zeroed side info and data: silence
FRAME_SECONDS = 1152 / 44100

# chunk name: (frames, lines spoken in it)
CHUNKS = {
    "intro": (46, 2), "gloria": (38, 2), "lauds-ps": (60, 3), "vespers-ps": (60, 3),
    "or-reading": (62, 3), "daytime-ps": (54, 3), "compline-ps": (58, 3),
    "salve-regina": (50, 2), "reading1": (58, 3), "gospel": (62, 3), "rosary": (62, 4),
    "angelus": (54, 3),
}
# album, track identifier, sentence mode, name, source, heading, chunks
TRACKS = [
    (38, 3801, 1, "Introduction", "Psalm 69(70)", "O God, come to my aid", ["intro", "gloria"]),
    (38, 3802, 1, "Psalmody", "Psalm 62(63)", "", ["lauds-ps"]),
    (39, 3901, 1, "Introduction", "Psalm 69(70)", "O God, come to my aid", ["intro", "gloria"]),
    (39, 3902, 1, "Psalmody", "Psalm 109(110)", "", ["vespers-ps"]),
    (46, 4601, 1, "Introduction", "Psalm 69(70)", "", ["intro", "gloria"]),
    (46, 4602, 1, "First Reading", "", "From the Scriptures", ["or-reading"]),
    (34, 3401, 0, "Deus in adiutorium", "Psalm 69(70)", "", ["intro", "gloria"]),
    (34, 3402, 0, "Psalmodia", "Psalm 118(119)", "", ["daytime-ps"]),
    (17, 1701, 0, "Deus in adiutorium", "Psalm 69(70)", "", ["intro"]),
    (17, 1702, 0, "Psalmodia", "Psalm 4", "", ["compline-ps"]),
    (17, 1, 0, "Salve Regina", "", "Marian anthem", ["salve-regina"]),
    (36, 3601, 1, "First Reading", "", "The first reading of the day", ["reading1"]),
    (36, 3602, 1, "Gospel", "", "The Gospel of the day", ["gospel"]),
    (51, 5101, 1, "First Reading", "", "The first reading of the day", ["reading1"]),
    (51, 5102, 1, "Gospel", "", "The Gospel of the day", ["gospel"]),
    (50, 5001, 1, "The Rosary", "", "", ["rosary"]),
    (55, 5501, 1, "The Angelus", "", "", ["angelus"]),
]


def main():
    os.makedirs(SOUP, exist_ok=True)
    for name, (frames, _) in CHUNKS.items():
        with open(os.path.join(SOUP, name + ".mp3"), "wb") as f:
            f.write(FRAME * frames)
    for sound in ("bowl", "church_bells", "moments"):
        with open(os.path.join(RAW, sound + ".mp3"), "wb") as f:
            f.write(FRAME * 40)
    lines = [
        "# Audio index (read by stubs/univ/audio.c; made by stubs/server/make_soup.py).",
        "# chunk<TAB>name<TAB>bytes: a file <name>.mp3 of the soup.",
        "# track<TAB>album<TAB>identifier<TAB>sentence mode<TAB>name<TAB>source<TAB>heading"
        "<TAB>chunks (comma-separated, played in order)<TAB>line start times in s (ascending)",
        "# '-' is an empty field. An album's tracks are listed in playing order.",
    ]
    for name, (frames, _) in CHUNKS.items():
        lines.append("chunk\t%s\t%d" % (name, frames * len(FRAME)))
    for album, ident, mode, name, source, heading, chunks in TRACKS:
        points, start = [], 0.0
        for c in chunks:
            frames, n = CHUNKS[c]
            length = frames * FRAME_SECONDS
            points += ["%.2f" % (start + length * i / n) for i in range(n)]
            start += length
        lines.append("\t".join(["track", str(album), str(ident), str(mode), name, source or "-",
                                heading or "-", ",".join(chunks), ",".join(points)]))
    with open(os.path.join(SOUP, "index.txt"), "w") as f:
        f.write("\n".join(lines) + "\n")


main()
