#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the
# AARs to target/aars/{main,test}. Usage: android-res.sh <android package> <android-all jar> [<main dir with res/ and the manifest>]
#   * classes.jar (+ libs/*.jar) of main AARs  -> target/classes        (compile + test class path)
#   * classes.jar of test-only AARs            -> target/test-classes   (e.g. androidx.test:monitor)
#   * src/main/res + res/ of main AARs         -> Debian aapt -> target/resources.ap_ and R.java for
#     our package and every AAR package (target/generated-sources/aapt)
#   * com/android/tools/test_config.properties -> tells Robolectric where the .ap_ / manifest are
# Needs: JDK (jar, javap), perl, Debian packages aapt + android-framework-res (API 29).
set -euo pipefail
PKG="$1"; ANDROID_ALL="$2"; MAIN="${3:-src/main}"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-res.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }

explode() { # $1: dir of *.aar  $2: where their classes go
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-exploded/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar") && touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
  done
}
explode "$T/aars/main" "$T/classes"
explode "$T/aars/test" "$T/test-classes"

# res/ of every main AAR is copied to target/aar-res/<aar> and made readable for aapt 1
res_args=(-S "$MAIN/res")
rm -rf "$T/aar-res" "$T/framework-stub"; mkdir -p "$T/aar-res/zz-ids/values" "$T/framework-stub/res/values"
for aar in "$T"/aars/main/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar-exploded/$n"
  if [ -d "$d/res" ]; then cp -r "$d/res" "$T/aar-res/$n"; res_args+=(-S "$T/aar-res/$n"); fi
done
res_args+=(-S "$T/aar-res/zz-ids")

# 1) aapt2-only syntax -> aapt 1: <macro> inlined, <id name=""/>, <dimen>N%</dimen>, android: attrs re-declared with a
#    format or twice in one styleable; every @id/x declared up front (aapt 1 has no forward refs).
# 2) framework names the AARs use that API-29 framework-res.apk lacks (android:lStar, API-31
#    system_* colors, ...) are printed as "type name" for the stub below.
aapt dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -nE 's/^ *spec resource 0x[0-9a-f]+ android:([a-z]+)\/([^:]+):.*/\1 \2/p' > "$T/framework-res.names"
perl - "$T/aar-res" "$MAIN/res" "$T/framework-res.names" > "$T/framework-stub/missing.txt" <<'PERL'
use strict; use File::Find;
my $names = pop @ARGV; my (%macro, %ids, %fw, %missing, @files);
open(my $nf, "<", $names) or die; while (<$nf>) { chomp; $fw{$_} = 1 }
find(sub { push @files, $File::Find::name if /\.xml$/ }, @ARGV);
my $slurp = sub { open(my $h, "<", $_[0]) or die; local $/; my $s = <$h>; $s };
for my $f (grep { m{/values[^/]*/} } @files) {
  my $s = $slurp->($f);
  $macro{$1} = $2 while $s =~ m{<macro name="([^"]+)">(.*?)</macro>}sg;
}
for my $f (@files) {
  my $s = $slurp->($f); my $o = $s;
  $s =~ s{\s*<macro name="[^"]+">.*?</macro>}{}sg;
  for (1..3) { $s =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge }
  $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  $s =~ s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
  $s =~ s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  $s =~ s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
  $s =~ s{(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)}{
    my ($a, $b, $c) = ($1, $2, $3); my %seen;
    $b =~ s{(\s*<attr name="([^"]+)"[^>]*/>)}{$seen{$2}++ ? "" : $1}ge; "$a$b$c" }sge;
  $ids{$1} = 1 while $s =~ m{\@\+?id/([\w.]+)}g;
  $missing{"$1 $2"} = 1 while $s =~ m{\@android:([a-z]+)/([\w.]+)}g;
  $missing{"attr $1"} = 1 while $s =~ m{\?android:(?:attr/)?([\w.]+)}g;
  $missing{"attr $1"} = 1 while $s =~ m{(?:\sandroid:|name="android:)(\w+)}g;
  if ($s ne $o && $f =~ m{/aar-res/}) { open(my $w, ">", $f) or die; print $w $s; close $w }
}
open(my $w, ">", "$ARGV[0]/zz-ids/values/ids.xml") or die;
print $w "<resources>\n", (map { "  <item type=\"id\" name=\"$_\"/>\n" } sort keys %ids), "</resources>\n";
print "$_\n" for sort grep { !$fw{$_} && !/^id / } keys %missing;
PERL

# 3) stub "android" package (aapt -x = package id 0x01) giving the missing names their real public
#    ids, read from android.R$<type> in the android-all jar; used as a second -I next to framework-res.
inc_args=(-I "$FRAMEWORK")
if [ -s "$T/framework-stub/missing.txt" ]; then
  {
    echo '<resources>'
    for type in $(cut -d' ' -f1 "$T/framework-stub/missing.txt" | sort -u); do
      javap -constants -cp "$ANDROID_ALL" "android.R\$$type" 2>/dev/null \
        | sed -nE 's/.* static final int ([A-Za-z0-9_]+) = (-?[0-9]+);/\1 \2/p' \
        | while read -r name id; do
            grep -qx "$type $name" "$T/framework-stub/missing.txt" || continue
            printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$id"
            case $type in
              attr) echo "  <attr name=\"$name\"/>" ;;
              color|drawable) echo "  <$type name=\"$name\">#00000000</$type>" ;;
              dimen) echo "  <dimen name=\"$name\">0dp</dimen>" ;;
              style) echo "  <style name=\"$name\"/>" ;;
              *) echo "  <item type=\"$type\" name=\"$name\">0</item>" ;;
            esac
          done
    done
    echo '</resources>'
  } > "$T/framework-stub/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$T/framework-stub/AndroidManifest.xml"
  aapt package -f -x -M "$T/framework-stub/AndroidManifest.xml" -S "$T/framework-stub/res" \
    -F "$T/framework-stub/stub.apk"
  inc_args+=(-I "$T/framework-stub/stub.apk")
fi

G="$T/generated-sources/aapt"
rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MAIN/AndroidManifest.xml" "${inc_args[@]}" "${res_args[@]}" \
  -J "$G" --output-text-symbols "$T" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { grep -v 'ResourceType W' "$T/aapt.log" >&2; exit 1; }

# 4) R of every AAR package (as AGP does): only the symbols in the AAR's R.txt, final ids from ours
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar-exploded/$(basename "$aar" .aar)"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != "$PKG" ]; then echo "$p $d/R.txt"; fi
done > "$T/aar-r.list"
perl - "$T/R.txt" "$G" "$T/aar-r.list" <<'PERL'
use strict; my ($full, $out, $list) = @ARGV; my (%val, %pkg);
open(my $f, "<", $full) or die;
while (<$f>) { $val{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ }
open(my $l, "<", $list) or die;
while (<$l>) { my ($p, $txt) = split; open(my $t, "<", $txt) or die;
  while (<$t>) { $pkg{$p}{"$1 $2"} = 1 if /^int(?:\[\])? (\w+) (\w+) / } }
for my $p (sort keys %pkg) {
  my %by; for my $k (keys %{$pkg{$p}}) { next unless $val{$k}; my ($ty, $n) = split / /, $k; $by{$ty}{$n} = $val{$k} }
  (my $dir = $p) =~ s{\.}{/}g; $dir = "$out/$dir"; system("mkdir", "-p", $dir);
  open(my $j, ">", "$dir/R.java") or die;
  print $j "package $p;\n\npublic final class R {\n  private R() {}\n";
  for my $ty (sort keys %by) {
    print $j "  public static final class $ty {\n    private $ty() {}\n";
    for my $n (sort keys %{$by{$ty}}) { my ($jt, $v) = @{$by{$ty}{$n}}; $v =~ s/^\{(.*)\}$/{$1}/;
      print $j "    public static $jt $n = $v;\n" }
    print $j "  }\n";
  }
  print $j "}\n";
}
PERL

cfg="$T/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MAIN/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
