#!/usr/bin/env python3
# Stand-in for the community mesh relay (cellular and cloud relay) that CellularRelayClient dials.
"""Usage: mesh_relay.py PORT [PORT ...]

Frames are a 4-byte big-endian length and a body. A client sends REGISTER|id|name|network and gets
REGISTERED|id|count and PEER_LIST|id:name,...; the others on its network get PEER_JOINED|id|name, and
PEER_LEFT|id when it goes. PING is answered with PONG. DATA|target|<len4><bytes> reaches the target
(or every other client of the network for ALL) as DATA|sender|<len4><bytes>.
"""
import socket
import struct
import sys
import threading

clients = {}  # node id -> (socket, name, network)
lock = threading.Lock()


def send(sock, body):
    try:
        sock.sendall(struct.pack(">I", len(body)) + body)
    except OSError:
        pass


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def others(node_id, network):
    with lock:
        return [(i, c) for i, c in clients.items() if i != node_id and c[2] == network]


def serve(sock):
    node_id = network = None
    try:
        while True:
            header = read_exact(sock, 4)
            body = header and read_exact(sock, struct.unpack(">I", header)[0])
            if not body:
                break
            if body.startswith(b"REGISTER|"):
                node_id, name, network = (body.decode().split("|") + ["", "", ""])[1:4]
                with lock:
                    clients[node_id] = (sock, name, network)
                peers = others(node_id, network)
                send(sock, f"REGISTERED|{node_id}|{len(peers)}".encode())
                send(sock, ("PEER_LIST|" + ",".join(f"{i}:{c[1]}" for i, c in peers)).encode())
                for _, c in peers:
                    send(c[0], f"PEER_JOINED|{node_id}|{name}".encode())
            elif body == b"PING":
                send(sock, b"PONG")
            elif body.startswith(b"DATA|") and node_id:
                target, rest = body[5:].split(b"|", 1)
                out = b"DATA|" + node_id.encode() + b"|" + rest
                for i, c in others(node_id, network):
                    if target in (b"ALL", i.encode()):
                        send(c[0], out)
    except OSError:
        pass
    finally:
        sock.close()
        if node_id:
            with lock:
                if clients.get(node_id, (None,))[0] is sock:
                    del clients[node_id]
            for _, c in others(node_id, network):
                send(c[0], f"PEER_LEFT|{node_id}".encode())


def listen(port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", port))
    server.listen()
    return server


def accept(server):
    while True:
        sock, _ = server.accept()
        threading.Thread(target=serve, args=(sock,), daemon=True).start()


if __name__ == "__main__":
    servers = [listen(int(p)) for p in sys.argv[1:]]
    print("listening on " + ", ".join(sys.argv[1:]), flush=True)
    for s in servers[1:]:
        threading.Thread(target=accept, args=(s,), daemon=True).start()
    accept(servers[0])
