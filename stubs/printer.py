#!/usr/bin/env python3
"""Stand-in for a network thermal printer (a device the app prints to over raw TCP, ESC/POS).

Each connection is one job: its raw bytes are saved as job-0001.bin, job-0002.bin, ... in the
folder given, and the job's readable text lines are printed on the console.

    python3 stubs/printer.py PORT FOLDER   (PORT 0 picks a free one; the first line printed is the port)
"""
import os
import re
import socketserver
import sys
import threading

LOCK = threading.Lock()


class Job(socketserver.StreamRequestHandler):
    def handle(self):
        data = self.rfile.read()
        with LOCK:
            number = len([n for n in os.listdir(self.server.folder) if n.startswith("job-")]) + 1
            with open(os.path.join(self.server.folder, f"job-{number:04d}.bin"), "wb") as f:
                f.write(data)
        # ESC/GS commands carry one to three argument bytes; drop them to leave the text.
        text = re.sub(rb"\x1b[@]|\x1b[aEp]\x00?.|\x1d[!]\S|\x1dVB.|\x1bp...", b"", data, flags=re.S)
        print(f"--- job {number}: {len(data)} bytes", flush=True)
        for line in text.decode("utf-8", "replace").splitlines():
            if line.strip():
                print(line, flush=True)


def main():
    port, folder = int(sys.argv[1]), sys.argv[2]
    os.makedirs(folder, exist_ok=True)
    server = socketserver.ThreadingTCPServer(("127.0.0.1", port), Job)
    server.folder = folder
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
