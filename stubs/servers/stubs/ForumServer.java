/*
 * Stand-in for the forum API (http://api.byr.cn/) that the app talks to through ByrClient; it is a
 * test tool, not part of the app. It serves every path ByrClient calls from in-memory state loaded
 * from a seed file (stubs/forum.json): users, sections, boards, threads, attachments, mail boxes,
 * favorites and @/reply mentions. Writes (posts, mail, uploads, read marks) change that state until
 * reset(). Application errors are HTTP 200 {"msg": ...}, which is what the app's callers branch on.
 *
 * Run: java -cp <android-all.jar>:<classes> stubs.ForumServer <port> <seed.json>
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's requests by matching each request's method and path against regular
 * expressions in handle, in order, and builds JSON or bytes from the shared data object that the
 * superclass loads and reset() extends with generated articles. Each .json request first runs
 * login, which sets the per-request field me; the mail, mention, favorite and attachment handlers
 * key their lookups by it, and guests are refused those paths. Board paths pass through readable
 * before threads, articles or attachments are read. Posting moves the poster's pending uploads
 * onto the new article and records reply and @ mentions for other users.
 */
public class ForumServer extends StubServer {

    private static final int MAX_FILES = 20;
    private static final long MAX_SPACE = 5L << 20;
    private static final List<String> BOXES = List.of("inbox", "outbox", "deleted");
    private static final List<String> BOX_NAMES = List.of("收件箱", "发件箱", "废件箱");
    private static final List<String> REFER_TYPES = List.of("at", "reply");
    /** The app's own @id pattern (ArticleContentView), so that "a@b.c" mail addresses are no mention. */
    private static final Pattern MENTION = Pattern.compile("@(?![0-9a-zA-Z]+[\\.\\-])([0-9a-zA-Z]+)");

    /** The requester of the request being handled: a user id, or "guest". */
    private String me;

    public ForumServer(File seed) {
        super(seed);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ForumServer <port, 0 = any free one> <seed.json>");
            System.exit(2);
        }
        StubServer server = new ForumServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println(server.url());
    }

    /** Loads the seed, then stores the articles its "generate" rules describe. */
    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        try {
            JSONArray rules = data.optJSONArray("generate");
            for (int i = 0; rules != null && i < rules.length(); i++) generate(rules.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("generate: " + e.getMessage(), e);
        }
    }

    /** Either "replies" more posts in thread "group_id", or "threads" new threads of 1 to 4 posts each. */
    private void generate(JSONObject rule) throws JSONException {
        String board = rule.getString("board");
        JSONArray users = rule.getJSONArray("users");
        int id = rule.getInt("first_id");
        long time = rule.getLong("time");
        if (rule.has("group_id")) {
            JSONObject first = article(rule.getInt("group_id"));
            for (int n = 1; n <= rule.getInt("replies"); n++) {
                store(id++, first.getInt("group_id"), board, users.getString(n % users.length()), time += 600,
                        "Re: " + first.getString("title"), String.format(rule.getString("content"), n));
            }
            return;
        }
        for (int t = 1; t <= rule.getInt("threads"); t++) {
            int group = id;
            String title = String.format(rule.getString("title"), t);
            store(id++, group, board, users.getString(t % users.length()), time += 3600, title,
                    String.format(rule.getString("content"), t));
            for (int n = 1; n <= t % 4; n++) {
                store(id++, group, board, users.getString((t + n) % users.length()), time + 60L * n, "Re: " + title,
                        String.format(rule.getString("reply"), n));
            }
        }
    }

    private JSONObject store(int id, int group, String board, String user, long time, String title, String content)
            throws JSONException {
        JSONObject a = new JSONObject().put("id", id).put("group_id", group).put("board_name", board).put("user", user)
                .put("post_time", time).put("flag", "").put("title", title).put("content", content)
                .put("files", new JSONArray());
        data.getJSONArray("articles").put(a);
        return a;
    }

    // ------------------------------------------------------------------------------------------------ dispatch

    @Override
    protected Object handle(Request r) throws Exception {
        // Files answer bytes and check credentials their own way (public boards need none).
        if (r.is("GET", "/face/(\\w+)\\.gif")) {
            return users().has(r.group(1)) ? blob(data.getString("avatar"), "x.gif") : null;
        }
        if (r.is("GET", "/att/(\\w+)/(\\d+)/(\\d+)(?:/small|/middle)?")) {
            JSONObject a = article(Integer.parseInt(r.group(2)));
            if (a == null || !a.getString("board_name").equals(r.group(1))) return null;
            return file(r, a.getString("board_name"), files(a), Integer.parseInt(r.group(3)));
        }
        if (r.is("GET", "/upload/(\\w+)/(\\w+)/(\\d+)(?:/small|/middle)?")) {
            return file(r, r.group(2), pending(r.group(1), r.group(2)), Integer.parseInt(r.group(3)));
        }
        if (!r.path.endsWith(".json")) return null;

        JSONObject denied = login(r);
        if (denied != null) return denied;
        if (guest() && r.path.matches("/(mail|refer|favorite|attachment)/.*|/user/login\\.json|/article/\\w+/(post|update|delete)\\b.*")) {
            return error("请先登录");
        }

        // ---- users
        if (r.is("GET", "/user/query/(\\w+)\\.json")) {
            return users().has(r.group(1)) ? userJson(r.group(1)) : error("用户不存在");
        }
        if (r.is("GET", "/user/login\\.json")) {
            JSONObject u = users().getJSONObject(me);
            u.put("login_count", u.optInt("login_count") + 1).put("last_login_time", now()).put("is_online", true);
            return userJson(me);
        }

        // ---- reading boards and threads
        if (r.is("GET", "/widget/topten\\.json")) return topten();
        if (r.is("GET", "/threads/(\\w+)/(\\d+)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            List<JSONObject> thread = thread(Integer.parseInt(r.group(2)), b.getString("name"));
            if (thread.isEmpty()) return error("主题不存在");
            int[] p = page(thread.size(), r, 10);
            JSONArray list = new JSONArray();
            for (int i = p[0]; i < p[1]; i++) list.put(articleJson(thread.get(i), i));
            JSONObject first = thread.get(0);
            return new JSONObject().put("id", first.getInt("id")).put("group_id", first.getInt("id"))
                    .put("title", first.getString("title")).put("board_name", first.getString("board_name"))
                    .put("reply_count", thread.size()).put("article", list).put("pagination", pagination(p, thread.size()));
        }
        if (r.is("GET", "/article/(\\w+)/(\\d+)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            JSONObject a = article(Integer.parseInt(r.group(2)));
            if (a == null || !a.getString("board_name").equals(b.getString("name"))) return error("文章不存在");
            return articleJson(a, position(a));
        }
        if (r.is("GET", "/board/(\\w+)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            return board(b, r);
        }
        if (r.is("GET", "/search/board\\.json")) {
            String word = r.param("board", "").trim().toLowerCase(Locale.ROOT);
            if (word.isEmpty()) return error("请输入关键字");
            JSONArray boards = new JSONArray(), sections = new JSONArray();
            for (JSONObject b : list(data.getJSONArray("boards"))) {
                if (matches(b, word)) boards.put(brief(b));
            }
            for (JSONObject s : list(data.getJSONArray("sections"))) {
                if (matches(s, word)) sections.put(s.getString("name"));
            }
            return new JSONObject().put("section", sections).put("board", boards);
        }
        if (r.is("GET", "/section\\.json")) {
            JSONArray sections = new JSONArray();
            for (JSONObject s : list(data.getJSONArray("sections"))) {
                if (!s.has("parent")) sections.put(brief(s).put("is_root", true));
            }
            return new JSONObject().put("section", sections);
        }
        if (r.is("GET", "/section/(\\w+)\\.json")) {
            JSONObject s = find("sections", r.group(1));
            if (s == null) return error("分区不存在");
            JSONArray subs = new JSONArray(), boards = new JSONArray();
            for (JSONObject sub : list(data.getJSONArray("sections"))) {
                if (s.getString("name").equals(sub.optString("parent"))) subs.put(sub.getString("name"));
            }
            for (JSONObject b : list(data.getJSONArray("boards"))) {
                if (s.getString("name").equals(b.getString("section"))) boards.put(brief(b));
            }
            return brief(s).put("is_root", !s.has("parent")).put("parent", s.optString("parent"))
                    .put("sub_section", subs).put("board", boards);
        }
        if (r.is("GET", "/favorite/(\\d+)\\.json")) return favorite(Integer.parseInt(r.group(1)));

        // ---- writing articles
        if (r.is("POST", "/article/(\\w+)/post\\.json")) return post(r, r.group(1));
        if (r.is("POST", "/article/(\\w+)/(update|delete)/(\\d+)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            JSONObject a = article(Integer.parseInt(r.group(3)));
            if (a == null || !a.getString("board_name").equals(b.getString("name"))) return error("文章不存在");
            if (!a.getString("user").equals(me)) return error("您不是作者，无权操作");
            if (r.group(2).equals("delete")) {
                JSONArray all = data.getJSONArray("articles");
                boolean first = a.getInt("id") == a.getInt("group_id");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject x = all.getJSONObject(i);
                    if (x == a || first && x.getInt("group_id") == a.getInt("group_id")) all.remove(i);
                }
                return new JSONObject().put("status", true);
            }
            String title = r.param("title", "").trim();
            if (!title.isEmpty()) a.put("title", title);
            a.put("content", r.param("content", a.getString("content")));
            return articleJson(a, position(a));
        }

        // ---- mail
        if (r.is("GET", "/mail/info\\.json")) {
            int unread = 0, total = 0;
            for (String box : BOXES) {
                for (JSONObject m : list(box(me, box))) {
                    total++;
                    if (box.equals("inbox") && !m.getBoolean("is_read")) unread++;
                }
            }
            return new JSONObject().put("new_mail", unread > 0).put("new_count", unread).put("full_mail", total >= 200)
                    .put("space_used", total).put("can_send", true);
        }
        if (r.is("POST", "/mail/send\\.json")) {
            return send(r.param("id", "").trim(), r.param("title", ""), r.param("content", ""));
        }
        if (r.is("GET", "/mail/(\\w+)\\.json")) {
            if (!BOXES.contains(r.group(1))) return error("信箱不存在");
            List<JSONObject> mails = list(box(me, r.group(1)));
            mails.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("index")).reversed());
            int[] p = page(mails.size(), r, 20);
            JSONArray out = new JSONArray();
            for (int i = p[0]; i < p[1]; i++) out.put(mailJson(mails.get(i), r.group(1)));
            return new JSONObject().put("description", BOX_NAMES.get(BOXES.indexOf(r.group(1))))
                    .put("mail", out).put("pagination", pagination(p, mails.size()));
        }
        if (r.is("GET", "/mail/(\\w+)/(\\d+)\\.json")) {
            JSONObject m = mail(r.group(1), Integer.parseInt(r.group(2)));
            if (m == null) return error("信件不存在");
            m.put("is_read", true);
            return mailJson(m, r.group(1));
        }
        if (r.is("POST", "/mail/(\\w+)/reply/(\\d+)\\.json")) {
            JSONObject m = mail(r.group(1), Integer.parseInt(r.group(2)));
            if (m == null) return error("信件不存在");
            JSONObject answer = send(m.getString("user"), r.param("title", "Re: " + m.getString("title")), r.param("content", ""));
            if (!answer.has("msg")) m.put("is_reply", true);
            return answer;
        }
        if (r.is("POST", "/mail/(\\w+)/delete/(\\d+)\\.json")) {
            JSONObject m = mail(r.group(1), Integer.parseInt(r.group(2)));
            if (m == null) return error("信件不存在");
            JSONArray box = box(me, r.group(1));
            for (int i = 0; i < box.length(); i++) {
                if (box.getJSONObject(i) == m) box.remove(i);
            }
            if (!r.group(1).equals("deleted")) add(box(me, "deleted"), m);
            return new JSONObject().put("status", true);
        }

        // ---- mentions
        if (r.path.startsWith("/refer/") && !REFER_TYPES.contains(r.path.split("/")[2].replace(".json", ""))) {
            return error("提醒类型不存在");
        }
        if (r.is("GET", "/refer/(\\w+)\\.json")) {
            List<JSONObject> refers = refers(r.group(1));
            refers.sort(Comparator.comparingInt((JSONObject x) -> x.optInt("index")).reversed());
            int[] p = page(refers.size(), r, 20);
            JSONArray out = new JSONArray();
            for (int i = p[0]; i < p[1]; i++) out.put(referJson(refers.get(i)));
            return new JSONObject().put("description", r.group(1).equals("at") ? "@我的文章" : "回复我的文章")
                    .put("article", out).put("pagination", pagination(p, refers.size()));
        }
        if (r.is("GET", "/refer/(\\w+)/info\\.json")) return referInfo(r.group(1));
        if (r.is("POST", "/refer/(\\w+)/setRead\\.json")) {
            for (JSONObject x : refers(r.group(1))) x.put("is_read", true);
            return referInfo(r.group(1));
        }
        if (r.is("POST", "/refer/(\\w+)/setRead/(-?\\d+)\\.json")) {
            for (JSONObject x : refers(r.group(1))) {
                if (x.getInt("index") == Integer.parseInt(r.group(2))) return referJson(x.put("is_read", true));
            }
            return error("提醒不存在");
        }

        // ---- attachments: pending uploads of a new post (per board), or the files of an article
        if (r.is("GET", "/attachment/(\\w+)\\.json") || r.is("POST", "/attachment/(\\w+)/(add|delete)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            String name = b.getString("name");
            String action = r.method.equals("GET") ? "list" : r.group(2);
            return attach(r, action, pending(me, name), "upload/" + me + "/" + name + "/");
        }
        if (r.is("GET", "/attachment/(\\w+)/(\\d+)\\.json") || r.is("POST", "/attachment/(\\w+)/(add|delete)/(\\d+)\\.json")) {
            JSONObject b = readable(r.group(1));
            if (b.has("msg")) return b;
            boolean list = r.method.equals("GET");
            JSONObject a = article(Integer.parseInt(r.group(list ? 2 : 3)));
            if (a == null || !a.getString("board_name").equals(b.getString("name"))) return error("文章不存在");
            if (!list && !a.getString("user").equals(me)) return error("您不是作者，无权操作");
            return attach(r, list ? "list" : r.group(2), files(a), fileBase(a));
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------ auth

    /** Sets me from the Basic credentials; null, or {"msg"} for an unknown user or a wrong password. */
    private JSONObject login(Request r) throws JSONException {
        me = "guest";
        if (r.user == null || r.user.equals("guest")) return null;
        JSONObject u = users().optJSONObject(r.user);
        if (u == null || !u.getString("password").equals(r.password)) return error("用户名或密码错误");
        me = r.user;
        return null;
    }

    private boolean guest() {
        return me.equals("guest");
    }

    /** The board (canonical name), or {"msg"} if it does not exist or is members-only and me is a guest. */
    private JSONObject readable(String name) throws JSONException {
        JSONObject b = find("boards", name);
        if (b == null) return error("版面不存在");
        if (b.optBoolean("members_only") && guest()) return error("您无权访问该版面");
        return b;
    }

    /** An attachment's bytes; members-only boards want valid non-guest credentials (Basic challenge). */
    private Object file(Request r, String board, JSONArray files, int n) throws JSONException {
        JSONObject b = find("boards", board);
        if (b == null || n < 1 || n > files.length()) return null;
        if (b.optBoolean("members_only") && (login(r) != null || guest())) return UNAUTHORIZED;
        JSONObject f = files.getJSONObject(n - 1);
        return blob(f.getString("blob"), f.getString("name"));
    }

    private Binary blob(String key, String name) throws JSONException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "gif" -> "image/gif";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "txt" -> "text/plain; charset=utf-8";
            case "pdf" -> "application/pdf";
            default -> "application/octet-stream";
        };
        return new Binary(bytes(key), type);
    }

    private byte[] bytes(String key) throws JSONException {
        return Base64.getDecoder().decode(data.getJSONObject("blobs").getString(key));
    }

    // ------------------------------------------------------------------------------------------------ boards

    private JSONObject board(JSONObject b, Request r) throws JSONException {
        String name = b.getString("name");
        List<JSONObject> threads = new ArrayList<>();
        for (JSONObject a : list(data.getJSONArray("articles"))) {
            if (a.getString("board_name").equals(name) && a.getInt("id") == a.getInt("group_id")) threads.add(a);
        }
        threads.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("post_time"))
                .thenComparingInt(a -> a.optInt("id")).reversed());
        int[] p = page(threads.size(), r, 30);
        JSONArray out = new JSONArray();
        for (int i = p[0]; i < p[1]; i++) {
            JSONObject a = threads.get(i);
            List<JSONObject> thread = thread(a.getInt("id"), name);
            out.put(articleJson(a, 0).put("reply_count", thread.size())
                    .put("last_reply_user_id", thread.get(thread.size() - 1).getString("user"))
                    .put("last_reply_time", thread.get(thread.size() - 1).getLong("post_time")));
        }
        return brief(b).put("section", b.getString("section")).put("allow_post", b.optBoolean("allow_post", true))
                .put("article", out).put("pagination", pagination(p, threads.size()));
    }

    /** The ten biggest public threads (most posts, then the latest activity), each {id = group id, board_name, title, user}. */
    private JSONObject topten() throws JSONException {
        List<List<JSONObject>> threads = new ArrayList<>();
        for (JSONObject a : list(data.getJSONArray("articles"))) {
            JSONObject b = find("boards", a.getString("board_name"));
            if (a.getInt("id") == a.getInt("group_id") && b != null && !b.optBoolean("members_only")) {
                threads.add(thread(a.getInt("id"), a.getString("board_name")));
            }
        }
        threads.sort(Comparator.comparingInt((List<JSONObject> t) -> t.size())
                .thenComparingLong(t -> t.get(t.size() - 1).optLong("post_time")).reversed());
        JSONArray out = new JSONArray();
        for (List<JSONObject> t : threads.subList(0, Math.min(10, threads.size()))) {
            JSONObject first = t.get(0);
            out.put(new JSONObject().put("id", first.getInt("id")).put("group_id", first.getInt("id"))
                    .put("board_name", first.getString("board_name")).put("title", first.getString("title"))
                    .put("user", userJson(first.getString("user"))).put("reply_count", t.size())
                    .put("post_time", first.getLong("post_time")));
        }
        return new JSONObject().put("title", "本日十大热门话题").put("article", out);
    }

    private JSONObject favorite(int level) throws JSONException {
        JSONObject folder = null;
        JSONObject all = data.optJSONObject("favorites");
        List<JSONObject> folders = list(all == null ? null : all.optJSONArray(me));
        for (JSONObject f : folders) {
            if (f.getInt("level") == level) folder = f;
        }
        if (folder == null && level != 0) return error("收藏夹不存在");
        JSONArray subs = new JSONArray(), sections = new JSONArray(), boards = new JSONArray();
        for (JSONObject f : folders) {
            if (f.optInt("parent", -1) == level) subs.put(new JSONObject().put("level", f.getInt("level")).put("description", f.getString("description")));
        }
        JSONArray names = folder == null ? new JSONArray() : folder.getJSONArray("section");
        for (int i = 0; i < names.length(); i++) {
            JSONObject s = find("sections", names.getString(i));
            if (s != null) sections.put(brief(s));
        }
        names = folder == null ? new JSONArray() : folder.getJSONArray("board");
        for (int i = 0; i < names.length(); i++) {
            JSONObject b = find("boards", names.getString(i));
            if (b != null) boards.put(brief(b));
        }
        return new JSONObject().put("sub_favorite", subs).put("section", sections).put("board", boards);
    }

    // ------------------------------------------------------------------------------------------------ articles

    private JSONObject post(Request r, String boardName) throws JSONException {
        JSONObject b = readable(boardName);
        if (b.has("msg")) return b;
        String board = b.getString("name");
        if (!b.optBoolean("allow_post", true)) return error("该版面不可发文");
        String title = r.param("title", "").trim();
        String content = r.param("content", "");
        if (title.isEmpty()) return error("标题不能为空");
        JSONObject parent = null;
        if (r.params.containsKey("reid")) {
            parent = article(r.intParam("reid", -1));
            if (parent == null || !parent.getString("board_name").equals(board)) return error("回复的文章不存在");
        }
        int id = 1;
        for (JSONObject a : list(data.getJSONArray("articles"))) id = Math.max(id, a.getInt("id") + 1);
        JSONObject a = store(id, parent == null ? id : parent.getInt("group_id"), board, me, now(), title, content);
        a.put("files", pending(me, board));
        data.getJSONObject("pending").remove(me + "/" + board);
        JSONObject u = users().getJSONObject(me);
        u.put("post_count", u.optInt("post_count") + 1);
        if (parent != null && !parent.getString("user").equals(me)) refer(parent.getString("user"), "reply", a);
        Set<String> mentioned = new LinkedHashSet<>();
        for (String line : content.split("\n")) {
            if (line.startsWith(": ") || line.startsWith("【 在")) continue;  // quoted text mentions nobody again
            Matcher m = MENTION.matcher(line);
            while (m.find()) mentioned.add(m.group(1));
        }
        for (String user : mentioned) {
            if (users().has(user) && !user.equals("guest") && !user.equals(me)) refer(user, "at", a);
        }
        return articleJson(a, position(a));
    }

    private JSONObject article(int id) throws JSONException {
        for (JSONObject a : list(data.getJSONArray("articles"))) {
            if (a.getInt("id") == id) return a;
        }
        return null;
    }

    /** The posts of a thread in posting order; the first is the subject. */
    private List<JSONObject> thread(int group, String board) throws JSONException {
        List<JSONObject> thread = new ArrayList<>();
        for (JSONObject a : list(data.getJSONArray("articles"))) {
            if (a.getInt("group_id") == group && a.getString("board_name").equals(board)) thread.add(a);
        }
        thread.sort(Comparator.comparingInt(a -> a.optInt("id")));
        return thread.isEmpty() || thread.get(0).getInt("id") != group ? new ArrayList<>() : thread;
    }

    private int position(JSONObject a) throws JSONException {
        return thread(a.getInt("group_id"), a.getString("board_name")).indexOf(a);
    }

    private JSONObject articleJson(JSONObject a, int position) throws JSONException {
        JSONArray files = files(a);
        return new JSONObject().put("id", a.getInt("id")).put("group_id", a.getInt("group_id"))
                .put("reply_id", a.getInt("group_id")).put("flag", a.optString("flag"))
                .put("position", position).put("is_subject", position == 0).put("has_attachment", files.length() > 0)
                .put("is_admin", a.getString("user").equals(me)).put("title", a.getString("title"))
                .put("post_time", a.getLong("post_time")).put("board_name", a.getString("board_name"))
                .put("content", a.getString("content").replace("{base}", url())).put("user", userJson(a.getString("user")))
                .put("attachment", attachmentJson(files, fileBase(a)));
    }

    private static JSONArray files(JSONObject a) throws JSONException {
        if (!a.has("files")) a.put("files", new JSONArray());
        return a.getJSONArray("files");
    }

    private static String fileBase(JSONObject a) throws JSONException {
        return "att/" + a.getString("board_name") + "/" + a.getInt("id") + "/";
    }

    /** The pending uploads of a user for a new post on a board (stored, created on first use). */
    private JSONArray pending(String user, String board) throws JSONException {
        if (!data.has("pending")) data.put("pending", new JSONObject());
        JSONObject all = data.getJSONObject("pending");
        if (!all.has(user + "/" + board)) all.put(user + "/" + board, new JSONArray());
        return all.getJSONArray(user + "/" + board);
    }

    /** Lists, adds (multipart part "file") or deletes (form "name") files of a list; answers the new list. */
    private JSONObject attach(Request r, String action, JSONArray files, String base) throws JSONException {
        if (action.equals("add")) {
            byte[] bytes = r.files.get("file");
            if (bytes == null) return error("没有上传文件");
            String name = r.fileNames.get("file").replaceAll(".*[/\\\\]", "");
            if (name.isEmpty()) return error("文件名不能为空");
            if (files.length() >= MAX_FILES) return error("附件数已达上限");
            if (used(files) + bytes.length > MAX_SPACE) return error("附件空间不足");
            for (JSONObject f : list(files)) {
                if (f.getString("name").equals(name)) return error("已有同名附件");
            }
            int n = data.optInt("next_blob", 1);
            data.put("next_blob", n + 1);
            data.getJSONObject("blobs").put("upload-" + n, Base64.getEncoder().encodeToString(bytes));
            files.put(new JSONObject().put("name", name).put("blob", "upload-" + n));
        } else if (action.equals("delete")) {
            String name = r.param("name", "");
            int found = -1;
            for (int i = 0; i < files.length(); i++) {
                if (files.getJSONObject(i).getString("name").equals(name)) found = i;
            }
            if (found < 0) return error("附件不存在");
            files.remove(found);
        }
        return attachmentJson(files, base);
    }

    private JSONObject attachmentJson(JSONArray files, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String name = f.getString("name");
            String url = url() + base + (i + 1);
            boolean image = name.matches("(?i).*\\.(jpg|jpeg|png|gif|bmp)");
            out.put(new JSONObject().put("name", name).put("url", url).put("size", size(bytes(f.getString("blob")).length))
                    .put("thumbnail_small", image ? url + "/small" : "").put("thumbnail_middle", image ? url + "/middle" : ""));
        }
        return new JSONObject().put("file", out).put("remain_space", size(MAX_SPACE - used(files)))
                .put("remain_count", MAX_FILES - files.length());
    }

    private long used(JSONArray files) throws JSONException {
        long used = 0;
        for (JSONObject f : list(files)) used += bytes(f.getString("blob")).length;
        return used;
    }

    private static String size(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 10L << 20) return String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1fMB", bytes / 1048576.0);
    }

    // ------------------------------------------------------------------------------------------------ mail

    private JSONArray box(String user, String box) throws JSONException {
        return userList("mails", user, box);
    }

    /** The list data[kind][user][name], made empty where the seed has none. */
    private JSONArray userList(String kind, String user, String name) throws JSONException {
        if (!data.has(kind)) data.put(kind, new JSONObject());
        JSONObject lists = data.getJSONObject(kind);
        if (!lists.has(user)) lists.put(user, new JSONObject());
        if (!lists.getJSONObject(user).has(name)) lists.getJSONObject(user).put(name, new JSONArray());
        return lists.getJSONObject(user).getJSONArray(name);
    }

    private JSONObject mail(String box, int index) throws JSONException {
        if (!BOXES.contains(box)) return null;
        for (JSONObject m : list(box(me, box))) {
            if (m.getInt("index") == index) return m;
        }
        return null;
    }

    /** Appends with the next index of that box. */
    private static void add(JSONArray box, JSONObject item) throws JSONException {
        int index = 1;
        for (JSONObject m : list(box)) index = Math.max(index, m.getInt("index") + 1);
        box.put(item.put("index", index));
    }

    /** Puts a mail unread into the recipient's inbox and read into my outbox. */
    private JSONObject send(String to, String title, String content) throws JSONException {
        if (!users().has(to) || to.equals("guest")) return error("收件人不存在");
        if (title.trim().isEmpty()) return error("标题不能为空");
        long time = now();
        add(box(to, "inbox"), new JSONObject().put("user", me).put("title", title).put("content", content)
                .put("post_time", time).put("is_read", false));
        add(box(me, "outbox"), new JSONObject().put("user", to).put("title", title).put("content", content)
                .put("post_time", time).put("is_read", true));
        return new JSONObject().put("status", true);
    }

    private JSONObject mailJson(JSONObject m, String box) throws JSONException {
        return new JSONObject().put("index", m.getInt("index")).put("is_m", m.optBoolean("is_m"))
                .put("is_read", m.optBoolean("is_read")).put("is_reply", m.optBoolean("is_reply"))
                .put("title", m.getString("title")).put("content", m.getString("content"))
                .put("user", userJson(m.getString("user"))).put("post_time", m.getInt("post_time"))
                .put("box_name", BOX_NAMES.get(BOXES.indexOf(box)));
    }

    // ------------------------------------------------------------------------------------------------ mentions

    /** My mentions of a type whose article still exists. */
    private List<JSONObject> refers(String type) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : list(referList(me, type))) {
            if (article(x.getInt("id")) != null) out.add(x);
        }
        return out;
    }

    private JSONArray referList(String user, String type) throws JSONException {
        return userList("refers", user, type);
    }

    private void refer(String user, String type, JSONObject a) throws JSONException {
        add(referList(user, type), new JSONObject().put("id", a.getInt("id")).put("board_name", a.getString("board_name"))
                .put("is_read", false));
    }

    private JSONObject referJson(JSONObject x) throws JSONException {
        JSONObject a = article(x.getInt("id"));
        return new JSONObject().put("index", x.getInt("index")).put("id", a.getInt("id"))
                .put("group_id", a.getInt("group_id")).put("reply_id", a.getInt("group_id"))
                .put("board_name", a.getString("board_name")).put("title", a.getString("title"))
                .put("user", userJson(a.getString("user"))).put("time", a.getLong("post_time"))
                .put("is_read", x.getBoolean("is_read"));
    }

    private JSONObject referInfo(String type) throws JSONException {
        int unread = 0;
        for (JSONObject x : refers(type)) {
            if (!x.getBoolean("is_read")) unread++;
        }
        return new JSONObject().put("enable", true).put("new_count", unread);
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private JSONObject users() throws JSONException {
        return data.getJSONObject("users");
    }

    /** The full user object (U) without the password and with an absolute face_url; a bare id if unknown. */
    private Object userJson(String id) throws JSONException {
        JSONObject u = users().optJSONObject(id);
        if (u == null) return id;
        JSONObject out = new JSONObject(u.toString());
        out.remove("password");
        return out.put("face_url", url() + u.getString("face_url"));
    }

    /** A section or board by name, boards case-insensitively as the forum does. */
    private JSONObject find(String kind, String name) throws JSONException {
        for (JSONObject x : list(data.getJSONArray(kind))) {
            if (kind.equals("boards") ? x.getString("name").equalsIgnoreCase(name) : x.getString("name").equals(name)) return x;
        }
        return null;
    }

    private static JSONObject brief(JSONObject x) throws JSONException {
        return new JSONObject().put("name", x.getString("name")).put("description", x.getString("description"));
    }

    private static boolean matches(JSONObject x, String word) throws JSONException {
        return x.getString("name").toLowerCase(Locale.ROOT).contains(word)
                || x.getString("description").toLowerCase(Locale.ROOT).contains(word);
    }

    /** {from, to, current page, page count}: count <= 0 takes the default, the page is clamped to 1..last. */
    private static int[] page(int size, Request r, int defaultCount) {
        int count = r.intParam("count", defaultCount);
        if (count <= 0) count = defaultCount;
        int all = Math.max(1, (size + count - 1) / count);
        int current = Math.min(Math.max(r.intParam("page", 1), 1), all);
        int from = (current - 1) * count;
        return new int[] {from, Math.min(size, from + count), current, all, count};
    }

    private static JSONObject pagination(int[] p, int size) throws JSONException {
        return new JSONObject().put("page_current_count", p[2]).put("page_all_count", p[3])
                .put("item_page_count", p[4]).put("item_all_count", size);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
