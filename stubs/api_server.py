"""Stand-in for the VectorTrap server, which can't be had here (see ../shared/NOTES.md for the protocol).

Accounts come from --user EMAIL:PASSWORD:NAME; tokens, users and photos live in memory, the uploaded
files in a temporary folder. Run: python3 stubs/api_server.py --user a@b.pt:senha:Ana
"""
import argparse
import itertools
import json
import os
import secrets
import tempfile
from datetime import datetime
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users = {}
tokens = {}
photos = []
photo_ids = itertools.count(1)
storage = tempfile.mkdtemp(prefix="vectortrap-")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def form(self):
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        message = BytesParser(policy=HTTP).parsebytes(head + self.body())
        return {part.get_param("name", header="content-disposition"): part for part in message.iter_parts()}

    def route(self):
        method, path = self.command, self.path.split("?")[0]
        if method == "POST" and path == "/api/login":
            given = json.loads(self.body() or b"{}")
            email, password = given.get("email") or "", given.get("password") or ""
            if not email or not password:
                return self.answer(422, {"message": "E-mail e senha são obrigatórios."})
            if email not in users or users[email][0] != password:
                return self.answer(401, {"message": "Credenciais inválidas"})
            token = secrets.token_hex(20)
            tokens[token] = email
            return self.answer(200, {"token": token, "user": users[email][1]})
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if token not in tokens:
            return self.answer(401, {"message": "Unauthenticated."})
        email = tokens[token]
        if method == "POST" and path == "/api/logout":
            del tokens[token]
            return self.answer(200, {"message": "Logout realizado com sucesso."})
        if method == "GET" and path == "/api/restricted":
            return self.answer(200, {"message": f"Olá, {users[email][1]['name']}! Bem-vindo à área restrita."})
        own = [p for p in photos if p["owner"] == email]
        shown = lambda p: {k: v for k, v in p.items() if k != "owner"}
        if method == "GET" and path == "/api/photos":
            return self.answer(200, {"photos": [shown(p) for p in reversed(own)]})
        if method == "POST" and path == "/api/photos":
            fields = self.form()
            if "photo" not in fields or not fields["photo"].get_filename():
                return self.answer(422, {"message": "A foto é obrigatória."})
            name = secrets.token_hex(8) + ".jpg"
            with open(os.path.join(storage, name), "wb") as f:
                f.write(fields["photo"].get_payload(decode=True))
            text = lambda key: fields[key].get_payload(decode=True).decode() if key in fields else ""
            photo = {"id": next(photo_ids), "owner": email, "photo_path": "photos/" + name,
                     "comment": text("comment"),
                     "photo_taken_at": text("photo_taken_at") or datetime.now().strftime("%Y-%m-%dT%H:%M:%S"),
                     "location_address": ""}
            photos.append(photo)
            return self.answer(201, {"message": "Foto enviada com sucesso!", "photo": shown(photo)})
        found = [p for p in own if path == f"/api/photos/{p['id']}"]
        if not found:
            return self.answer(404, {"message": "Não encontrado."})
        if method == "PUT":
            found[0]["comment"] = json.loads(self.body() or b"{}").get("comment") or ""
            return self.answer(200, {"message": "Comentário atualizado!", "photo": shown(found[0])})
        if method == "DELETE":
            photos.remove(found[0])
            os.remove(os.path.join(storage, os.path.basename(found[0]["photo_path"])))
            return self.answer(200, {"message": "Foto excluída!"})
        return self.answer(405, {"message": "Método não permitido."})

    do_GET = do_POST = do_PUT = do_DELETE = route


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--user", action="append", default=[], help="EMAIL:PASSWORD:NAME")
    args = parser.parse_args()
    for number, account in enumerate(args.user, 1):
        email, password, name = account.split(":", 2)
        users[email] = (password, {"id": number, "name": name, "email": email})
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
