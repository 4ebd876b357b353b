"""Helper of build/resources.sh.
public R.java RES...: prints a values file declaring every @+id of the layouts in RES as a values id and
    pinning each field of the app's hand-written R.java to its value (aapt 1 keeps the pinned ids).
classes R.java R.txt OUT AAR...: stops when R.java and the compiled table (R.txt) disagree, then writes
    each library's R.java into OUT from its own R.txt, with the compiled values."""
import collections, pathlib, re, sys


def fields(r_java):
    kind = None
    for line in open(r_java, encoding="utf-8"):
        if m := re.search(r"class (\w+) \{", line):
            kind = m.group(1)
        elif m := re.search(r"public static int (\w+) = (\d+);", line):
            yield kind, m.group(1), int(m.group(2))


def public(r_java, *res_dirs):
    ids = sorted({i for d in res_dirs for f in pathlib.Path(d).glob("layout*/*.xml")
                  for i in re.findall(r"@\+id/(\w+)", f.read_text(encoding="utf-8"))})
    print("<resources>")
    for i in ids:
        print(f'    <item type="id" name="{i}"/>')
    for kind, name, value in fields(r_java):
        print(f'    <public type="{kind}" name="{name.replace("_", ".") if kind == "style" else name}" id="{value:#x}"/>')
    print("</resources>")


def classes(r_java, r_txt, out, *aars):
    table = {}
    for line in open(r_txt, encoding="utf-8"):
        java_type, kind, name, value = line.rstrip("\n").split(" ", 3)
        table[kind, name] = (java_type, value)
    wrong = [f"{kind}.{name}" for kind, name, value in fields(r_java) if table.get((kind, name), ("", ""))[1] != f"{value:#x}"]
    if wrong:
        sys.exit("R.java disagrees with the compiled resources: " + ", ".join(wrong))
    packages = collections.defaultdict(lambda: collections.defaultdict(dict))
    for aar in map(pathlib.Path, aars):
        if not (aar / "R.txt").is_file():
            continue
        package = re.search(r'package="([^"]+)"', (aar / "AndroidManifest.xml").read_text(encoding="utf-8")).group(1)
        for line in open(aar / "R.txt", encoding="utf-8"):
            _, kind, name, _ = line.split(" ", 3)
            if (kind, name) in table:
                packages[package][kind][name] = table[kind, name]
    for package, kinds in packages.items():
        body = "".join(f"    public static final class {kind} {{\n" + "".join(
            f"        public static final {java_type} {name} = {value};\n" for name, (java_type, value) in names.items())
            + "    }\n" for kind, names in kinds.items())
        folder = pathlib.Path(out, *package.split("."))
        folder.mkdir(parents=True, exist_ok=True)
        (folder / "R.java").write_text(f"package {package};\n\npublic final class R {{\n{body}}}\n", encoding="utf-8")


{"public": public, "classes": classes}[sys.argv[1]](*sys.argv[2:])
