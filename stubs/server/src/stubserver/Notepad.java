/*
 * Part of the stand-in of the classified-ads site's API server: each user's notepad of saved ads
 * (comments, life states, user notepads, hidden ads), its single operations, the transactions sync
 * and the paged full pull with a Last-Modified date.
 */
package stubserver;

import static stubserver.ApiServer.HIDDEN;
import static stubserver.ApiServer.json;
import static stubserver.ApiServer.list;
import static stubserver.ApiServer.m;
import static stubserver.ApiServer.map;
import static stubserver.ApiServer.n;
import static stubserver.ApiServer.ok;
import static stubserver.ApiServer.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stubserver.ApiServer.Req;
import stubserver.ApiServer.Resp;

final class Notepad {
    private static final int PAGE = 10;
    private final ApiServer s;

    Notepad(ApiServer s) {
        this.s = s;
    }

    static final class Entry {
        String comment = "", state, book;
        boolean hidden;
        long added, changed;
    }

    static final class Book {
        final Map<String, Entry> entries = new LinkedHashMap<>();
        final List<String> names = new ArrayList<>();
        long modified;
    }

    Book book(long user) {
        return s.books.computeIfAbsent(user, k -> {
            Book b = new Book();
            b.modified = s.started;
            return b;
        });
    }

    Map<String, Object> entryJson(long user, String fid) {
        Book b = s.books.get(user);
        Entry e = b == null ? null : b.entries.get(fid);
        return e == null ? null : m("comment", e.comment, "hidden", e.hidden, "changeDate", e.changed,
                "addToNotepadDate", e.added, "lifeState", e.state, "userNotepadName", e.book);
    }

    Resp handle(Req r, String op) {
        if (r.user() == null) return json(102, m());
        Book b = book(n(r.user().get("id")));
        if (op.equals("ans")) {
            Resp x = "true".equals(r.p("head")) ? ok(m()) : page(r, b);
            x.headers.add("Last-Modified: " + ApiServer.date(b.modified, "EEE, dd MMM yyyy HH:mm:ss zzz"));
            return x;
        }
        if (op.equals("transactions-sync")) {
            List<Object> tx = new ArrayList<>(list(Json.parse(r.p("transactionsJSONArray", "[]"))));
            tx.sort((x, y) -> Long.compare(n(map(x).get("date")), n(map(y).get("date"))));
            for (Object t : tx)
                apply(b, s(map(t).get("actionType")), s(map(t).get("firstParameter")), s(map(t).get("secondParameter")));
            return ok(m());
        }
        String action = Map.of("add", "add", "remove", "remove", "hide", "hide", "show", "show", "comment", "change-comment",
                "life-state", "change-lite-state", "change-user-notepad", "change-notepad", "rename-user-notepad", "rename-notepad",
                "remove-user-notepad", "remove-notepad", "clear", "clear-all").getOrDefault(op, op);
        if (!List.of("add", "remove", "hide", "show", "change-comment", "change-lite-state", "change-notepad", "rename-notepad",
                "remove-notepad", "clear-all", "clear-notepad").contains(action)) return ApiServer.notFound();
        String first = action.endsWith("notepad") && !action.equals("change-notepad") ? r.p("userNotepad", "") : r.p("id");
        return apply(b, action, first, r.p("operationData")) ? ok(m())
                : ApiServer.invalid("id", "Объявление или блокнот не найдены");
    }

    /** Applies one notepad operation (the transaction action names of the app). */
    boolean apply(Book b, String action, String first, String second) {
        String v = second == null ? "" : second;
        long now = System.currentTimeMillis();
        Entry e = first == null ? null : b.entries.get(first);
        switch (action) {
            case "add":
                if (!s.ads.containsKey(first)) return false;
                if (e == null || HIDDEN.equals(e.state)) {
                    boolean hidden = e != null;
                    e = new Entry();
                    e.hidden = hidden;
                    e.added = now;
                    b.entries.put(first, e);
                }
                break;
            case "remove":
                if (e == null) return false;
                if (e.hidden) {
                    e.state = HIDDEN;
                    e.comment = "";
                    e.book = null;
                } else b.entries.remove(first);
                break;
            case "change-comment":
                if (e == null) return false;
                e.comment = v;
                break;
            case "change-lite-state":
                if (e == null) return false;
                e.state = v.isEmpty() ? null : v;
                break;
            case "change-notepad":
                if (e == null) return false;
                e.book = v.isEmpty() || "Основной".equals(v) ? null : v;
                if (e.book != null && !b.names.contains(e.book)) b.names.add(e.book);
                break;
            case "create-notepad":
                if (!b.names.contains(first)) b.names.add(first);
                break;
            case "rename-notepad":
                if (!b.names.contains(first) || v.isEmpty()) return false;
                b.names.set(b.names.indexOf(first), v);
                for (Entry x : b.entries.values()) if (first.equals(x.book)) x.book = v;
                break;
            case "remove-notepad":
                if (!b.names.remove(first)) return false;
                b.entries.values().removeIf(x -> first.equals(x.book));
                break;
            case "clear-all":
            case "clear-notepad":
                String book = first == null || first.isEmpty() ? null : first;
                b.entries.values().removeIf(x -> !HIDDEN.equals(x.state) && (action.equals("clear-all") || Objects.equals(book, x.book)));
                break;
            case "hide":
                if (!s.ads.containsKey(first)) return false;
                if (e == null) {
                    e = new Entry();
                    e.added = now;
                    e.state = HIDDEN;
                    b.entries.put(first, e);
                }
                e.hidden = true;
                break;
            case "show":
                if (e == null) return false;
                e.hidden = false;
                if (HIDDEN.equals(e.state)) b.entries.remove(first);
                break;
            default:
                return false;
        }
        if (e != null) e.changed = now;
        b.modified = now / 1000 * 1000;
        return true;
    }

    private Resp page(Req r, Book b) {
        List<Map.Entry<String, Entry>> all = new ArrayList<>(b.entries.entrySet());
        all.sort((x, y) -> Long.compare(y.getValue().added, x.getValue().added));
        List<Object> ads = new ArrayList<>(), names = new ArrayList<>(), states = new ArrayList<>();
        for (Map.Entry<String, Entry> e : Catalog.page(all, Math.max(1, n(r.p("page", "1"))), PAGE))
            ads.add(s.catalog.adJson(s.ads.get(e.getKey()), r));
        for (String name : b.names) names.add(m("name", name));
        for (Object st : s.states) states.add(m("name", st, "forDeveloper", false));
        states.add(m("name", HIDDEN, "forDeveloper", true));
        return ok(m("ads", ads, "adsCount", all.size(), "notepads", names, "states", states, "lastSyncDate", b.modified));
    }
}
