#!/usr/bin/env bash
# android-deps.sh - run by Maven (exec-maven-plugin, phase generate-sources) or by hand.
#  1. resolves the dependency tree of profile "app-deps" (AARs included, also those that
#     old POMs name without <type>aar</type>), highest version of each group:artifact wins;
#  2. unpacks every class of it into target/classes (test-scope AARs such as
#     androidx.test:monitor into target/test-classes), keeps each AAR's res/ and manifest;
#  3. runs Debian's aapt over app + library resources: one R.java per package (app,
#     extra app packages, every library with resources) with the same ids, and the
#     binary resources apk that Robolectric loads (see test_config.properties).
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
MVN=${MVN:-mvn}
M2_REPO=${M2_REPO:-$HOME/.m2/repository}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-com.fenlazo.intercitybus}
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
MVN_ARGS=(-B -q -Dstyle.color=never -Dmaven.repo.local="$M2_REPO")
T=$PWD/target/android
mkdir -p "$T" target/classes target/test-classes target/generated-sources/r

# ---- 1+2: dependencies (again only when pom.xml changed or target/ was cleaned) ----
if [ ! -f "$T/deps.txt" ] || [ pom.xml -nt "$T/deps.txt" ]; then
  rm -rf "$T/aar"; mkdir -p "$T/aar"
  "$MVN" "${MVN_ARGS[@]}" -P app-deps "$DEP_PLUGIN:tree" -Dverbose -DoutputFile="$T/tree.txt"
  # verbose tree lines: "|  +- (g:a:type[:classifier]:version:scope - omitted ...)"
  #   -> "g:a version type scope order"; every version seen counts, the highest wins
  #   (for the app's own classes, the highest asked for outside test scope)
  sed '1d; s/^[-|+\\ (]*//; s/ .*//' "$T/tree.txt" |
    awk -F: '{ if (NF==5) print $1":"$2, $4, $3, $5, NR; else if (NF==6) print $1":"$2, $5, $3, $6, NR }' |
    sort -k1,1 -k2,2V |
    awk '{ if ($4=="test") vt[$1]=$2; else vm[$1]=$2; if ($3=="aar") aar[$1]=1;
           if (!($1 in first) || $5<first[$1]) first[$1]=$5; if ($4=="provided"||$4=="system") prov[$1]=1 }
         END { for (k in first) if (!(k in prov)) print first[k], k, (k in vm)?vm[k]:vt[k], (k in aar)?"aar":"jar", (k in vm)?"main":"test" }' |
    sort -n | cut -d' ' -f2- > "$T/nodes.txt"
  # a node named as jar whose POM says packaging aar is an AAR; keep test-scope nodes only if AAR
  : > "$T/deps.txt"
  while read -r ga v t s; do
    g=${ga%%:*}; a=${ga#*:}; pom="$M2_REPO/${g//.//}/$a/$v/$a-$v.pom"
    if [ "$t" = jar ] && grep -q '<packaging>aar</packaging>' "$pom" 2>/dev/null; then t=aar; fi
    if [ "$s" = test ] && [ "$t" != aar ]; then continue; fi
    echo "$g $a $v $t $s" >> "$T/deps.txt"
  done < "$T/nodes.txt"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>android-deps</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
    while read -r g a v t s; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$T/deps.txt"
    echo '</dependencies></project>'; } > "$T/flat-pom.xml"
  "$MVN" "${MVN_ARGS[@]}" -f "$T/flat-pom.xml" "$DEP_PLUGIN:resolve"
  while read -r g a v t s; do
    f="$M2_REPO/${g//.//}/$a/$v/$a-$v.$t"
    if [ "$s" = main ]; then dest=target/classes; else dest=target/test-classes; fi
    if [ "$t" = aar ]; then
      d="$T/aar/$g-$a"; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    else
      unzip -qo "$f" -d "$dest"
    fi
  done < "$T/deps.txt"
  for d in target/classes target/test-classes; do   # jar metadata that must not sit in a class folder
    rm -rf "$d/module-info.class" "$d/META-INF/versions" "$d"/META-INF/*.SF "$d"/META-INF/*.RSA "$d"/META-INF/*.DSA "$d"/META-INF/*.EC
  done
  # AAR resources are written for aapt2; rewrite the few forms the older aapt refuses
  find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$T/aar" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  rm -f "$T/resources.ap_"
fi

# ---- 3: resources and assets (again only when something under src/main/res, src/main/assets or the manifest changed) ----
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$T/resources.ap_" | head -1)" ]; then
  res=(-S src/main/res); pkgs=$EXTRA_R_PACKAGES
  while read -r g a v t s; do
    d="$T/aar/$g-$a"
    [ "$t" = aar ] && [ "$s" = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
    fi
  done < "$T/deps.txt"
  rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" "${res[@]}" -A src/main/assets \
    --extra-packages "$pkgs" -J target/generated-sources/r -F "$T/resources.ap_.tmp"
  mv "$T/resources.ap_.tmp" "$T/resources.ap_"
fi
