# Stand-in for the home hub, used to run the app here.
# Serves the devices file and accepts SetTemperature actions; data lives in memory only.
import argparse
import json
import re
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
ACTION_PATH = re.compile(r"^/device/([^/]+)/action$")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, data=None):
        body = json.dumps(data if data is not None else {}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path != "/devicesAndEvents":
            return self.reply(404)
        self.reply(200, {"devices": self.server.devices})

    def do_POST(self):
        match = ACTION_PATH.match(self.path)
        if not match:
            return self.reply(404)
        if self.headers.get("Access-Token") != self.server.token:
            return self.reply(401)
        device_id = match.group(1)
        entry = next((d for d in self.server.devices if d["device"]["deviceId"] == device_id), None)
        if entry is None:
            return self.reply(404)
        action = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if action.get("name") != "SetTemperature":
            return self.reply(400)
        event = {
            "deviceId": device_id,
            "updatedOn": datetime.now(timezone.utc).isoformat(timespec="seconds"),
            "eventName": "TemperatureWasSet",
            # Floats, so the app's JSON reader sees doubles even when whole numbers were sent.
            "temperatureHome": float(action["temperatureHome"]),
            "temperatureAway": float(action["temperatureAway"]),
        }
        with self.server.lock:
            others = [e for e in entry.get("events", []) if e.get("eventName") != "TemperatureWasSet"]
            entry["events"] = others + [event]
        self.reply(200)


def main():
    args = argparse.ArgumentParser(description="Stand-in for the home hub")
    args.add_argument("--port", type=int, default=8080)
    args.add_argument("--token", required=True)
    args.add_argument("--devices", required=True)
    opts = args.parse_args()
    server = ThreadingHTTPServer((HOST, opts.port), Handler)
    server.token = opts.token
    server.lock = threading.Lock()
    with open(opts.devices) as f:
        server.devices = json.load(f)["devices"]
    print(f"Hub stand-in listening on http://{HOST}:{opts.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
