#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource defined under src/main/res gets the id that the
first commit's R.java gives it, so that the numbers the compiled code inlines point at the right resource.
Run after adding or removing a resource."""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/caltania/cmod/R.java")
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "integer": "integer", "bool": "bool",
              "plurals": "plurals", "style": "style", "attr": "attr", "string-array": "array",
              "integer-array": "array", "array": "array", "declare-styleable": None}

ids, kind = {}, None
for line in open(R_JAVA):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2))

found = set()
for folder in sorted(os.listdir(RES)):
    rtype = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        if name == "public.xml":
            continue
        text = open(os.path.join(RES, folder, name), encoding="utf-8", errors="replace").read()
        if rtype == "values":
            for tag, rname in re.findall(r"<([\w-]+)\s+name=\"([\w.]+)\"", text):
                if tag == "item":
                    t = re.search(r"<item\s+name=\"%s\"\s+type=\"(\w+)\"|<item\s+type=\"(\w+)\"\s+name=\"%s\"" % (rname, rname), text)
                    tag = (t.group(1) or t.group(2)) if t else None
                    rtype_v = tag
                else:
                    rtype_v = VALUE_TAGS.get(tag)
                if rtype_v:
                    found.add((rtype_v, rname.replace(".", "_")))
        else:
            found.add((rtype, name.split(".")[0]))
        for rid in re.findall(r"@\+id/(\w+)", text):
            found.add(("id", rid))

missing = sorted(k for k in found if k not in ids)
if missing:
    print("not in R.java (left to aapt2):", ", ".join("%s/%s" % k for k in missing))
with open(os.path.join(RES, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/pin-ids.py from R.java -->\n<resources>\n')
    for rtype, name in sorted(k for k in found if k in ids):
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (rtype, name, ids[(rtype, name)]))
    out.write("</resources>\n")
