/*
 * Part of the stand-in of the classified-ads site's API server: rubrics, search filters, the ads
 * search with its counts and pages, the ad page and the JSON shape of an ad.
 */
package stubserver;

import static stubserver.ApiServer.first;
import static stubserver.ApiServer.list;
import static stubserver.ApiServer.m;
import static stubserver.ApiServer.map;
import static stubserver.ApiServer.n;
import static stubserver.ApiServer.ok;
import static stubserver.ApiServer.one;
import static stubserver.ApiServer.s;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.ApiServer.Req;
import stubserver.ApiServer.Resp;

final class Catalog {
    private final ApiServer s;

    Catalog(ApiServer s) {
        this.s = s;
    }

    List<Map<String, Object>> children(long parent) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : s.rubrics.values()) if (n(r.get("parent")) == parent) l.add(r);
        return l;
    }

    boolean under(long rubric, long ancestor) {
        for (Map<String, Object> r = s.rubrics.get(rubric); r != null; r = s.rubrics.get(n(r.get("parent"))))
            if (n(r.get("id")) == ancestor) return true;
        return false;
    }

    String path(long rubric) {
        String p = "";
        for (Map<String, Object> r = s.rubrics.get(rubric); r != null; r = s.rubrics.get(n(r.get("parent"))))
            p = r.get("name") + (p.isEmpty() ? "" : " / " + p);
        return p;
    }

    Map<String, Object> rubricJson(Map<String, Object> r) {
        long id = n(r.get("id"));
        return m("id", id, "name", r.get("name"), "hasChildren", !children(id).isEmpty(), "imageURL", r.get("imageURL"),
                "url", r.get("url"), "types", s.types);
    }

    Map<String, Object> type(Object value) {
        for (Map<String, Object> t : s.types) if (t.get("value").equals(value)) return t;
        return null;
    }

    List<Map<String, Object>> filtersFor(long rubric) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> f : s.filters) {
            List<Object> rs = list(f.get("rubrics"));
            boolean fits = rs == null;
            for (Object x : rs == null ? List.of() : rs) fits |= under(rubric, n(x));
            if (fits) l.add(f);
        }
        return l;
    }

    Map<String, Object> filter(String name) {
        for (Map<String, Object> f : s.filters) if (f.get("name").equals(name)) return f;
        return null;
    }

    /** The values a select may take: its own list, or the one its main field's value gives. */
    List<Object> values(Map<String, Object> f, Object mainValue) {
        if (f.get("values") != null) return list(f.get("values"));
        Map<String, Object> limits = map(f.get("limits"));
        return limits == null || mainValue == null ? null : list(limits.get(s(mainValue)));
    }

    Object value(Map<String, Object> ad, String name) {
        if ("price".equals(name)) return ad.get("price");
        if ("photo".equals(name)) return list(ad.get("images")).size();
        return map(ad.get("props")).get(name);
    }

    /** Published ads matching the query's rubric, type, text and filter parameters, newest first. */
    List<Map<String, Object>> search(Map<String, List<String>> q) {
        long rubric = n(one(q, "rubric") != null ? one(q, "rubric") : one(q, "parentRubric"));
        String type = one(q, "type"), text = one(q, "query");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> ad : s.ads.values()) {
            if (!Boolean.TRUE.equals(ad.get("on")) || rubric > 0 && !under(n(ad.get("rubric")), rubric)) continue;
            if (type(type) != null && !type.equals(ad.get("type"))) continue;
            if (text != null && !(ad.get("title") + " " + ad.get("text")).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                continue;
            if (matches(ad, q)) found.add(ad);
        }
        found.sort(Comparator.comparingLong(a -> -n(a.get("time"))));
        return found;
    }

    private boolean matches(Map<String, Object> ad, Map<String, List<String>> q) {
        for (Map<String, Object> f : s.filters) {
            String name = s(f.get("name"));
            Object v = value(ad, name);
            if ("checkbox".equals(f.get("newType"))) {
                if ("on".equals(one(q, name)) && n(v) <= 0) return false;
            } else if (List.of("number", "date").contains(f.get("newType"))) {
                String from = one(q, s(f.get("from"))), to = one(q, s(f.get("to")));
                if (v == null && (from != null || to != null) || from != null && n(v) < n(from) || to != null && n(v) > n(to))
                    return false;
            } else {
                List<String> want = first(q, name);
                if (want != null && !want.isEmpty() && !want.contains(s(v))) return false;
            }
        }
        return true;
    }

    static <T> List<T> page(List<T> all, long page, int size) {
        int from = (int) Math.max(0, (page - 1) * size);
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    Resp top(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> t : children(0)) l.add(rubricJson(t));
        return ok(m("rubrics", l));
    }

    Resp sub(Req r) {
        long pid = n(r.p("parentRubric", "0"));
        Map<String, Object> parent = s.rubrics.get(pid);
        Map<String, Object> d = m("parentRubric", parent == null ? null : rubricJson(parent));
        List<Map<String, Object>> kids = children(pid);
        if (kids.isEmpty()) return ok(d);
        boolean count = "true".equals(r.p("returnAdsCount"));
        Map<String, List<String>> q = new HashMap<>(r.q);
        q.keySet().removeAll(List.of("rubric", "parentRubric", "page"));
        List<Map<String, Object>> found = count ? search(q) : List.of();
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> k : kids) {
            Map<String, Object> j = rubricJson(k);
            long id = n(k.get("id"));
            if (count) j.put("countByRubrics", found.stream().filter(a -> under(n(a.get("rubric")), id)).count());
            l.add(j);
        }
        d.put("rubrics", l);
        return ok(d);
    }

    Resp filters(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> f : filtersFor(n(r.p("rubric", "-1")))) {
            Map<String, Object> j = new LinkedHashMap<>(f);
            j.keySet().removeAll(List.of("rubrics", "limits", "unit"));
            if (f.get("values") != null) j.put("values", options(list(f.get("values")), "value", "id"));
            l.add(j);
        }
        return ok(m("filters", l));
    }

    static List<Object> options(List<Object> values, String label, String key) {
        List<Object> l = new ArrayList<>();
        for (Object v : values == null ? List.of() : values) l.add(m(label, v, key, v));
        return l;
    }

    Resp limits(Req r) {
        Map<String, Object> f = filter(r.p("property", ""));
        List<Object> vals = f == null ? null : values(f, r.p("stringLimitValue"));
        return ok(m("name", r.p("property"), "newType", "select", "text", f == null ? null : f.get("text"),
                "values", options(vals, "value", "id")));
    }

    Resp ads(Req r) {
        List<Map<String, Object>> found = search(r.q);
        if (found.isEmpty()) return ok(m());
        long page = Math.max(1, n(r.p("page", "1")));
        List<Object> l = new ArrayList<>(), premium = new ArrayList<>();
        for (Map<String, Object> ad : page(found, page, ApiServer.PAGE)) l.add(adJson(ad, r));
        for (Map<String, Object> ad : found) if (page == 1 && Boolean.TRUE.equals(ad.get("paid"))) premium.add(adJson(ad, r));
        return ok(m("ads", l, "premiumAds", premium.isEmpty() ? null : premium,
                "pageCount", (found.size() + ApiServer.PAGE - 1) / ApiServer.PAGE, "adsCount", found.size(),
                "isAuth", r.user() != null, "banners", page == 1 ? placed(s.banners, r) : null,
                "crossAds", page == 1 ? cross(r) : null));
    }

    /** The seed's banners (or cross-ad blocks) for the searched rubric; those with no rubric go to every list. */
    private List<Object> placed(List<Object> all, Req r) {
        long rubric = n(r.p("rubric", r.p("parentRubric")));
        List<Object> l = new ArrayList<>();
        for (Object o : all) if (map(o).get("rubric") == null || under(rubric, n(map(o).get("rubric")))) l.add(o);
        return l;
    }

    /** The cross-ad blocks for the searched rubric: {"<row>": [ad, ...]}. */
    private Map<String, Object> cross(Req r) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Object o : placed(s.crossAds, r)) {
            List<Object> l = new ArrayList<>();
            for (Object id : list(map(o).get("ads"))) l.add(adJson(s.ads.get("9" + id), r));
            c.put(s(map(o).get("row")), l);
        }
        return c;
    }

    Resp ad(Req r, String fid) {
        Map<String, Object> ad = s.ads.get(fid);
        boolean own = ad != null && r.user() != null && n(ad.get("user")) == n(r.user().get("id"));
        if (ad == null || !own && !Boolean.TRUE.equals(ad.get("on"))) return ApiServer.notFound();
        Map<String, Object> j = adJson(ad, r);
        j.put("ownAd", own);
        return ok(j);
    }

    Map<String, Object> adJson(Map<String, Object> ad, Req r) {
        String fid = s(ad.get("fid")), text = s(ad.get("text"));
        long rubric = n(ad.get("rubric")), time = n(ad.get("time")), price = n(ad.get("price"));
        Map<String, Object> u = r.user();
        boolean own = u != null && n(ad.get("user")) == n(u.get("id")), on = Boolean.TRUE.equals(ad.get("on")),
                paid = Boolean.TRUE.equals(ad.get("paid"));
        List<Object> props = new ArrayList<>(), images = new ArrayList<>(), contacts = new ArrayList<>();
        for (Map<String, Object> f : filtersFor(rubric)) {
            Object v = map(ad.get("props")).get(s(f.get("name")));
            if (v != null) props.add(m("name", f.get("text"), "value", s(v), "measureUnit", f.get("unit")));
        }
        for (Object o : list(ad.get("images"))) {
            Map<String, Object> up = s.uploads.get(n(map(o).get("up")));
            String url = r.base + "/api/getUserImage?id=", video = s(up.get("video"));
            images.add(m("preview", url + (n(up.get("id")) + 1), "bigFile", url + up.get("id"), "signature", map(o).get("sig"),
                    "extRef", video == null ? null : "https://www.youtube.com/watch?v=" + video));
        }
        for (Object o : list(ad.get("contacts")))
            contacts.add(m("type", map(o).get("type"), "value", map(o).get("value"), "comment", map(o).getOrDefault("comment", ""), "text", ""));
        Map<String, Object> j = m("firstId", fid, "id", ad.get("id"), "title", ad.get("title"), "text", text,
                "previewText", text.length() > 120 ? text.substring(0, 120) + "…" : text,
                "price", price > 0 ? String.format(Locale.ROOT, "%,d", price).replace(',', ' ') + " руб." : "",
                "lastPublish", ApiServer.date(time, "dd.MM.yyyy HH:mm"), "lastPublishMsec", time,
                "rubric", rubricJson(s.rubrics.get(rubric)), "adType", type(ad.get("type")), "properties", props,
                "images", images, "imagesCountText", images.isEmpty() ? null : images.size() + " фото", "contacts", contacts,
                "link", r.base + "/ad-" + fid, "address", ad.get("address"), "paid", paid, "bgColor", paid ? "#fff4d6" : null,
                "message", on ? null : "Объявление снято с публикации");
        if (ad.get("lat") != null) {
            j.put("coordinates", m("latitude", ad.get("lat"), "longitude", ad.get("lon"), "approx", false));
            j.put("zoomGoogle", 15);
        }
        Map<String, Object> client = map(ad.get("client")), owner = s.users.get(n(ad.get("user")));
        j.put("clientInfo", client != null ? m("name", client.get("name"), "clientPageUrl", client.get("page"),
                "logoUrl", r.base + "/img/client-" + fid + ".png") : m("name", owner != null ? owner.get("name") : "Частное лицо"));
        if (own) {
            String url = "/profile/manage-an?ad=" + fid + "&action=";
            List<Object> tools = new ArrayList<>(List.of(m("title", "Редактировать", "actionType", "edit", "actionUrl", fid)));
            if (Boolean.TRUE.equals(ad.get("paper")))
                tools.add(m("title", "Фото в газете", "actionType", "editPaperAd", "actionUrl", fid));
            tools.addAll(on
                    ? List.of(m("title", "Поднять объявление", "actionType", "free", "actionUrl", url + "up"),
                            m("title", "Снять объявление", "actionType", "needConfirm", "actionUrl", url + "off"),
                            m("title", "Выделить объявление", "actionType", "web", "actionUrl", r.base + "/profile/services?ad=" + fid))
                    : List.of(m("title", "Опубликовать объявление", "actionType", "free", "actionUrl", url + "on")));
            tools.add(m("title", "Статус", "actionType", "textOnly", "iconURL", "/img/tool-status.png",
                    "text", on ? "Объявление видят все посетители сайта" : "Объявление снято с публикации, его видите только вы"));
            tools.add(m("title", "Обновить", "actionType", "refresh"));
            j.put("manageTools", tools);
        } else {
            if (u == null && ad.get("user") != null)
                j.put("manageTools", List.of(m("title", "Управлять объявлением", "actionType", "login",
                        "text", "Это ваше объявление? Войдите, чтобы управлять им")));
            j.put("sendMsgForm", m("title", "Сообщение автору", "actionUrl", "/send-message?ad=" + fid, "needLogin", false,
                    "fields", List.of(Account.field("message", "input", "Сообщение", true, null, null),
                            Account.field("emailToAuthor", "input", "Ваш e-mail", false, "e-mail|singleLine", null))));
            j.put("sendClaimForm", m("title", "Жалоба на объявление", "actionUrl", "/send-claim?ad=" + fid, "needLogin", false,
                    "fields", List.of(Account.field("reason", "radio", "Причина", true, null, null, "validValues",
                                    options(List.of("Неверная рубрика", "Объявление неактуально", "Мошенничество"), "name", "value")),
                            Account.field("message", "input", "Комментарий", false, null, null))));
        }
        Map<String, Object> entry = u == null ? null : s.notepad.entryJson(n(u.get("id")), fid);
        if (entry != null) j.put("notepadAd", entry);
        return j;
    }

    Resp widget(Req r) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        for (Map<String, Object> t : children(0)) {
            Map<String, List<String>> q = new HashMap<>();
            q.put("rubric", List.of(s(t.get("id"))));
            h.append("<p><a href=\"#\" onclick=\"Android.showToast('rubric=").append(t.get("id")).append("&amp;type=")
                    .append(URLEncoder.encode("все", StandardCharsets.UTF_8)).append("');return false;\">")
                    .append(t.get("name")).append(" (").append(search(q).size()).append(")</a></p>");
        }
        return new Resp(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
