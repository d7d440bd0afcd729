#!/usr/bin/env python3
"""Stands in for the app's REST server (the company site behind R.string.domain, mba_domain and notify_domain) and for the
video-info service of util.YoutubeManager. Serves data.json and files/ on 127.0.0.1, keeps members and web carts in
memory, appends what it receives to <state>/received.jsonl and logs one line per request.
Usage: python3 stubs/server/server.py [--port 8480] [--state DIR]"""
import argparse, datetime, html, json, os, re, threading, traceback, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

HERE = os.path.dirname(os.path.abspath(__file__))
NO_DATA = '查無資料'
TAKEN = '會員帳號已經存在'
MIME = {'.png': 'image/png', '.jpg': 'image/jpeg', '.pdf': 'application/pdf', '.mp4': 'video/mp4', '.html': 'text/html; charset=utf-8'}
MEMBER_KEYS = ('email', 'realname', 'zip_code', 'address', 'tel', 'cellphone', 'birthday', 'nickname', 'sex', 'is_marry',
               'marry_date', 'skype', 'company', 'comp_unino', 'comp_tel', 'comp_fax', 'comp_addr', 'comp_cont', 'comp_mobile')


class Fail(Exception):
    """Answered as the error envelope."""


def form(body):
    """Form body without URL-encoding: split on & and the first =; a piece without a plain key goes on with the last value."""
    pairs = []
    for piece in body.split('&'):
        k, eq, v = piece.partition('=')
        if eq and re.fullmatch(r'[\w\[\]]+', k):
            pairs.append([k, v])
        elif pairs and piece:
            pairs[-1][1] += '&' + piece
    return pairs


class Store:
    def __init__(self, data_text, state_dir):
        self.d = json.loads(data_text)
        self.site = self.d['site']
        self.members = self.d['members']
        self.carts = {}
        self.orders = 0
        self.lock = threading.Lock()
        os.makedirs(state_dir, exist_ok=True)
        self.received = os.path.join(state_dir, 'received.jsonl')
        open(self.received, 'w').close()

    def record(self, kind, path, fields, **extra):
        rec = dict(time=datetime.datetime.now().isoformat(timespec='seconds'), kind=kind, path=path, fields=fields, **extra)
        with self.lock, open(self.received, 'a', encoding='utf-8') as f:
            f.write(json.dumps(rec, ensure_ascii=False) + '\n')

    def lang(self, q):
        return q.get('lang') or self.site['default_lang']

    def cats(self, modelid=None, lang=None):
        return [c for c in self.d['categories'] if (modelid is None or c['modelid'] == modelid) and (lang is None or c['lang'] == lang)]

    def category_row(self, c):
        kids = [x['catid'] for x in self.d['categories'] if x['parentid'] == c['catid']]
        tree, todo = [c['catid']], list(kids)
        while todo:
            tree.append(todo.pop(0))
            todo += [x['catid'] for x in self.d['categories'] if x['parentid'] == tree[-1]]
        items = sum(1 for r in self.d['content'].get(str(c['modelid']), []) if c['catid'] in r['catids'])
        return dict(c, site=self.site['siteid'], child=1 if kids else 0, arrchildid=','.join(map(str, tree)), items=items)

    def content_row(self, r):
        names = {c['catid']: c['catname'] for c in self.d['categories']}
        row = {k: v for k, v in r.items() if k != 'catids'}
        return dict(row, site=self.site['siteid'], multi_cat=[{'catid': c, 'catname': names[c]} for c in r['catids']])

    def rows(self, modelid):
        if str(modelid) not in self.d['content']:
            raise Fail('unknown modelid')
        return self.d['content'][str(modelid)]

    def member(self, name):
        return next((m for m in self.members if m['username'] == name), None)


def num(v, what):
    try:
        return int(v)
    except (TypeError, ValueError):
        raise Fail('bad ' + what)


class Handler(BaseHTTPRequestHandler):
    store = None
    base = None

    def log_message(self, *a):
        pass

    def do_GET(self):
        self.handle_any('GET')

    def do_POST(self):
        self.handle_any('POST')

    def do_PUT(self):
        self.handle_any('PUT')

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        n = int(self.headers.get('Content-Length') or 0)
        self.fields = form(self.rfile.read(n).decode('utf-8', 'replace')) if n else []
        self.method = method
        try:
            if url.path.startswith('/files/'):
                return self.send_file(url.path[len('/files/'):])
            result = self.route(url.path, q)
            if isinstance(result, bytes):
                return
            body, note = {'status': 'success', 'result': result}, 'success'
        except Exception as e:
            if not isinstance(e, Fail):
                traceback.print_exc()
            body, note = {'status': 'error', 'error_msg': str(e)}, 'error: %s' % e
        self.send(200, json.dumps(body).encode(), 'application/json; charset=utf-8', note)

    def send(self, code, data, ctype, note='', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)
        print('%s %s %s -> %d %s' % (datetime.datetime.now().strftime('%H:%M:%S'), self.method, self.path, code, note or len(data)),
              flush=True)

    def send_file(self, rel):
        p = os.path.normpath(os.path.join(HERE, 'files', re.sub(r'^thumb/', '', rel)))
        if not p.startswith(os.path.join(HERE, 'files') + os.sep) or not os.path.isfile(p):
            return self.send(404, b'not found', 'text/plain')
        with open(p, 'rb') as f:
            self.send(200, f.read(), MIME.get(os.path.splitext(p)[1], 'application/octet-stream'))

    def need(self, *methods):
        if self.method not in methods:
            raise Fail('method not allowed')

    def field(self, key):
        return next((v for k, v in reversed(self.fields) if k == key), '')

    def route(self, path, q):
        s = self.store
        m = re.fullmatch(r'/(api|mba|notify|video)/(.+?)(?:/ver/([^/]+)((?:/[^/]+/[^/]+)*))?/?', path)
        if not m:
            raise Fail('unknown path')
        root, name, ver, rest = m.groups()
        if ver is not None and ver != '1':
            raise Fail('unsupported version')
        p = dict(zip(*[iter((rest or '').strip('/').split('/'))] * 2)) if rest else {}
        key = (root, name)
        if key == ('notify', 'app_notification_register.php'):
            self.need('POST')
            fields = dict(self.fields)
            if str(fields.get('site')) != str(s.site['siteid']):
                raise Fail('unknown site')
            s.record('device', path, fields)
            return 'registered'
        if key == ('video', 'info'):
            self.need('GET')
            vid = q.get('video_id', '')
            if not any(r.get('youtubeid') == vid for r in s.rows(19)) or not os.path.isfile(os.path.join(HERE, 'files', 'video', vid + '.mp4')):
                raise Fail('unknown video_id')
            return [{'id': '18', 'resolution': '360p', 'format': 'mp4', 'type': 'video/mp4', 'url': '%sfiles/video/%s.mp4' % (self.base, vid)}]
        if key == ('mba', 'trad_category'):
            self.need('GET')
            lang = p.get('lang', '')
            if lang not in [l['lang_code'] for l in s.site['lang_list']]:
                raise Fail('unknown lang')
            return [{'trad_id': t['trad_id'], 'trad_name': t['trad_name'][lang],
                     'company_count': sum(1 for c in s.d['trad_companies'] if c['trad_id'] == t['trad_id'])} for t in s.d['trad_categories']]
        if key == ('mba', 'trad_company'):
            self.need('GET')
            lang, tid = s.lang(q), p.get('trad_id', 'all')
            if lang not in [l['lang_code'] for l in s.site['lang_list']]:
                raise Fail('unknown lang')
            return [dict(c, name=c['name'][lang]) for c in s.d['trad_companies'] if tid == 'all' or c['trad_id'] == num(tid, 'trad_id')]
        if root == 'api' and name.startswith('catalog_pic/'):
            self.need('GET')
            pics = s.d['catalog_pics'].get(name.split('/', 1)[1])
            if pics is None:
                raise Fail(NO_DATA)
            if q.get('pic_type', 's') not in ('s', 'b'):
                raise Fail('bad pic_type')
            return pics[q.get('pic_type', 's')]
        if root != 'api' or ver is None:
            raise Fail('unknown path')
        handler = getattr(self, 'api_' + name.replace('/', '_'), None)
        if handler is None:
            raise Fail('unknown path')
        return handler(s, path, p, q)

    def api_cust_index(self, s, path, p, q):
        self.need('GET')
        lang = q.get('lang') if q.get('lang') in s.site['text'] else s.site['default_lang']
        site = {k: v for k, v in s.site.items() if k != 'text'}
        return dict(site, **s.site['text'][lang])

    def api_category(self, s, path, p, q):
        self.need('GET')
        rows = s.cats(num(p.get('modelid'), 'modelid'), s.lang(q))
        if 'catid' in q:
            rows = [c for c in rows if c['parentid'] == num(q['catid'], 'catid')]
        elif q.get('all') != '1':
            rows = [c for c in rows if c['parentid'] == 0]
        if q.get('updatetime'):
            rows = [c for c in rows if c['updatetime'] >= q['updatetime']]
        rows = [s.category_row(c) for c in sorted(rows, key=lambda c: (c['parentid'], c['listorder'], c['catid']))]
        limit = num(q.get('limit', 0), 'limit')
        return rows[:limit] if limit else rows

    def api_content(self, s, path, p, q):
        self.need('GET')
        modelid = num(p.get('modelid'), 'modelid')
        rows = s.rows(modelid)
        if 'gid' in p or 'id' in p:
            key = 'gid' if 'gid' in p else 'id'
            hits = [r for r in rows if r[key] == num(p[key], key) and (key == 'id' or r['lang'] == s.lang(q))]
            if not hits:
                raise Fail(NO_DATA)
            return s.content_row(hits[0])
        catid = num(p.get('catid', 0), 'catid')
        rows = [r for r in rows if r['lang'] == s.lang(q) and (catid == 0 or catid in r['catids'])]
        if modelid == 21:
            rows = [r for r in rows if r['status'] == 1]
        if q.get('updatetime'):
            rows = [r for r in rows if r['updatetime'] >= q['updatetime']]
        rows = sorted(rows, key=lambda r: (r['listorder'], r['id']))
        limit = num(q.get('limit', 0), 'limit')
        return [s.content_row(r) for r in (rows[:limit] if limit else rows)]

    def api_ids(self, s, path, p, q):
        self.need('GET')
        modelid = num(p.get('modelid'), 'modelid')
        if p.get('type') == 'category':
            return [c['catid'] for c in s.cats(modelid)]
        if p.get('type') == 'content':
            return [r['id'] for r in s.rows(modelid)]
        raise Fail('bad type')

    def api_country(self, s, path, p, q):
        self.need('GET')
        return s.d['countries']

    def api_notify_list(self, s, path, p, q):
        self.need('GET')
        rows = sorted(s.d['notifications'], key=lambda n: n['pushtime'], reverse=True)
        return [dict(n, site=s.site['siteid']) for n in rows]

    def api_login(self, s, path, p, q):
        self.need('POST')
        with s.lock:
            mem = s.member(self.field('username'))
            if not mem or mem['password'] != self.field('password') or not self.field('password'):
                raise Fail('帳號或密碼錯誤')
            return {k: v for k, v in mem.items() if k != 'password'}

    def api_register(self, s, path, p, q):
        self.need('POST')
        fields = dict(self.fields)
        if not self.field('username') or not self.field('password'):
            raise Fail('username and password are required')
        with s.lock:
            if s.member(self.field('username')):
                raise Fail(TAKEN)
            mem = {k: '' for k in MEMBER_KEYS}
            mem.update({k: v for k, v in fields.items() if k in MEMBER_KEYS})
            mem.update(id=max(m['id'] for m in s.members) + 1, username=self.field('username'), password=self.field('password'),
                       groupid='1', is_nomal_mem=1, sex=num(mem['sex'] or 0, 'sex'), is_marry=num(mem['is_marry'] or 0, 'is_marry'),
                       **{'class': 1})
            s.members.append(mem)
        s.record('register', path, fields, member_id=mem['id'])
        return 'registered'

    def api_menber_update(self, s, path, p, q):
        self.need('PUT', 'POST')
        fields = dict(self.fields)
        with s.lock:
            mem = s.member(self.field('username'))
            if not mem or mem['password'] != self.field('password'):
                raise Fail('舊密碼錯誤')
            for k, v in fields.items():
                if k in MEMBER_KEYS:
                    mem[k] = num(v or 0, k) if k in ('sex', 'is_marry') else v
            if self.field('new_password'):
                mem['password'] = self.field('new_password')
        s.record('member_update', path, fields, member_id=mem['id'])
        return 'updated'

    def api_menber_repass(self, s, path, p, q):
        self.need('PUT', 'POST')
        with s.lock:
            mem = next((m for m in s.members if self.field('email') and m['email'] == self.field('email')), None)
        if not mem:
            raise Fail('e-mail not found')
        s.record('repass', path, dict(self.fields), member_id=mem['id'])
        return 'mail sent'

    def api_order_add(self, s, path, p, q):
        self.need('POST')
        fields = dict(self.fields)
        try:
            detail = json.loads(fields.get('detail', ''))
        except ValueError:
            raise Fail('bad detail')
        if not isinstance(detail, list) or not detail:
            raise Fail('empty detail')
        with s.lock:
            s.orders += 1
            sn = 'Q%s-%04d' % (datetime.date.today().strftime('%Y%m%d'), s.orders)
        s.record('order', path, dict(fields, detail=detail), order_sn=sn)
        return {'order_sn': sn}

    def api_contact_us(self, s, path, p, q):
        self.need('POST')
        if not self.field('email'):
            raise Fail('email is required')
        s.record('contact', path, dict(self.fields))
        return 'sent'

    def api_thumb(self, s, path, p, q):
        self.need('POST')
        urls = [v for k, v in self.fields if k == 'url[]']
        if not urls:
            raise Fail('no url')
        files = self.base + 'files/'
        return {'url': [{'original': u, 'thumb': files + 'thumb/' + u[len(files):] if u.startswith(files) else u} for u in urls]}

    def session(self):
        m = re.search(r'PHPSESSID=([^;\s]+)', self.headers.get('Cookie', ''))
        return m.group(1) if m else None

    def api_cart_add_show(self, s, path, p, q):
        self.need('POST', 'GET')
        fields = dict(self.fields)
        sid = self.session() or uuid.uuid4().hex
        lang = fields.get('lang') or s.site['default_lang']
        prods = {r['id']: r for r in s.rows(1)}
        with s.lock:
            if 'cart_data' in fields:
                rows = {}
                for item in fields['cart_data'].split('@'):
                    pid, _, qty = item.partition('_')
                    if pid.isdigit() and qty.isdigit() and int(pid) in prods and int(qty) > 0:
                        rows[int(pid)] = int(qty)
                s.carts[sid] = rows
            elif self.method == 'POST':
                raise Fail('no cart_data')
            rows = dict(s.carts.get(sid, {}))
        if 'cart_data' in fields:
            s.record('cart', path, fields, session=sid, rows=[{'id': k, 'num': v} for k, v in rows.items()])
        title = {'zh-tw': '詢價車', 'en': 'Inquiry cart'}.get(lang, 'Inquiry cart')
        lines = ''.join('<tr><td>%s</td><td>%d</td></tr>' % (html.escape(prods[k]['title']), v) for k, v in rows.items())
        inputs = ''.join('<p>%s <input type="text" name="data[%s]"></p>' % (f, f)
                         for f in ('contactperson', 'company', 'email', 'phonenumber', 'faxnumber', 'cellphone'))
        page = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1><table>%s</table>'
                '<form method="post">%s</form></body></html>' % (title, title, lines, inputs)).encode()
        self.send(200, page, 'text/html; charset=utf-8', 'cart %d rows' % len(rows), [('Set-Cookie', 'PHPSESSID=%s; path=/' % sid)])
        return b''

    def api_cart_list(self, s, path, p, q):
        self.need('GET')
        with s.lock:
            rows = s.carts.get(self.session())
        if rows is None:
            raise Fail(NO_DATA)
        return [{'id': k, 'num': v} for k, v in rows.items()]


def main():
    ap = argparse.ArgumentParser(description='Replacement of the app REST server')
    ap.add_argument('--port', type=int, default=8480)
    ap.add_argument('--state', default=os.path.join(HERE, '..', '..', 'target', 'server'))
    a = ap.parse_args()
    Handler.base = 'http://127.0.0.1:%d/' % a.port
    with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
        Handler.store = Store(f.read().replace('http://127.0.0.1:8480/', Handler.base), a.state)
    httpd = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('server listening on %s, state in %s' % (Handler.base, os.path.abspath(a.state)), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
