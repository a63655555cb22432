/*
 * Stand-in for the campus API that the app talks to through GuiyouClient (base URL
 * http://campus-api.example/ in the app), not part of the app. It serves the academic records,
 * GPA and exams, the library (catalogue search, copy status, loans, history, renewal, rankings),
 * the parcel and phone look-ups, and the update, calendar and water-supply info, all computed from
 * in-memory state loaded from a JSON seed (stubs/campus.json). Dates in the seed are day offsets
 * from today ("due_in_days", "days_ago", "start_in_days"), turned into "yyyy/MM/dd" when served.
 * Errors are HTTP 200 {"msg": "..."}; unknown paths are a plain-text 404.
 *
 * Run: java -cp <android-all jar>:<classes> stubs.CampusServer <port> <seed.json>
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampusServer extends StubServer {

    static final int RENEW_DAYS = 30;
    static final int DEFAULT_LIMIT = 20;
    static final String[] COURSE = {"course_id", "name", "english_name", "credits", "property", "grade"};
    static final String[] EXAM = {"course", "campus", "location", "room", "exam_name", "week", "day", "time", "seat", "permit_no"};
    static final String[] PARCEL = {"id", "date", "name", "address", "department", "type", "note"};
    static final String[] PHONE = {"department", "phone", "address", "room", "note"};
    static final String[] COPY = {"department", "barcode", "status", "call_no"};
    static final String[] LOAN = {"title", "barcode", "department", "department_id", "library_id"};
    static final String[] UPDATE = {"version_name", "store_url", "apk_url"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /** An application error, answered as {"msg": message}. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    public CampusServer(File seed) {
        super(seed);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: stubs.CampusServer <port> <seed.json>");
            System.exit(2);
        }
        StubServer server = new CampusServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println(server.url());
    }

    @Override
    protected Object handle(Request r) throws Exception {
        try {
            return dispatch(r);
        } catch (Refusal e) {
            return error(e.getMessage());
        }
    }

    private Object dispatch(Request r) throws JSONException, Refusal {
        if (r.is("POST", "/records/(current|all|failed)")) return records(login(r, "students"), r.group(1));
        if (r.is("POST", "/records/gpa")) return gpa(login(r, "students"));
        if (r.is("POST", "/exams")) return list(copyAll(login(r, "students").getJSONArray("exams"), EXAM), "暂无考试安排");
        if (r.is("POST", "/search/(post|post_hongfu)")) {
            JSONArray parcels = data.getJSONObject("parcels").getJSONArray(r.group(1).equals("post") ? "main" : "hongfu");
            return search(parcels, keyword(r), PARCEL, "name", "id");
        }
        if (r.is("POST", "/search/phone")) return search(data.getJSONArray("phones"), keyword(r), PHONE, "department", "note");
        if (r.is("GET", "/library/search")) return searchBooks(r);
        if (r.is("GET", "/library/status")) return status(r.param("sid", ""));
        if (r.is("POST", "/library/current")) return list(loans(login(r, "readers")), "当前没有借阅的图书");
        if (r.is("POST", "/library/history")) return list(history(login(r, "readers")), "没有借阅历史");
        if (r.is("POST", "/library/renew_book")) return renew(login(r, "readers"), r);
        if (r.is("GET", "/library/ranking/search")) return ranking(searchCounts(), r.intParam("limit", DEFAULT_LIMIT));
        if (r.is("GET", "/library/ranking/borrow")) return ranking(borrowCounts(), r.intParam("limit", DEFAULT_LIMIT));
        if (r.is("GET", "/update")) return update();
        if (r.is("GET", "/calendar")) return calendar();
        if (r.is("GET", "/water")) return copyAll(data.getJSONArray("water"), "section", "time");
        return null;
    }

    // ---- academic records ----

    /** The account in data[list] with the request's username and password. */
    private JSONObject login(Request r, String list) throws JSONException, Refusal {
        String username = r.param("username", ""), password = r.param("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new Refusal("请先设置用户名和密码");
        JSONArray accounts = data.getJSONArray(list);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(username) && account.getString("password").equals(password)) {
                return account;
            }
        }
        throw new Refusal("用户名或密码错误");
    }

    /** current: the last (latest) semester; all: passed courses; failed: failed ones. */
    private Object records(JSONObject student, String which) throws JSONException, Refusal {
        JSONArray semesters = student.getJSONArray("semesters");
        JSONArray out = new JSONArray();
        for (int i = which.equals("current") ? semesters.length() - 1 : 0; i < semesters.length(); i++) {
            JSONObject semester = semesters.getJSONObject(i);
            JSONArray courses = new JSONArray();
            JSONArray stored = semester.getJSONArray("courses");
            for (int j = 0; j < stored.length(); j++) {
                JSONObject course = stored.getJSONObject(j);
                boolean passed = grade(course) >= 60;
                if (which.equals("current") || passed == which.equals("all")) courses.put(copy(course, COURSE));
            }
            if (courses.length() > 0) {
                out.put(new JSONObject().put("semester", semester.getString("semester")).put("courses", courses));
            }
        }
        String none = which.equals("current") ? "本学期暂无成绩" : which.equals("all") ? "暂无及格成绩" : "没有不及格的课程";
        return list(out, none);
    }

    private static double grade(JSONObject course) throws JSONException {
        return Double.parseDouble(course.getString("grade").trim());
    }

    /** One {method, rendered} per method named in data.gpa_methods, over all stored courses. */
    private Object gpa(JSONObject student) throws JSONException, Refusal {
        List<double[]> graded = new ArrayList<double[]>(); // {grade, credits}
        JSONArray semesters = student.getJSONArray("semesters");
        for (int i = 0; i < semesters.length(); i++) {
            JSONArray courses = semesters.getJSONObject(i).getJSONArray("courses");
            for (int j = 0; j < courses.length(); j++) {
                JSONObject course = courses.getJSONObject(j);
                graded.add(new double[] {grade(course), Double.parseDouble(course.getString("credits").trim())});
            }
        }
        if (graded.isEmpty()) throw new Refusal("暂无成绩，无法计算");
        JSONArray out = new JSONArray();
        JSONArray methods = data.getJSONArray("gpa_methods");
        for (int i = 0; i < methods.length(); i++) {
            String method = methods.getString(i);
            boolean weighted = !method.equals("算术平均分");
            double sum = 0, weights = 0;
            for (double[] g : graded) {
                double weight = weighted ? g[1] : 1;
                sum += points(method, g[0]) * weight;
                weights += weight;
            }
            String rendered = String.format(Locale.ROOT, "%.2f", weights == 0 ? 0 : sum / weights);
            out.put(new JSONObject().put("method", method).put("rendered", rendered));
        }
        return new JSONObject().put("results", out);
    }

    private static final double[] PKU_FROM = {90, 85, 82, 78, 75, 72, 68, 64, 60};
    private static final double[] PKU_POINTS = {4.0, 3.7, 3.3, 3.0, 2.7, 2.3, 2.0, 1.5, 1.0};

    /** A grade converted to the scale of the method. */
    private static double points(String method, double grade) {
        switch (method) {
            case "加权平均分":
            case "算术平均分":
                return grade;
            case "标准4.0":
                return grade >= 90 ? 4 : grade >= 80 ? 3 : grade >= 70 ? 2 : grade >= 60 ? 1 : 0;
            case "北大4.0":
                for (int i = 0; i < PKU_FROM.length; i++) {
                    if (grade >= PKU_FROM[i]) return PKU_POINTS[i];
                }
                return 0;
            default:
                throw new IllegalArgumentException("unknown GPA method: " + method);
        }
    }

    // ---- parcels and phone directory ----

    private static String keyword(Request r) throws Refusal {
        String keyword = r.param("keyword", "").trim();
        if (keyword.isEmpty()) throw new Refusal("请输入关键词");
        return keyword;
    }

    /** Items whose field a or b contains the keyword (ignoring case). */
    private static Object search(JSONArray items, String keyword, String[] fields, String a, String b)
            throws JSONException, Refusal {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (contains(item.getString(a), keyword) || contains(item.getString(b), keyword)) out.put(copy(item, fields));
        }
        if (out.length() == 0) throw new Refusal("没有找到与“" + keyword + "”相关的结果");
        return new JSONObject().put("results", out);
    }

    private static boolean contains(String text, String keyword) {
        return text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    // ---- library catalogue ----

    /** Title/author search, counted per keyword for the search ranking, paged by curpage and size. */
    private Object searchBooks(Request r) throws JSONException, Refusal {
        String keyword = r.param("keyword", "").trim();
        if (keyword.isEmpty()) throw new Refusal("请输入检索词");
        JSONObject counts = data.getJSONObject("search_counts");
        counts.put(keyword, counts.optInt(keyword, 0) + 1);
        List<JSONObject> hits = new ArrayList<JSONObject>();
        JSONArray books = data.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (contains(book.getString("title"), keyword) || contains(book.getString("author"), keyword)) hits.add(book);
        }
        if (hits.isEmpty()) throw new Refusal("没有找到与“" + keyword + "”相关的图书");
        int size = r.intParam("size", 20);
        if (size < 1) size = 20;
        int total = (hits.size() + size - 1) / size;
        int page = Math.max(1, Math.min(total, r.intParam("curpage", 1)));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, hits.size()); i++) {
            JSONObject book = hits.get(i);
            JSONArray copies = book.getJSONArray("copies");
            int available = 0;
            for (int j = 0; j < copies.length(); j++) {
                if (copies.getJSONObject(j).getString("status").equals("在架")) available++;
            }
            JSONObject summary = copy(book, "title", "author", "publisher", "isbn", "year", "id", "sid");
            out.put(summary.put("available", String.valueOf(available)).put("count", String.valueOf(copies.length())));
        }
        return new JSONObject().put("results", out).put("current_page", page).put("total_page", total);
    }

    private Object status(String sid) throws JSONException, Refusal {
        JSONArray books = data.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (book.getString("sid").equals(sid)) return list(copyAll(book.getJSONArray("copies"), COPY), "该书暂无馆藏");
        }
        throw new Refusal("找不到该图书");
    }

    // ---- loans, history, renewal ----

    private static String date(long daysFromToday) {
        return LocalDate.now().plusDays(daysFromToday).format(DATE);
    }

    private static JSONArray loans(JSONObject reader) throws JSONException {
        JSONArray loans = reader.getJSONArray("loans");
        JSONArray out = new JSONArray();
        for (int i = 0; i < loans.length(); i++) {
            JSONObject loan = loans.getJSONObject(i);
            int due = loan.getInt("due_in_days");
            boolean renewed = loan.optBoolean("renewed", false);
            JSONObject item = copy(loan, LOAN).put("due_date", date(due)).put("renewed", renewed);
            out.put(item.put("status", due < 0 ? "超期" : renewed ? "已续借" : "借出"));
        }
        return out;
    }

    private static JSONArray history(JSONObject reader) throws JSONException {
        JSONArray history = reader.getJSONArray("history");
        JSONArray out = new JSONArray();
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            String date = entry.has("date") ? entry.getString("date") : date(-entry.getInt("days_ago"));
            out.put(copy(entry, "title", "type", "barcode").put("date", date));
        }
        return out;
    }

    private static Object renew(JSONObject reader, Request r) throws JSONException, Refusal {
        JSONArray loans = reader.getJSONArray("loans");
        JSONObject loan = null;
        for (int i = 0; i < loans.length() && loan == null; i++) {
            JSONObject l = loans.getJSONObject(i);
            if (l.getString("barcode").equals(r.param("barcode", ""))
                    && l.getString("department_id").equals(r.param("department_id", ""))
                    && l.getString("library_id").equals(r.param("library_id", ""))) {
                loan = l;
            }
        }
        if (loan == null) throw new Refusal("没有找到这本书的借阅记录");
        if (loan.getInt("due_in_days") < 0) throw new Refusal("图书已超期，不能续借");
        if (loan.optBoolean("renewed", false)) throw new Refusal("该书已经续借过，不能再次续借");
        loan.put("due_in_days", RENEW_DAYS).put("renewed", true); // counted from the renewal day, as the app tells the reader
        JSONObject entry = copy(loan, "title", "barcode").put("type", "续借").put("date", date(0));
        JSONArray history = new JSONArray().put(entry);
        JSONArray old = reader.getJSONArray("history");
        for (int i = 0; i < old.length(); i++) history.put(old.get(i));
        reader.put("history", history);
        return new JSONObject().put("days", String.valueOf(RENEW_DAYS));
    }

    // ---- rankings ----

    private Map<String, Integer> searchCounts() throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        JSONObject stored = data.getJSONObject("search_counts");
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String keyword = keys.next();
            counts.put(keyword, stored.getInt(keyword));
        }
        return counts;
    }

    /** Current loans of every reader plus their history entries of type 借书, per title. */
    private Map<String, Integer> borrowCounts() throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        JSONArray readers = data.getJSONArray("readers");
        for (int i = 0; i < readers.length(); i++) {
            JSONObject reader = readers.getJSONObject(i);
            JSONArray loans = reader.getJSONArray("loans");
            for (int j = 0; j < loans.length(); j++) counts.merge(loans.getJSONObject(j).getString("title"), 1, Integer::sum);
            JSONArray history = reader.getJSONArray("history");
            for (int j = 0; j < history.length(); j++) {
                JSONObject entry = history.getJSONObject(j);
                if (entry.getString("type").equals("借书")) counts.merge(entry.getString("title"), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** {results: [{title, count}]}, highest count first (ties by title), at most limit. */
    private static Object ranking(Map<String, Integer> counts, int limit) throws JSONException, Refusal {
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        entries.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(limit, entries.size()); i++) {
            Map.Entry<String, Integer> e = entries.get(i);
            out.put(new JSONObject().put("title", e.getKey()).put("count", String.valueOf(e.getValue())));
        }
        return list(out, "暂无排行数据");
    }

    // ---- update, calendar ----

    private Object update() throws JSONException {
        JSONObject update = data.getJSONObject("update");
        return copy(update, UPDATE).put("version_number", update.getInt("version_number"));
    }

    /** {semester, start_date, week}; week 1 is the week starting on start_date. */
    private Object calendar() throws JSONException {
        JSONObject calendar = data.getJSONObject("calendar");
        LocalDate start = LocalDate.now().plusDays(calendar.getInt("start_in_days"));
        long days = ChronoUnit.DAYS.between(start, LocalDate.now());
        return new JSONObject().put("semester", calendar.getString("semester"))
                .put("start_date", start.format(DATE)).put("week", Math.floorDiv(days, 7) + 1);
    }

    // ---- helpers ----

    /** {results: items}, or a refusal with the message none when there are no items. */
    private static JSONObject list(JSONArray items, String none) throws JSONException, Refusal {
        if (items.length() == 0) throw new Refusal(none);
        return new JSONObject().put("results", items);
    }

    /** A new object with the named fields of source (each must be there). */
    private static JSONObject copy(JSONObject source, String... fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields) out.put(field, source.get(field));
        return out;
    }

    private static JSONArray copyAll(JSONArray items, String... fields) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) out.put(copy(items.getJSONObject(i), fields));
        return out;
    }
}
