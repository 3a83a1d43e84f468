#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/dependency
# (their classes into target/classes, test-scope ones into target/test-classes), makes R and
# target/app.ap_ with Debian's aapt, and makes the test server's key and hosts file when missing.
# $1: the key store's password.
set -e
res=""
for scope in compile test; do
    out=target/classes
    [ "$scope" = test ] && out=target/test-classes
    mkdir -p "$out"
    for aar in target/dependency/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ "$scope" = compile ] && [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages androidx.appcompat:com.google.android.material:androidx.recyclerview:androidx.coordinatorlayout:androidx.cardview:androidx.transition
[ -e target/weather-server.p12 ] || keytool -genkeypair -alias weather-server -keyalg RSA -validity 3650 \
    -dname CN=weather-server.example -ext SAN=dns:weather-server.example -storetype PKCS12 \
    -keystore target/weather-server.p12 -storepass "$1" -keypass "$1"
printf '127.0.0.1 weather-server.example\n127.0.0.1 localhost\n' > target/hosts
