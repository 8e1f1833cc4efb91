#!/bin/sh
# Run by Maven: puts the AARs' classes and R (by Debian's aapt) in target/classes.
set -e
fw=/usr/share/android-framework-res/framework-res.apk
dpkg -s aapt android-framework-res unzip >/dev/null 2>&1 || { apt-get update -qq; apt-get install -y -qq aapt android-framework-res unzip; }
c=target/classes; res="-S src/main/res"; pk=
rm -rf target/aarx target/gen; mkdir -p $c/com/android/tools target/gen target/aarx
for a in target/dependency/*.aar; do
  d=target/aarx/$(basename $a); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $c
  [ -d $d/res ] || continue
  # Forms newer than Debian's aapt: <id name=>, and @id/ before its @+id/.
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; s/"@id\//"@+id\//g' {} +
  res="$res -S $d/res"; pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $fw -J target/gen --extra-packages ${pk#:} -F target/res.apk
javac -nowarn -d $c $(find target/gen -name '*.java')
printf 'android_resource_apk=target/res.apk\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' > $c/com/android/tools/test_config.properties
