# Stand-in for the servers the app talks to, which can't be had here; written from what the app's
# own parsing code reads, run on this machine (stand-ins.sh points the host names here):
# - facebook.com: 200 for the connectivity check.
# - mbasic.facebook.com/me/friends: the friends pages, built from the friends file, for a request
#   that brings a session cookie (c_user); without one, a sign-in page without the friends count.
# - the promo host: fb.php (one record) and cross.php (the list), built from the apps file.
import html, http.server, os, re, ssl, sys, threading

here = os.path.dirname(os.path.abspath(__file__))
state = sys.argv[1]
friends_file = os.path.join(state, 'friends.txt')
apps_file = os.path.join(here, 'apps.txt')
PAGE_SIZE = 3


def read_lines(path):
    with open(path, encoding='utf-8') as f:
        return [line.rstrip('\n') for line in f if line.strip() and not line.startswith('#')]


def friend_entry(line):
    # "id or username,name"; no id: a deactivated account, shown without a profile link
    friend, name = line.split(',', 1)
    name = html.escape(name)
    if not friend:
        return '<tr><td><a>%s</a></td></tr>' % name
    if friend.isdigit():
        return '<tr><td><a href="/profile.php?id=%s&amp;fref=fr_tab">%s</a></td></tr>' % (friend, name)
    return '<tr><td><a href="/%s?fref=fr_tab">%s</a></td></tr>' % (friend, name)


def friends_page(page):
    friends = read_lines(friends_file)
    rows = friends[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]
    more = ''
    if (page + 1) * PAGE_SIZE < len(friends):
        more = '<div id="m_more_friends"><a href="/me/friends?page=%d"><span>See more friends</span></a></div>' % (page + 1)
    return ('<html><body><div><a href="/findfriends/browser/" class="friends">Friends (%d)</a></div>'
            '<div><a href="/privacyx/selector/">Friends list privacy</a></div><table>%s</table>%s'
            '<div><a href="/language.php">Language</a></div></body></html>') % (len(friends), ''.join(map(friend_entry, rows)), more)


def apps():
    # package name, store url, title, description, action: tab-separated
    return [line.split('\t') for line in read_lines(apps_file)]


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0]
        path = self.path
        if host == 'mbasic.facebook.com' and path.startswith('/me/friends'):
            if re.search(r'(^|[;\s])c_user=', self.headers.get('Cookie') or ''):
                match = re.search(r'page=(\d+)', path)
                body = friends_page(int(match.group(1)) if match else 0)
            else:
                body = '<html><body><form action="/login.php">Log in to Facebook</form></body></html>'
        elif path.startswith('/cross/fb.php'):
            package, url, title, description, action = apps()[0]
            body = 'package_name:%s<br>title:%s<br>description:%s<br>action:%s<br>' % (package, title, description, action)
        elif path.startswith('/cross/cross.php'):
            body = ''.join('package_name:%s<br>url:%s<br>' % (app[0], app[1]) for app in apps())
        elif host.endswith('facebook.com'):
            body = '<html><body>Facebook</body></html>'
        else:
            self.send_error(404)
            return
        data = body.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/html; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def serve(port, context=None):
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if context:
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=server.serve_forever, daemon=True).start()


context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(state, 'cert.pem'), os.path.join(state, 'key.pem'))
serve(443, context)
serve(80)
threading.Event().wait()
