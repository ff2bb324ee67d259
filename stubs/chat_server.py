#!/usr/bin/env python3
"""Stand-in for the chat server (the bot) that the chat screen talks to: one JSON object a line
over TCP. It answers questions from stubs/faq.json, sends that list to the app, says whether
agents are online and hands a conversation over to an agent on request. It prints every line it
receives. Usage: chat_server.py [--port 7070] [--no-agents]"""
import argparse
import itertools
import json
import os
import re
import socketserver

FAQS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "faq.json")))
AGENT_WORDS = re.compile(r"\b(agent|human)\b", re.I)
tickets = itertools.count(1)
transcripts = {}  # userId -> the questions and answers of that user's latest connection
agents_online = True


def words(text):
    return set(re.findall(r"[a-z0-9']+", text.lower()))


class ChatHandler(socketserver.StreamRequestHandler):

    def send(self, cmd, **fields):
        fields["cmd"] = cmd
        self.wfile.write((json.dumps(fields) + "\n").encode("utf-8"))
        self.wfile.flush()

    def handle(self):
        self.user_name, self.transcript = "", []
        for raw in self.rfile:
            line = raw.decode("utf-8").strip()
            print(line, flush=True)
            if not line:
                continue
            try:
                request = json.loads(line)
            except ValueError:
                continue
            handler = getattr(self, "on_" + str(request.get("cmd")), None)
            if handler:
                handler(request)

    def on_login(self, request):
        self.user_name = request.get("userName") or "there"
        user_id = request.get("userId") or ""
        earlier = transcripts.get(user_id, [])
        transcripts[user_id] = self.transcript
        self.send("faq", list=FAQS)
        self.send("reply", msg="Hello %s, how can I help you?" % self.user_name, history=earlier)
        self.send("mode", mode=1 if agents_online else 0, agentOnline=agents_online)

    def on_send(self, request):
        text = request.get("msg", "")
        if request.get("preset"):
            self.send("echo", msg=text)
        self.transcript.append({"name": self.user_name, "msg": text, "type": 0})
        if agents_online and AGENT_WORDS.search(text):
            self.send("transfer", ticketId=str(next(tickets)), robotId="bot-1", history=self.transcript)
            return
        asked = words(text)
        best, best_count = None, 0
        for index, faq in enumerate(FAQS):
            count = len(asked & words(faq["question"]))
            if count > best_count:
                best, best_count = index, count
        if best is None:
            answer = "Sorry, I have no answer to that. An agent can help: just ask for an agent."
            self.send("reply", msg=answer)
        else:
            answer = FAQS[best]["answer"]
            others = [faq["question"] for i, faq in enumerate(FAQS) if i != best]
            self.send("reply", msg=answer, faqId=str(best + 1), suggestions="|".join(others))
        self.transcript.append({"name": "Bot", "msg": answer, "type": 1})

    def on_evaluate(self, request):
        self.send("reply", msg="Thank you for rating us %s stars." % request.get("rating"))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=7070)
    parser.add_argument("--no-agents", action="store_true")
    args = parser.parse_args()
    agents_online = not args.no_agents
    Server(("localhost", args.port), ChatHandler).serve_forever()
