#!/usr/bin/env bash
# Installs Debian's aapt and the framework resources it links against, when they are missing.
if ! command -v aapt > /dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res > /dev/null
fi
