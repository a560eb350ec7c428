#!/usr/bin/env python3
"""Builds Zeson Dialer's Android resources with Debian's aapt, run by Maven (see pom.xml).

Usage: android_resources.py PROJECT_DIR TARGET_DIR

1. Unpacks every AAR that Maven copied to TARGET/aars/main (and aars/test): its classes.jar goes into
   target/classes (target/test-classes for test AARs), its res/ into TARGET/aar-res, rewritten into
   forms that Debian's aapt (API 29) reads.
2. Pins the ids of the checked-in R classes (com.renvobex.zesondialer.R, androidx.recyclerview.R) with a
   generated public.xml for every resource that exists, and declares their ids.
3. Links src/main/res and every library's res into TARGET/resources.ap_ with aapt and writes the R
   classes of the library packages to TARGET/generated-sources/aapt (the two checked-in R classes are
   the ones compiled).
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile
from xml.etree import ElementTree

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.renvobex.zesondialer"
CHECKED_IN_R = {
    APP_PACKAGE: "src/main/java/com/renvobex/zesondialer/R.java",
    "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java",
}
# Qualifiers newer than the API 29 framework that aapt links against.
NEWER_API = re.compile(r"-v(3[0-9])(\b|-|$)")
# The checked-in R classes give anim type id 1 and attr type id 3; aapt insists on attr being
# type 1. The link pins them exchanged, and swap_apk_types exchanges them back in its output.
SWAPPED = {0x01: 0x03, 0x03: 0x01}
FILE_TYPES = ("anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
              "mipmap", "raw", "transition", "xml")


def unzip(archive, dest):
    with zipfile.ZipFile(archive) as zf:
        zf.extractall(dest)


def aar_package(manifest_path):
    text = open(manifest_path, encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', text).group(1)


def fix_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text, macros


def fix_res(src, dest):
    """Copies one library's res folder, rewritten for Debian's aapt. Returns the macros it dropped."""
    macros = {}
    files = []
    for folder in sorted(os.listdir(src)):
        if NEWER_API.search(folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            files.append((folder, name))
    for folder, name in files:
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        path = os.path.join(src, folder, name)
        out = os.path.join(dest, folder, name)
        if not name.endswith(".xml"):
            shutil.copyfile(path, out)
            continue
        text = open(path, encoding="utf-8").read()
        if folder.startswith("values"):
            text, found = fix_values(text)
            macros.update(found)
        else:
            text = re.sub(r'"@id/', '"@+id/', text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        with open(out, "w", encoding="utf-8") as fh:
            fh.write(text)
    return macros


def apply_macros(dest, macros):
    if not macros:
        return
    for root, _, names in os.walk(dest):
        for name in names:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            if "@macro/" not in text:
                continue
            for macro, value in macros.items():
                text = text.replace("@macro/" + macro, value)
            with open(path, "w", encoding="utf-8") as fh:
                fh.write(text)


def defined_resources(res_dirs):
    """(type, R field name) -> resource name, for every resource defined in the given res folders."""
    found = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            base = folder.split("-")[0]
            folder_path = os.path.join(res, folder)
            if base == "values":
                for name in os.listdir(folder_path):
                    if not name.endswith(".xml"):
                        continue
                    try:
                        root = ElementTree.parse(os.path.join(folder_path, name)).getroot()
                    except ElementTree.ParseError:
                        continue
                    for el in root.iter():
                        res_name = el.get("name")
                        if not res_name or res_name.startswith("android:"):
                            continue
                        kind = el.get("type") if el.tag == "item" else el.tag
                        if kind in ("string-array", "integer-array"):
                            kind = "array"
                        if kind == "attr" and el.get("format") is None and len(el) == 0:
                            continue
                        found[(kind, res_name.replace(".", "_"))] = res_name
            elif base in FILE_TYPES:
                for name in os.listdir(folder_path):
                    stem = name.split(".")[0]
                    found[(base, stem)] = stem
    return found


def checked_in_ids(project):
    """(type, field, id) for every int field of the checked-in R classes."""
    ids = []
    for path in CHECKED_IN_R.values():
        text = open(os.path.join(project, path), encoding="utf-8").read()
        for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", text, re.S):
            kind = block.group(1)
            if kind == "styleable":
                continue
            for field, value in re.findall(r"\b(\w+) = (\d+);", block.group(2)):
                ids.append((kind, field, int(value)))
    return ids


def swap_type(res_id):
    """Exchanges the checked-in type ids of anim and attr: aapt puts attr first (0x7f01......)."""
    if res_id >> 24 == 0x7F and (res_id >> 16) & 0xFF in SWAPPED:
        return (res_id & 0xFF00FFFF) | (SWAPPED[(res_id >> 16) & 0xFF] << 16)
    return res_id


def swap_value(buf, at):
    """Swaps the reference held by the Res_value at buf[at]."""
    if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_word(buf, at + 4)


def swap_word(buf, at):
    struct.pack_into("<I", buf, at, swap_type(struct.unpack_from("<I", buf, at)[0]))


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header, size
        start += size


def swap_table(buf):
    for pkg, kind, header, size in chunks(buf, struct.unpack_from("<H", buf, 2)[0], len(buf)):
        if kind != 0x0200:
            continue
        pool = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        offsets = pool + struct.unpack_from("<H", buf, pool + 2)[0]
        first, third = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 8)[0]
        struct.pack_into("<I", buf, offsets, third)
        struct.pack_into("<I", buf, offsets + 8, first)
        for at, kind, header, size in chunks(buf, pkg + header, pkg + size):
            if kind in (0x0201, 0x0202):
                buf[at + 8] = SWAPPED.get(buf[at + 8], buf[at + 8])
            if kind != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", buf, at + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, at + header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = at + entries + offset
                entry_size, flags = struct.unpack_from("<HH", buf, entry)
                if not flags & 0x0001:
                    swap_value(buf, entry + entry_size)
                    continue
                swap_word(buf, entry + 8)
                for m in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                    swap_word(buf, entry + entry_size + 12 * m)
                    swap_value(buf, entry + entry_size + 12 * m + 4)


def swap_xml(buf):
    for at, kind, header, size in chunks(buf, struct.unpack_from("<H", buf, 2)[0], len(buf)):
        if kind == 0x0180:
            for word in range(at + header, at + size, 4):
                swap_word(buf, word)
        elif kind == 0x0102:
            ext = at + header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)


def swap_apk_types(apk):
    """Rewrites resources.arsc and every compiled XML of the APK with anim's and attr's type ids swapped."""
    with zipfile.ZipFile(apk) as zf:
        entries = [(info, bytearray(zf.read(info))) for info in zf.infolist()]
    for info, buf in entries:
        if info.filename == "resources.arsc":
            swap_table(buf)
        elif info.filename.endswith(".xml") and buf[:2] == b"\x03\x00":
            swap_xml(buf)
    with zipfile.ZipFile(apk, "w") as zf:
        for info, buf in entries:
            zf.writestr(info, bytes(buf))


def write_pins(project, res_dirs, out_res):
    values = os.path.join(out_res, "values")
    os.makedirs(values, exist_ok=True)
    pins = checked_in_ids(project)
    declared_ids = sorted({field for kind, field, _ in pins if kind == "id"})
    with open(os.path.join(values, "ids.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n")
        for field in declared_ids:
            fh.write('    <item type="id" name="%s"/>\n' % field)
        fh.write("</resources>\n")
    found = defined_resources(res_dirs + [out_res])
    seen = set()
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n")
        for kind, field, value in pins:
            name = found.get((kind, field))
            if name is None or (kind, name) in seen:
                continue
            seen.add((kind, name))
            fh.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, swap_type(value)))
        fh.write("</resources>\n")


def main():
    project, target = sys.argv[1], sys.argv[2]
    aar_res = os.path.join(target, "aar-res")
    pin_res = os.path.join(target, "pinned-res")
    gen_all = os.path.join(target, "aapt-r")
    gen = os.path.join(target, "generated-sources", "aapt")
    for folder in (aar_res, pin_res, gen_all, gen):
        shutil.rmtree(folder, ignore_errors=True)
    packages, lib_res, macros = [], [], {}
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        folder = os.path.join(target, "aars", scope)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            if not aar.endswith(".aar"):
                continue
            unpacked = os.path.join(target, "aar", aar[:-4])
            if not os.path.isdir(unpacked):
                unzip(os.path.join(folder, aar), unpacked)
            libs = os.path.join(unpacked, "libs")
            jars = ["classes.jar"] + (["libs/" + n for n in os.listdir(libs)] if os.path.isdir(libs) else [])
            for jar in jars:
                if jar.endswith(".jar") and os.path.isfile(os.path.join(unpacked, jar)):
                    unzip(os.path.join(unpacked, jar), os.path.join(target, classes))
            if scope != "main" or not os.path.isdir(os.path.join(unpacked, "res")):
                continue
            package = aar_package(os.path.join(unpacked, "AndroidManifest.xml"))
            dest = os.path.join(aar_res, aar[:-4])
            found = fix_res(os.path.join(unpacked, "res"), dest)
            macros.update(found)
            lib_res.append(dest)
            if package not in packages:
                packages.append(package)
    for dest in lib_res:
        apply_macros(dest, macros)

    app_res = os.path.join(project, "src", "main", "res")
    write_pins(project, [app_res] + lib_res, pin_res)
    os.makedirs(gen_all)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
               "-S", pin_res, "-S", app_res]
    for dest in lib_res:
        command += ["-S", dest]
    command += ["-I", FRAMEWORK, "-J", gen_all, "--extra-packages", ":".join(packages),
                "-F", os.path.join(target, "resources.ap_")]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    swap_apk_types(os.path.join(target, "resources.ap_"))
    for package in packages:
        if package in CHECKED_IN_R:
            continue
        rel = os.path.join(*package.split("."), "R.java")
        os.makedirs(os.path.dirname(os.path.join(gen, rel)), exist_ok=True)
        text = open(os.path.join(gen_all, rel), encoding="utf-8").read()
        text = re.sub(r"0x7f0([13])([0-9a-f]{4})", lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1",
                                                                      m.group(2)), text)
        with open(os.path.join(gen, rel), "w", encoding="utf-8") as fh:
            fh.write(text)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write("android_merged_manifest=%s\n" % os.path.join(project, "src", "main", "AndroidManifest.xml"))
        fh.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        fh.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
