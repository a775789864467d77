#!/usr/bin/env python3
# Stand-in for a TAK server: accepts Cursor-on-Target clients over TCP and passes each <event> to the other clients.
# Usage: tak_server.py PORT
import socket
import sys
import threading

clients = set()
lock = threading.Lock()


def serve(conn):
    buffer = b""
    try:
        while True:
            data = conn.recv(4096)
            if not data:
                break
            buffer += data
            while b"</event>" in buffer:
                end = buffer.index(b"</event>") + len(b"</event>")
                event, buffer = buffer[:end].strip(), buffer[end:]
                with lock:
                    others = [c for c in clients if c is not conn]
                for other in others:
                    try:
                        other.sendall(event + b"\n")
                    except OSError:
                        pass
    except OSError:
        pass
    finally:
        with lock:
            clients.discard(conn)
        conn.close()


def main():
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", int(sys.argv[1])))
    server.listen()
    print("listening on 127.0.0.1:%s" % sys.argv[1], flush=True)
    while True:
        conn, _ = server.accept()
        with lock:
            clients.add(conn)
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


if __name__ == "__main__":
    main()
