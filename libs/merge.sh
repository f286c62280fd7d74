# Unzips each AAR of target/aar, merges its classes into merged.jar (androidx.test's into
# test-merged.jar) and writes aapt.args: its res folders and the packages whose R it needs.
set -e
rm -rf x classes test-classes && mkdir -p classes test-classes
S= P=
for a in aar/*.aar; do
    d=x/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    case "$a" in aar/androidx.test*) c=test-classes ;; *) c=classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $c -x 'META-INF/MANIFEST.MF'
    done
    [ $c = test-classes ] && continue
    [ -d "$d/res" ] && S="$S -S $PWD/$d/res"
    [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
jar cf merged.jar -C classes . && jar cf test-merged.jar -C test-classes .
echo "$S --extra-packages $(echo ${P#:} | tr : '\n' | sort -u | paste -sd:)" > aapt.args
