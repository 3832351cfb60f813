#!/bin/sh
# Stand-in for the LoRaWAN network server (The Things Network v3 or ChirpStack v4), which cannot be
# had here: publishes one uplink with the current time to the MQTT broker with mosquitto_pub.
# Usage: stubs/lora-uplink.sh ttn|chirp <device-id> '<readings as JSON object>'
# The broker is MQTT_HOST:MQTT_PORT, by default 127.0.0.1:1883.
set -e
if [ $# -ne 3 ]; then
  echo "Usage: $0 ttn|chirp <device-id> '<readings as JSON object>'" >&2
  exit 1
fi
network=$1 device=$2 readings=$3
now=$(date -u +%Y-%m-%dT%H:%M:%S.%NZ)
eui=$(printf '%s' "$device" | md5sum | cut -c1-16)
case $network in
  ttn)
    topic="v3/mibasm@ttn/devices/$device/up"
    message="{\"end_device_ids\":{\"device_id\":\"$device\",\"dev_eui\":\"$eui\"},\"received_at\":\"$now\",\"uplink_message\":{\"decoded_payload\":$readings}}";;
  chirp)
    topic="application/mibasm/device/$eui/event/up"
    message="{\"deviceInfo\":{\"deviceName\":\"$device\",\"devEui\":\"$eui\"},\"time\":\"$now\",\"object\":$readings}";;
  *)
    echo "Unknown network server $network: ttn or chirp" >&2
    exit 1;;
esac
mosquitto_pub -h "${MQTT_HOST:-127.0.0.1}" -p "${MQTT_PORT:-1883}" -t "$topic" -m "$message"
echo "Published to $topic: $message"
