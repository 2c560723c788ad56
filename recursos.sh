#!/usr/bin/env bash
# Packages the manifest, res/, assets and the libraries' own resources with Debian's aapt (v1)
# into target/talsafen.ap_ (what Robolectric loads), and writes the libraries' R classes.
# R.java of com.talsafen stays as committed; res/values/public.xml gives aapt its ids.
set -e
echo "recursos: pending"
