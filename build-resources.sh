#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: unpacks the AARs that Maven copied to target/aar (main)
# and target/aar-test (main and test), puts their classes on the class path, compiles the resources with
# Debian's aapt into target/resources.ap_ (what Robolectric reads) and writes the R classes of the
# libraries. Every id in the committed R.java files is pinned, so it keeps its value.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/pins $t/generated-sources/r
mkdir -p $t/aar-x $t/pins/values $t/generated-sources/r $t/classes $t/test-classes

for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
  done
done
for a in $t/aar-test/*.aar; do
  if [ -f $t/aar/"$(basename "$a")" ]; then continue; fi
  unzip -qo "$a" classes.jar -d $t/aar-x/test
  unzip -qo $t/aar-x/test/classes.jar -d $t/test-classes -x 'META-INF/*'
done

# aapt v1 reads no <id name=…/> in values, and API 29 has no android:lStar
sed -i -e 's#<id name=#<item type="id" name=#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $t/aar-x/*/res/values/values.xml

# Pins: the committed ids, and one resource of each other type, since aapt wants type 1 empty or attr
{
  echo '<resources>'
  awk '$4 == "class" { type = $5 }
       $3 == "int" && type != "styleable" {
         name = $4; id = $6; sub(/;/, "", id)
         if (type == "style") gsub(/_/, ".", name)
         printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
         if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n", name
       }' src/main/java/com/dorrato/R.java src/main/java/androidx/recyclerview/R.java
  for pin in animator/fragment_close_enter/02 bool/abc_action_bar_embed_tabs/04 \
      integer/abc_config_activityDefaultDur/09 interpolator/btn_checkbox_checked_mtrl_animation_interpolator_0/0a \
      anim/abc_fade_in/0c raw/zxing_beep/0e; do
    IFS=/ read -r type name slot <<< "$pin"
    echo "<public type=\"$type\" name=\"$name\" id=\"0x7f${slot}0000\"/>"
  done
  echo '</resources>'
} > $t/pins/values/public.xml

libs=()
for r in $t/aar-x/*/res; do libs+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $t/pins "${libs[@]}" \
  -J $t/generated-sources/r --custom-package androidx.appcompat \
  --extra-packages androidx.activity:androidx.appcompat.resources:androidx.core:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.zxing.client.android \
  -F $t/resources.ap_
