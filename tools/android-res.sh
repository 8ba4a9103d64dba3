#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to target/aar:
#  1. puts each AAR's classes on the class path (target/classes; Robolectric's in target/test-classes), those of the served io.github.webrtc-sdk:android
#     relocated from org.webrtc to the livekit.org.webrtc where LiveKit looks for them;
#  2. runs Debian's aapt over src/main/res and every AAR's res: R.java for io.syretix.android and for
#     each AAR package whose classes use their own R (same ids), and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, where Robolectric finds the manifest and resources.
# usage: android-res.sh BUILD_DIR ANDROID_ALL_JAR
set -euo pipefail
OUT=$(mkdir -p "$1" && cd "$1" && pwd); ANDROID_ALL=$2; AAR=$OUT/aar; X=$AAR/x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
[ -f "$FRAMEWORK" ] && command -v aapt >/dev/null || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$X"; mkdir -p "$X" "$OUT/classes"
for aar in "$AAR"/*.aar; do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  if [[ $d == */android-1* ]]; then
    echo 'rule org.webrtc.** livekit.org.webrtc.@1' > "$X/rules"
    java -cp "$AAR/*" org.pantsbuild.jarjar.Main process "$X/rules" "$d/classes.jar" "$d/relocated.jar"
    mv "$d/relocated.jar" "$d/classes.jar"
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]; }
  done
done
mkdir -p "$OUT/test-classes"
for aar in "$AAR"/test/*.aar; do
  unzip -p "$aar" classes.jar > "$X/test.jar" && unzip -qo "$X/test.jar" -d "$OUT/test-classes" -x 'META-INF/MANIFEST.MF'
done

# aapt (Android 10) knows framework attributes up to API 29: folders for API 30+ stay out, and the
# aapt2-era syntax of current AARs is rewritten (<id/>, format= on android: attrs, % dimens, macros).
RES=$OUT/aar-res; rm -rf "$RES"; mkdir -p "$RES"; RES_ARGS=(-S src/main/res -S stubs/main/res); PKGS=()
for man in "$X"/*/AndroidManifest.xml; do
  dir=$(dirname "$man"); pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  if [ -f "$dir/classes.jar" ] && (set +o pipefail; unzip -p "$dir/classes.jar" | grep -aq "${pkg//.//}/R\\$"); then PKGS+=("$pkg"); fi
  [ -d "$dir/res" ] || continue
  dst=$RES/$pkg; mkdir -p "$dst"; RES_ARGS+=(-S "$dst")
  for q in "$dir"/res/*; do
    v=$(basename "$q" | grep -o -- '-v[0-9]*' | tr -dc 0-9 || true)
    [ -z "$v" ] || [ "$v" -le 29 ] && cp -r "$q" "$dst/"
  done
  macros=$(cat "$dst"/values*/*.xml 2>/dev/null | perl -0ne 'print "$1\t$2\n" while /<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/sg')
  find "$dst" -name '*.xml' -print0 | M=$macros xargs -0 perl -0pi -e '
    BEGIN { %m = map { split /\t/, $_, 2 } split /\n/, $ENV{M} }
    s#<macro\s+name="[^"]+"\s*>.*?</macro>\s*##sg;
    for my $i (1..3) { s#\@macro/([\w.]+)#exists $m{$1} ? $m{$1} : "\@macro/$1"#ge }
    s#<id\s+name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g;
    s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
    s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;
    s#<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;'
done
# android: attributes newer than framework-res (android:lStar) leave the styleables here, and go back
# into R.java below with their public ids from android-all.
aapt dump resources "$FRAMEWORK" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\(\w*\):.*#\1#p' | sort -u > "$RES/known"
find "$RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 perl -0ne '
  while (/<declare-styleable\s+name="([^"]+)"\s*>(.*?)<\/declare-styleable>/sg) { my ($s, $b) = ($1, $2);
    print "$s\t$1\n" while $b =~ /<attr\s+name="android:(\w+)"/g }' | sort -u |
  awk -F'\t' 'NR==FNR { k[$1]; next } !($2 in k)' "$RES/known" - > "$RES/missing"
for a in $(cut -f2 "$RES/missing" | sort -u); do
  find "$RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e 's#\s*<attr\s+name="android:'"$a"'"[^>]*/>##g'
done
# aapt wants each @id/x declared before use: all ids up front
mkdir -p "$RES/ids/values"
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$RES" | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$RES/ids/values/ids.xml"
GEN=$OUT/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${RES_ARGS[@]}" -S "$RES/ids" -I "$FRAMEWORK" \
  --min-sdk-version 24 -J "$GEN" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" -F "$OUT/resources.ap_"
find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's#[ \t]*/\*\*.*?\*/\n##sg'
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.* int \(\w*\) = \([0-9]*\);/\1\t\2/p' > "$RES/ids.txt"
while IFS=$'\t' read -r styleable attr; do
  id=$(awk -F'\t' -v a="$attr" '$1 == a { print $2 }' "$RES/ids.txt")
  find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e '
    BEGIN { ($S, $A, $ID) = splice(@ARGV, 0, 3) }
    if (/int\[\] \Q$S\E = \{([^}]*)\}/) {
      my @old = map { hex } grep { length } split /[\s,]+/, $1;
      my @new = sort { $a <=> $b } (@old, $ID); my %pos; @pos{@new} = (0 .. $#new);
      my $arr = join(", ", map { sprintf "0x%08x", $_ } @new);
      s/(int\[\] \Q$S\E = \{)[^}]*\};/$1 $arr };\n    public static final int ${S}_android_$A = $pos{$ID};/;
      s/(int \Q$S\E_(?!android_\Q$A\E )\w+ = )(\d+);/$1 . $pos{$old[$2]} . ";"/ge;
    }' "$styleable" "$attr" "$id"
done < "$RES/missing"

mkdir -p "$OUT/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.syretix.android\n' \
  "$MANIFEST" "$OUT/resources.ap_" > "$OUT/test-classes/com/android/tools/test_config.properties"
