#!/bin/bash
# Stand-in for the certificates of the real API hosts: makes, once, a test CA and a server
# certificate for the .example hosts the app names, plus three further CA certificates for the
# other res/raw slots the app loads. Run from the repository root; the outputs are committed.
#   src/main/res/raw/test_ca_cert        PEM of the test CA (signs the stand-in server's certificate)
#   src/main/res/raw/ca_cert, aws_root_cert, guybrush_cert   PEMs of three other self-made CAs
#   stubs/server/server.p12              server key + chain, PKCS12, password "standin"
#   stubs/server/truststore.p12          the test CA as trusted entry, PKCS12, password "changeit"
# The CA keys stay in stubs/server/certs/ (test-only keys) so the server certificate can be
# re-issued, e.g. with more names.
set -euo pipefail
DAYS=7300
OUT=stubs/server/certs
RAW=src/main/res/raw
mkdir -p "$OUT" "$RAW"

make_ca() { # name subject
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $DAYS \
    -keyout "$OUT/$1.key" -out "$OUT/$1.pem" -subj "$2" \
    -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -addext "subjectKeyIdentifier=hash"
}

make_ca test-ca "/C=DK/O=Stand-in Test/CN=Stand-in Test CA"
make_ca ca "/C=DK/O=Stand-in Test/CN=Stand-in CA 1"
make_ca aws-root "/C=DK/O=Stand-in Test/CN=Stand-in Root CA 2"
make_ca guybrush "/C=DK/O=Stand-in Test/CN=Stand-in CA 3"

cat > "$OUT/server.ext" <<EXT
basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=DNS:prod.trafficapi.example,DNS:audio-cdn.example,DNS:images.example,DNS:localhost,IP:127.0.0.1
authorityKeyIdentifier=keyid
subjectKeyIdentifier=hash
EXT
openssl req -newkey rsa:2048 -nodes -sha256 -keyout "$OUT/server.key" -out "$OUT/server.csr" \
  -subj "/C=DK/O=Stand-in Test/CN=prod.trafficapi.example"
openssl x509 -req -in "$OUT/server.csr" -CA "$OUT/test-ca.pem" -CAkey "$OUT/test-ca.key" \
  -CAcreateserial -days $DAYS -sha256 -extfile "$OUT/server.ext" -out "$OUT/server.pem"
rm -f "$OUT/server.csr" "$OUT/test-ca.srl"

openssl pkcs12 -export -name server -inkey "$OUT/server.key" -in "$OUT/server.pem" \
  -certfile "$OUT/test-ca.pem" -passout pass:standin -out stubs/server/server.p12

rm -f stubs/server/truststore.p12
keytool -importcert -noprompt -alias standin-test-ca -file "$OUT/test-ca.pem" \
  -keystore stubs/server/truststore.p12 -storetype PKCS12 -storepass changeit

cp "$OUT/test-ca.pem" "$RAW/test_ca_cert"
cp "$OUT/ca.pem" "$RAW/ca_cert"
cp "$OUT/aws-root.pem" "$RAW/aws_root_cert"
cp "$OUT/guybrush.pem" "$RAW/guybrush_cert"
# only the test CA's key is kept (to re-issue the server certificate); the other CAs sign nothing
rm -f "$OUT/ca.key" "$OUT/aws-root.key" "$OUT/guybrush.key" "$OUT/ca.pem" "$OUT/aws-root.pem" "$OUT/guybrush.pem"
chmod 644 stubs/server/server.p12 "$OUT"/*.key
