#!/usr/bin/env bash
# STAND-IN for the user's PKCS#11 token (a device, not rebuilt here).
# SoftHSM2 (Debian package softhsm2) is a real PKCS#11 token in software; this script prepares one:
# a token "SIF" (user PIN 123456) holding one RSA key and its certificate, issued by a test CA,
# plus that CA's CRL (DER) and a second certificate (with a directoryName alternative name) that the CRL lists as revoked.
# Usage: bash stubs/token.sh [folder]   (default target/token), then export SOFTHSM2_CONF=<folder>/softhsm2.conf
set -euo pipefail
dir=$(realpath -m "${1:-target/token}")
rm -rf "$dir" && mkdir -p "$dir/tokens" && cd "$dir"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > softhsm2.conf
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > pkcs11.cfg
export SOFTHSM2_CONF="$dir/softhsm2.conf"

# the test CA, with what `openssl ca` needs to revoke and to issue a CRL
touch index.txt && echo 01 > crlnumber
printf '[ca]\ndefault_ca = test\n[test]\ndatabase = index.txt\ncrlnumber = crlnumber\ncertificate = ca.pem\nprivate_key = ca.key\ndefault_md = sha256\ndefault_crl_days = 3650\n[signer]\nkeyUsage = critical, digitalSignature, nonRepudiation\n[revoked]\nkeyUsage = critical, digitalSignature, nonRepudiation\nsubjectAltName = dirName:san\n[san]\nOU = PERSONA FISICA\n' > ca.cnf
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/C=PY/O=SIF Test CA Org/CN=SIF Test CA" 2>/dev/null
issue() { # name serial subject (its extensions: the section of ca.cnf named like it)
  openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$3" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -set_serial "$2" -days 365 -sha256 -extfile ca.cnf -extensions "$1" -out "$1.pem" 2>/dev/null
}
issue signer 1001 "/C=PY/O=SIF Test Org/OU=PERSONA FISICA/CN=Juan Perez/serialNumber=CI1234567/GN=Juan/SN=Perez"
issue revoked 1002 "/C=PY/O=SIF Test Org/OU=PERSONA FISICA/CN=Ana Gomez/serialNumber=CI7654321/GN=Ana/SN=Gomez"
openssl ca -config ca.cnf -revoke revoked.pem 2>/dev/null
openssl ca -config ca.cnf -gencrl -out ca-crl.pem 2>/dev/null
openssl crl -in ca-crl.pem -outform DER -out ca.crl

# the token: only the signer's key and certificate go on it
softhsm2-util --init-token --free --label SIF --so-pin 654321 --pin 123456 >/dev/null
openssl pkcs12 -export -inkey signer.key -in signer.pem -name signer -passout pass:123456 -out signer.p12
keytool -importkeystore -noprompt -srckeystore signer.p12 -srcstoretype PKCS12 -srcstorepass 123456 \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" >/dev/null
echo "token ready: export SOFTHSM2_CONF=$dir/softhsm2.conf"
