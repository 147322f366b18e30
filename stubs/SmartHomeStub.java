// Stand-in for the maker's cloud server, TCP relay and Wi-Fi devices (our own code, for local runs and tests only).
// Run inside the "smarthome" network namespace by stubs/start: java SmartHomeStub.java <stubs dir>
// HTTP on :80, relay on TCP :26689, devices on UDP :26684. Data: devices.txt, users.txt, cities.txt, androidVsion/.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

public class SmartHomeStub {
    static Path dir;
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom rnd = new SecureRandom();
    static final Map<String, Dev> devices = new LinkedHashMap<>();
    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    static final Map<String, String> positions = new ConcurrentHashMap<>(); // serial -> last position sent
    static final Map<String, Integer> cities = new LinkedHashMap<>();
    static final List<Timer> timers = new ArrayList<>();
    static final byte[] TYPE_RECORD = {3, (byte) 0x89, 0};
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static synchronized void log(String s) { out.println(s); out.flush(); }

    // ---------------------------------------------------------------- devices
    // Record names usable in devices.txt (name=value) -> record id (protocol.md 2.5).
    static final Map<String, Integer> RECORD_IDS = new HashMap<>();
    static {
        String[] n = {"power", "1", "timer", "2", "speed", "3", "mode", "4", "ion", "5", "screen", "6", "pm25", "9",
            "temp", "11", "humi", "12", "voc", "18", "co2", "19", "lock", "22", "filter", "23", "led", "24",
            "fresh", "25", "calib", "26", "road1", "100", "road2", "101", "road3", "102", "cup", "110", "cuptemp", "111"};
        for (int i = 0; i < n.length; i += 2) RECORD_IDS.put(n[i], Integer.parseInt(n[i + 1]));
    }

    static boolean wide(int id) { return id == 0x09 || id == 0x12 || id == 0x13 || id == 0x17; } // 2-byte values, L=4

    static class Dev {
        final String sn;
        final boolean setup, lanonly;
        boolean provisioned;
        String ssid = "", password = "";
        final LinkedHashMap<Integer, Integer> state = new LinkedHashMap<>();

        Dev(String sn, boolean setup, boolean lanonly) {
            this.sn = sn; this.setup = setup; this.lanonly = lanonly;
            int[] init = initialState(sn);
            for (int i = 0; i < init.length; i += 2) state.put(init[i], init[i + 1]);
        }

        synchronized boolean onLan() { return !setup || provisioned; }
        synchronized boolean viaRelay() { return !lanonly && onLan(); }

        /** The type record [3,0x89,0] followed by every state record of this device. */
        synchronized byte[] records() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(TYPE_RECORD);
            for (Map.Entry<Integer, Integer> e : state.entrySet()) {
                int id = e.getKey(), v = e.getValue();
                if (wide(id)) b.writeBytes(new byte[]{4, (byte) id, (byte) (v >> 8), (byte) v});
                else b.writeBytes(new byte[]{3, (byte) id, (byte) v});
            }
            return b.toByteArray();
        }

        /** Applies the [L,id,value] records of a control frame; ids this device does not have are ignored. */
        synchronized String apply(byte[] f, int end) {
            StringBuilder done = new StringBuilder();
            for (int i = 26; i < end; ) {
                int l = f[i] & 0xFF;
                if (l == 0 || i + l > end) break;
                if (l >= 3) {
                    int id = f[i + 1] & 0xFF;
                    int v = l == 3 ? f[i + 2] : ((f[i + 2] & 0xFF) << 8) | (f[i + 3] & 0xFF);
                    if (state.containsKey(id)) { state.put(id, v); done.append(String.format(" %02x=%d", id, v)); }
                    else done.append(String.format(" %02x(ignored)", id));
                }
                i += l;
            }
            return done.toString();
        }
    }

    /** Initial state per kind (serial characters 6-8, for panels character 9 = number of gangs). */
    static int[] initialState(String sn) {
        switch (sn.substring(6, 9)) {
            case "000": return new int[]{0x01, 2, 0x0B, 25, 0x0C, 55};
            case "001": return new int[]{0x01, 2, 0x02, 0, 0x03, 2, 0x04, 1, 0x05, 0, 0x09, 35, 0x0B, 25, 0x0C, 55, 0x17, 0x5A50};
            case "101": return new int[]{0x01, 2, 0x03, 2, 0x04, 1, 0x05, 0, 0x06, 2, 0x16, 0, 0x19, 2, 0x1A, 2,
                0x09, 35, 0x12, 300, 0x13, 600, 0x0B, 25, 0x0C, 55, 0x17, 0x5A50};
            case "002":
                switch (sn.charAt(9)) {
                    case '1': return new int[]{0x65, 2, 0x18, 2};
                    case '2': return new int[]{0x64, 2, 0x66, 1, 0x18, 2};
                    default: return new int[]{0x64, 2, 0x65, 1, 0x66, 1, 0x18, 2};
                }
            case "003": return new int[]{0x6E, 2, 0x0B, 45, 0x6F, 55};
            default: return new int[]{0x01, 2};
        }
    }

    static String snOf(byte[] f) {
        StringBuilder s = new StringBuilder();
        for (int i = 5; i < 20 && f[i] != 0; i++) s.append((char) (f[i] & 0xFF));
        return s.toString();
    }

    /** A reply frame: [3]=1, [4]=0 or 3 (offline), same SN and session as the request, [22]=length. */
    static byte[] frame(byte[] req, int cmd, boolean online, byte[] payload, String sn) {
        int len = 27 + payload.length;
        byte[] f = new byte[len];
        f[0] = 0x7E; f[1] = req[1]; f[2] = (byte) cmd; f[3] = 1; f[4] = (byte) (online ? 0 : 3);
        if (sn == null) System.arraycopy(req, 5, f, 5, 15);
        else for (int i = 0; i < sn.length() && i < 15; i++) f[5 + i] = (byte) sn.charAt(i);
        f[20] = req[20]; f[21] = req[21]; f[22] = (byte) len;
        System.arraycopy(payload, 0, f, 26, payload.length);
        f[len - 1] = 0x7E;
        return f;
    }

    /** The frames that answer one app frame; lan = came over UDP (devices answer there even if the relay calls them offline). */
    static List<byte[]> answer(byte[] f, int len, boolean lan) {
        List<byte[]> r = new ArrayList<>();
        int cmd = f[2] & 0xFF, reply;
        switch (cmd) {
            case 0x0D: reply = 0x0E; break;
            case 0x0F: reply = 0x10; break;
            case 0x01: reply = 0x02; break;
            case 0x03: reply = 0x04; break;
            default: return r;
        }
        Dev d = devices.get(snOf(f));
        boolean up = d != null && (lan ? d.onLan() : d.viaRelay());
        if (!up) {
            if (!lan) r.add(frame(f, reply, false, TYPE_RECORD, null));
            return r;
        }
        if (cmd == 0x01) {
            int end = Math.min(len, f[22] & 0xFF) - 1;
            log("SET " + d.sn + d.apply(f, end));
            r.add(frame(f, 0x02, true, TYPE_RECORD, null));
            r.add(frame(f, 0x04, true, d.records(), null));
        } else {
            r.add(frame(f, reply, true, d.records(), null));
        }
        return r;
    }

    static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(String.format("%02x", b[i]));
        return s.toString();
    }

    static String describe(byte[] f, int n) {
        return String.format("%02x %s %d %s", f[2], snOf(f), n, hex(f, n));
    }

    // ---------------------------------------------------------------- relay (TCP 26689)
    static void relay(Socket s) {
        String peer = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        log("TCP " + peer + " connected");
        try (s) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream o = s.getOutputStream();
            byte[] buf = new byte[4096];
            int have = 0, n;
            long lastWrite = 0;
            while ((n = in.read(buf, have, buf.length - have)) > 0) {
                have += n;
                while (true) { // split what arrived into frames, using byte 22
                    int skip = 0;
                    while (skip < have && buf[skip] != 0x7E) skip++;
                    if (skip > 0) { System.arraycopy(buf, skip, buf, 0, have - skip); have -= skip; }
                    if (have < 23) break;
                    int flen = buf[22] & 0xFF;
                    if (flen < 27 || (have >= flen && buf[flen - 1] != 0x7E)) { // not a frame start: drop this byte
                        System.arraycopy(buf, 1, buf, 0, have - 1); have--; continue;
                    }
                    if (have < flen) break;
                    byte[] f = Arrays.copyOf(buf, flen);
                    System.arraycopy(buf, flen, buf, 0, have - flen);
                    have -= flen;
                    log("TCP " + peer + " < " + describe(f, flen));
                    if (f[3] != 0) continue;
                    for (byte[] r : answer(f, flen, false)) {
                        long wait = lastWrite + 150 - System.currentTimeMillis();
                        if (wait > 0) Thread.sleep(wait);
                        o.write(r); // one frame per write
                        o.flush();
                        lastWrite = System.currentTimeMillis();
                        log("TCP " + peer + " > " + describe(r, r.length) + (r[4] == 3 ? " offline" : ""));
                    }
                }
                if (have == buf.length) have = 0;
            }
        } catch (Exception e) {
            log("TCP " + peer + " " + e);
        }
        log("TCP " + peer + " closed");
    }

    // ---------------------------------------------------------------- devices on the LAN (UDP 26684)
    static void udp(DatagramSocket u) {
        byte[] b = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                u.receive(p);
                int n = p.getLength();
                InetAddress from = p.getAddress();
                String peer = from.getHostAddress() + ":" + p.getPort();
                String text = new String(b, 0, n, StandardCharsets.UTF_8);
                if (text.startsWith("ELIAN\n")) { provision(text, peer); continue; }
                if (n < 27 || b[0] != 0x7E || b[n - 1] != 0x7E || b[3] != 0) continue;
                byte[] f = Arrays.copyOf(b, n);
                List<byte[]> replies = new ArrayList<>();
                if (f[2] == 0x11) { // Wi-Fi set-up query: provisioned set-up devices tell their serial
                    for (Dev d : devices.values()) {
                        if (d.setup && d.onLan()) replies.add(frame(f, 0x12, true, d.records(), d.sn));
                    }
                } else {
                    Dev d = devices.get(snOf(f));
                    if (d == null || !d.onLan()) continue;
                    replies = answer(f, n, true);
                }
                log("UDP " + peer + " < " + describe(f, n));
                for (int i = 0; i < replies.size(); i++) {
                    if (i > 0) Thread.sleep(150);
                    byte[] r = replies.get(i);
                    u.send(new DatagramPacket(r, r.length, from, 26684));
                    log("UDP " + from.getHostAddress() + ":26684 > " + describe(r, r.length));
                }
            } catch (Exception e) {
                log("UDP error " + e);
            }
        }
    }

    /** "ELIAN\n<ssid>\n<password>": every device waiting for set-up joins that network. */
    static void provision(String text, String peer) {
        String[] parts = text.split("\n", 3);
        String ssid = parts.length > 1 ? parts[1] : "", password = parts.length > 2 ? parts[2] : "";
        if (ssid.isEmpty()) { log("ELIAN from " + peer + " without ssid ignored"); return; }
        log("ELIAN " + ssid);
        for (Dev d : devices.values()) {
            if (!d.setup) continue;
            synchronized (d) { d.ssid = ssid; d.password = password; d.provisioned = true; }
            log("PROVISIONED " + d.sn);
        }
    }

    // ---------------------------------------------------------------- HTTP (port 80)
    static class User {
        String password, list;
        User(String password, String list) { this.password = password; this.list = list; }
    }

    static class Timer {
        final String sn, type, week, doTimer;
        String initState;
        Timer(String sn, String type, String week, String doTimer, String initState) {
            this.sn = sn; this.type = type; this.week = week; this.doTimer = doTimer; this.initState = initState;
        }
    }

    static class Reply {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
        Reply(String text) { body = text.getBytes(StandardCharsets.UTF_8); }
    }

    static void http(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, last4 = 0;
            while ((c = in.read()) >= 0 && head.size() < 65536) {
                head.write(c);
                last4 = (last4 << 8) | c;
                if (last4 == 0x0D0A0D0A || (last4 & 0xFFFF) == 0x0A0A) break;
            }
            // ISO-8859-1 keeps every byte of the request line, including raw non-ASCII bytes
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n");
            String rl = lines[0];
            int a = rl.indexOf(' '), z = rl.lastIndexOf(' ');
            if (a <= 0) return;
            String method = rl.substring(0, a), target = z > a ? rl.substring(a + 1, z) : rl.substring(a + 1);
            Map<String, String> hdr = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int k = lines[i].indexOf(':');
                if (k > 0) hdr.put(lines[i].substring(0, k).trim().toLowerCase(), lines[i].substring(k + 1).trim());
            }
            byte[] body = new byte[0];
            if (hdr.containsKey("content-length")) {
                body = in.readNBytes(Math.min(Integer.parseInt(hdr.get("content-length")), 1 << 20));
            }
            int q = target.indexOf('?');
            String path = decode(q < 0 ? target : target.substring(0, q));
            Map<String, String> p = new LinkedHashMap<>();
            parseParams(q < 0 ? "" : target.substring(q + 1), p);
            if (body.length > 0 && hdr.getOrDefault("content-type", "").contains("form-urlencoded")) {
                parseParams(new String(body, StandardCharsets.ISO_8859_1), p);
            }
            Reply r = route(method, path, p, hdr);
            boolean isHead = method.equals("HEAD");
            StringBuilder h = new StringBuilder("HTTP/1.1 " + r.code + " " + (r.code == 200 ? "OK" : r.code == 206 ? "Partial Content" : r.code == 404 ? "Not Found" : "Range Not Satisfiable") + "\r\n");
            h.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\n");
            for (Map.Entry<String, String> e : r.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            OutputStream o = s.getOutputStream();
            o.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!isHead) o.write(r.body);
            o.flush();
            String shown = r.type.startsWith("text/plain") && r.body.length < 200 ? new String(r.body, StandardCharsets.UTF_8) : r.body.length + " bytes";
            log("HTTP " + method + " " + target + (p.isEmpty() ? "" : " " + p) + " -> " + r.code + " " + shown);
        } catch (Exception e) {
            log("HTTP error " + e);
        }
    }

    static void parseParams(String raw, Map<String, String> p) {
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int k = part.indexOf('=');
            String name = decode(k < 0 ? part : part.substring(0, k)), value = k < 0 ? "" : decode(part.substring(k + 1));
            p.putIfAbsent(name, value);
        }
    }

    /** %XX and '+' decoding on the raw bytes, then UTF-8 if valid, else the bytes as ISO-8859-1. */
    static String decode(String raw) {
        byte[] in = raw.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '+') o.write(' ');
            else if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                o.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else o.write(in[i]);
        }
        byte[] b = o.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    static Reply route(String method, String path, Map<String, String> p, Map<String, String> hdr) throws IOException {
        switch (path) {
            case "/": case "/index.html": return shopPage();
            case "/api/appLogin.php": return new Reply(account(p));
            case "/api/insert_do_timeout.php": return new Reply(insertTimer(p));
            case "/api/opt_do_timeout.php": return new Reply(deleteTimer(p));
            case "/api/query_do_timeout.php": return new Reply(queryTimers(p));
            case "/api/pm25.php": return new Reply(aqi(p.getOrDefault("cityName", "")));
            case "/api/user_posstion_info.php": return new Reply(position(p));
        }
        if (path.startsWith("/androidVsion/") && path.substring(14).matches("[A-Za-z0-9_.-]+") && !path.contains("..")) {
            Path f = dir.resolve("androidVsion").resolve(path.substring(14));
            if (Files.isRegularFile(f)) return file(f, hdr.get("range"));
        }
        Reply r = new Reply(result(0));
        r.code = 404;
        return r;
    }

    static String result(int n) { return "{\"result\":\"" + n + "\"}"; }

    static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"); }

    static String account(Map<String, String> p) {
        String mode = p.getOrDefault("mode", ""), usr = p.getOrDefault("usr", "").trim(), psd = p.getOrDefault("psd", "");
        User u = users.get(usr);
        switch (mode) {
            case "2": // login, also used with a sharer's account for shared devices
                if (u == null) return result(3);
                synchronized (u) {
                    if (!u.password.equals(psd)) return result(4);
                    return loginReply(u.list);
                }
            case "5": // device list write: stored verbatim
                if (u == null) return result(0);
                synchronized (u) {
                    if (!u.password.equals(psd)) return result(0);
                    u.list = p.getOrDefault("usrList", "");
                }
                return result(1);
            case "8": { // SMS code: the log plays the SMS service
                if (!usr.matches("\\d{11}")) return result(0);
                String code = String.valueOf(1000 + rnd.nextInt(9000));
                smsCodes.put(usr, code);
                log("SMS " + usr + " " + code);
                return result(1);
            }
            case "4": {
                String code = smsCodes.get(usr);
                return result(code != null && code.equals(psd) ? 1 : 0);
            }
            case "1": // register
                if (!usr.matches("\\d{11}") || psd.isEmpty()) return result(0);
                return result(users.putIfAbsent(usr, new User(psd, "")) == null ? 1 : 2);
            case "3": { // password reset
                String np = p.getOrDefault("newPsd", "");
                if (u == null || np.isEmpty()) return result(0);
                synchronized (u) { u.password = np; }
                return result(1);
            }
            default: return result(0);
        }
    }

    /** Keeps the last position sent for a serial that the phone's account holds. */
    static String position(Map<String, String> p) {
        String sn = p.getOrDefault("sn", ""), phone = p.getOrDefault("phonenum", "");
        User u = users.get(phone);
        if (!"submit".equals(p.get("cmdtype")) || u == null || sn.isEmpty()) return result(0);
        synchronized (u) { if (u.list == null || !u.list.contains("[" + sn + "=")) return result(0); }
        String at = p.getOrDefault("longitude", "") + "," + p.getOrDefault("latitude", "") + " "
            + p.getOrDefault("addr", "") + " " + p.getOrDefault("city", "");
        positions.put(sn, at);
        log("POSITION " + sn + " " + phone + " " + at);
        return result(1);
    }

    /** The app cuts the list out of the raw text: at least 80 characters, one bracketed region. */
    static String loginReply(String list) {
        if (list == null || list.indexOf('[') < 0 || list.indexOf(']') < 0) return result(1);
        int count = list.split("\\[", -1).length - 1;
        StringBuilder msg = new StringBuilder("login ok, " + count + " device(s)");
        String tail = "\",\"usrList\":\"" + json(list) + "\"}";
        while (("{\"result\":\"1\",\"msg\":\"" + msg + tail).length() < 80) msg.append(' ');
        return "{\"result\":\"1\",\"msg\":\"" + msg + tail;
    }

    static String insertTimer(Map<String, String> p) {
        String sn = p.getOrDefault("sn", ""), type = p.getOrDefault("type", ""), week = p.getOrDefault("week", "");
        String t = p.getOrDefault("do_timer", ""), init = p.getOrDefault("init_state", "");
        if (!sn.matches("[0-9A-Za-z]{1,32}") || !init.matches("[12]")) return result(0);
        switch (type) {
            case "day": week = ""; // fall through
            case "week":
                if (!t.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")) return result(0);
                if (type.equals("week") && !week.matches("[0-6]")) return result(0);
                break;
            case "onetime":
                week = "";
                try {
                    if (LocalDateTime.parse(t, DATE_TIME).isBefore(LocalDateTime.now().minusSeconds(60))) return result(0);
                } catch (Exception e) { return result(0); }
                break;
            default: return result(0);
        }
        synchronized (timers) {
            for (Timer x : timers) {
                if (x.sn.equals(sn) && x.type.equals(type) && x.week.equals(week) && x.doTimer.equals(t)) {
                    x.initState = init;
                    return result(1);
                }
            }
            timers.add(new Timer(sn, type, week, t, init));
        }
        return result(1);
    }

    static String deleteTimer(Map<String, String> p) {
        if (!"deleteTime".equals(p.get("optType"))) return result(0);
        String sn = p.getOrDefault("sn", ""), type = p.getOrDefault("type", ""), week = p.getOrDefault("week", "");
        String t = p.getOrDefault("do_timer", "");
        boolean removed;
        synchronized (timers) {
            removed = timers.removeIf(x -> x.sn.equals(sn) && x.type.equals(type) && x.doTimer.equals(t)
                && (week.isEmpty() || x.week.equals(week)));
        }
        return result(removed ? 1 : 0);
    }

    static String queryTimers(Map<String, String> p) {
        String sn = p.getOrDefault("sn", ""), type = p.getOrDefault("type", "all");
        StringBuilder b = new StringBuilder("{\"result\":\"1\",\"data\":[");
        synchronized (timers) {
            boolean first = true;
            for (Timer x : timers) {
                if (!x.sn.equals(sn) || !(type.equals("all") || type.equals(x.type))) continue;
                if (!first) b.append(',');
                first = false;
                b.append("{\"sn\":\"").append(json(x.sn)).append("\",\"timerType\":\"").append(x.type)
                    .append("\",\"do_timer\":\"").append(x.doTimer).append("\",\"init_state\":\"").append(x.initState)
                    .append("\",\"week\":\"").append(x.week).append("\"}");
            }
        }
        return b.append("]}").toString();
    }

    /** Timers act on the device: power (record 0x01) becomes init_state when due; one-time timers then go. */
    static void runTimers(LocalDateTime from, LocalDateTime to) {
        synchronized (timers) {
            Iterator<Timer> it = timers.iterator();
            while (it.hasNext()) {
                Timer x = it.next();
                boolean due = false;
                try {
                    if (x.type.equals("onetime")) {
                        LocalDateTime at = LocalDateTime.parse(x.doTimer, DATE_TIME);
                        due = !at.isAfter(to);
                    } else {
                        LocalTime time = LocalTime.parse(x.doTimer);
                        for (LocalDate day : new LocalDate[]{to.toLocalDate(), to.toLocalDate().minusDays(1)}) {
                            LocalDateTime at = day.atTime(time);
                            boolean dayOk = x.type.equals("day") || x.week.equals(String.valueOf(day.getDayOfWeek().getValue() % 7));
                            if (dayOk && at.isAfter(from) && !at.isAfter(to)) due = true;
                        }
                    }
                } catch (Exception e) { continue; }
                if (!due) continue;
                Dev d = devices.get(x.sn);
                if (d != null) synchronized (d) { if (d.state.containsKey(0x01)) d.state.put(0x01, Integer.parseInt(x.initState)); }
                log("TIMER " + x.sn + " " + x.type + (x.week.isEmpty() ? "" : " week=" + x.week) + " " + x.doTimer + " power=" + x.initState);
                if (x.type.equals("onetime")) it.remove();
            }
        }
    }

    /** Outdoor AQI from cities.txt; PM2.5 worked back from the AQI with the breakpoints of HJ 633. */
    static String aqi(String cityName) {
        for (String name : cityName.toLowerCase().split(",")) {
            Integer a = cities.get(name.trim());
            if (a == null) continue;
            int[] aq = {0, 50, 100, 150, 200, 300, 400, 500}, pm = {0, 35, 75, 115, 150, 250, 350, 500};
            int pm25 = 500;
            for (int i = 1; i < aq.length; i++) {
                if (a <= aq[i]) { pm25 = pm[i - 1] + (a - aq[i - 1]) * (pm[i] - pm[i - 1]) / (aq[i] - aq[i - 1]); break; }
            }
            String[] q = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
            String quality = q[a <= 50 ? 0 : a <= 100 ? 1 : a <= 150 ? 2 : a <= 200 ? 3 : a <= 300 ? 4 : 5];
            String time = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0).format(DATE_TIME);
            return "{\"AQI\":\"" + a + "\",\"city\":\"" + json(name.trim()) + "\",\"quality\":\"" + quality
                + "\",\"pm25\":\"" + pm25 + "\",\"time\":\"" + time + "\"}";
        }
        return result(0);
    }

    static Reply file(Path f, String range) throws IOException {
        byte[] all = Files.readAllBytes(f);
        Reply r = new Reply("");
        r.type = f.toString().endsWith(".txt") ? "text/plain; charset=utf-8" : "application/vnd.android.package-archive";
        r.headers.put("Accept-Ranges", "bytes");
        r.body = all;
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) return r;
        String[] ab = range.substring(6).trim().split("-", 2);
        long n = all.length, from, to;
        try {
            if (ab[0].isEmpty()) { from = Math.max(0, n - Long.parseLong(ab[1])); to = n - 1; }
            else { from = Long.parseLong(ab[0]); to = ab.length < 2 || ab[1].isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(ab[1])); }
        } catch (NumberFormatException e) { return r; }
        if (from > to || from >= n) {
            r.code = 416;
            r.body = new byte[0];
            r.headers.put("Content-Range", "bytes */" + n);
            return r;
        }
        r.code = 206;
        r.body = Arrays.copyOfRange(all, (int) from, (int) to + 1);
        r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + n);
        return r;
    }

    static Reply shopPage() {
        Map<String, String> kinds = new LinkedHashMap<>();
        String[][] names = {{"000", "智能主机"}, {"001", "空气净化器"}, {"101", "新风净化器"}, {"002", "智能面板"}, {"003", "智能水杯"}, {"004", "智能插座"}};
        for (Dev d : devices.values()) {
            for (String[] k : names) if (d.sn.startsWith(k[0], 6)) kinds.putIfAbsent(k[0], k[1]);
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>商城</title></head><body>");
        b.append("<h1>智能家居商城</h1><p>Stand-in shop page.</p><ul>");
        for (Map.Entry<String, String> e : kinds.entrySet()) b.append("<li>").append(e.getValue()).append(" (").append(e.getKey()).append(")</li>");
        b.append("</ul></body></html>");
        Reply r = new Reply(b.toString());
        r.type = "text/html; charset=utf-8";
        return r;
    }

    // ---------------------------------------------------------------- start
    static List<String> dataLines(String name) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            l = l.replace("\uFEFF", "").trim();
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l);
        }
        return r;
    }

    static void load() throws IOException {
        for (String l : dataLines("devices.txt")) {
            String[] w = l.split("\\s+");
            if (!w[0].matches("[0-9A-Za-z]{15}")) { log("devices.txt: bad serial " + w[0]); continue; }
            List<String> flags = Arrays.asList(w);
            Dev d = new Dev(w[0], flags.contains("setup"), flags.contains("lanonly"));
            for (String x : flags) { // name=value overrides of a state record the device has
                int k = x.indexOf('=');
                Integer id = k > 0 ? RECORD_IDS.get(x.substring(0, k)) : null;
                if (id != null && d.state.containsKey(id)) d.state.put(id, Integer.parseInt(x.substring(k + 1)));
            }
            devices.put(d.sn, d);
        }
        for (String l : dataLines("users.txt")) {
            String[] w = l.split("\\s+", 3);
            if (w.length >= 2) users.put(w[0], new User(w[1], w.length > 2 ? w[2] : ""));
        }
        for (String l : dataLines("cities.txt")) {
            String[] w = l.split("\\s+");
            if (w.length == 2) cities.put(w[0].toLowerCase(), Integer.parseInt(w[1]));
        }
    }

    static void serve(ServerSocket ss, ExecutorService pool, boolean isHttp) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> { if (isHttp) http(s); else relay(s); });
                } catch (IOException e) { log("accept " + e); }
            }
        });
        t.start();
    }

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        load();
        ExecutorService pool = Executors.newCachedThreadPool();
        ServerSocket web = new ServerSocket();
        web.setReuseAddress(true);
        web.bind(new InetSocketAddress(80), 50);
        ServerSocket relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(26689), 50);
        DatagramSocket u = new DatagramSocket(null);
        u.setReuseAddress(true);
        u.setBroadcast(true);
        u.bind(new InetSocketAddress(26684));
        serve(web, pool, true);
        serve(relay, pool, false);
        new Thread(() -> udp(u)).start();
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
        LocalDateTime[] last = {LocalDateTime.now()};
        clock.scheduleAtFixedRate(() -> {
            LocalDateTime now = LocalDateTime.now();
            try { runTimers(last[0], now); } catch (Exception e) { log("TIMER error " + e); }
            last[0] = now;
        }, 5, 5, TimeUnit.SECONDS);
        log("READY http=80 relay=26689 udp=26684 devices=" + devices.size() + " users=" + users.size() + " cities=" + cities.size());
    }
}
