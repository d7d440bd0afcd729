#!/usr/bin/env python3
"""Android build step for Maven: expands the aars, merges the manifest, runs aapt and points Robolectric at the result.

Usage: android.py <build dir>
"""
import glob, os, re, subprocess, sys, zipfile

APP_PACKAGE = "com.melmelin.mapp"
APPLICATION_ID = "com.melmelin.mba.shehkai"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = os.path.abspath(sys.argv[1])


def expand(aar_dir, classes):
    """Unzips each aar in place and its jars into the classes folder; returns [(res dir, package)]."""
    found = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*", "*.aar"))):
        folder = os.path.dirname(aar)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF")])
        package = re.search(r'package="([^"]+)"', open(os.path.join(folder, "AndroidManifest.xml")).read()).group(1)
        r_txt = os.path.join(folder, "R.txt")
        res = os.path.join(folder, "res")
        found.append((res if os.path.isdir(res) else None, package if os.path.exists(r_txt) and os.path.getsize(r_txt) else None))
    return found


libraries = expand(os.path.join(out, "aar"), os.path.join(out, "classes"))
expand(os.path.join(out, "aar-test"), os.path.join(out, "test-classes"))

manifest_dir = os.path.join(out, "manifest")
os.makedirs(manifest_dir, exist_ok=True)
manifest = os.path.join(manifest_dir, "AndroidManifest.xml")
text = open(os.path.join(root, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
text = text.replace('package="%s"' % APP_PACKAGE, 'package="%s"' % APPLICATION_ID)
text = re.sub(r'android:name="\.', 'android:name="%s.' % APP_PACKAGE, text)
open(manifest, "w", encoding="utf-8").write(text)

gen = os.path.join(out, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(out, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(root, "src", "main", "res")]
for res, _ in libraries:
    if res:
        command += ["-S", res]
packages = sorted({p for _, p in libraries if p and p != APP_PACKAGE})
command += ["--custom-package", APP_PACKAGE, "--extra-packages", ":".join(packages), "-J", gen,
            "--output-text-symbols", manifest_dir, "-F", apk]
subprocess.run(command, check=True)

config = os.path.join(out, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n" % (apk, manifest, APP_PACKAGE))
