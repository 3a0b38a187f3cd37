/*
 * Part of the stand-in of the classified-ads site's API server: the user's ads, the create/edit ad
 * form and its save, generated titles, file uploads and the ad management tools.
 */
package stubserver;

import static stubserver.ApiServer.invalid;
import static stubserver.ApiServer.json;
import static stubserver.ApiServer.list;
import static stubserver.ApiServer.m;
import static stubserver.ApiServer.map;
import static stubserver.ApiServer.msg;
import static stubserver.ApiServer.n;
import static stubserver.ApiServer.ok;
import static stubserver.ApiServer.s;
import static stubserver.ApiServer.trim;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer.Req;
import stubserver.ApiServer.Resp;

final class Posting {
    private final ApiServer s;

    Posting(ApiServer s) {
        this.s = s;
    }

    private Map<String, Object> own(Req r, String fid) {
        Map<String, Object> ad = fid == null ? null : s.ads.get(fid);
        return ad != null && r.user() != null && n(ad.get("user")) == n(r.user().get("id")) ? ad : null;
    }

    Resp userAds(Req r) {
        if (r.user() == null) return json(102, m());
        boolean on = !"off".equals(r.p("type"));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> ad : s.ads.values())
            if (own(r, s(ad.get("fid"))) != null && on == Boolean.TRUE.equals(ad.get("on"))) mine.add(ad);
        mine.sort(Comparator.comparingLong(a -> -n(a.get("time"))));
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> ad : Catalog.page(mine, Math.max(1, n(r.p("page", "1"))), ApiServer.PAGE))
            l.add(s.catalog.adJson(ad, r));
        return ok(m("groups", List.of(m("selected", on, "type", "active", "name", "Активные"),
                        m("selected", !on, "type", "off", "name", "Снятые с публикации")),
                "ads", l, "pageCount", (mine.size() + ApiServer.PAGE - 1) / ApiServer.PAGE));
    }

    Resp manage(Req r) {
        if (r.user() == null) return json(102, m());
        Map<String, Object> ad = own(r, r.p("ad"));
        if (ad == null) return ApiServer.notFound();
        switch (r.p("action", "")) {
            case "off": ad.put("on", false); break;
            case "on": ad.put("on", true); break;
            case "up": ad.put("time", System.currentTimeMillis()); break;
            default: return invalid("action", "Неизвестное действие");
        }
        return ApiServer.back(r);
    }

    private static List<Object> options(List<Object> values) {
        return Catalog.options(values, "name", "value");
    }

    private Map<String, Object> fileField(Map<String, Object> ad) {
        List<Object> files = new ArrayList<>();
        for (Object o : ad == null ? List.of() : list(ad.get("images"))) {
            Map<String, Object> up = s.uploads.get(n(map(o).get("up")));
            files.add(m("codedFile", up.get("code"), "file", up.get("id"), "middleFile", n(up.get("id")) + 1,
                    "signature", map(o).get("sig"), "onlineVideoCode", up.get("video")));
        }
        return m("name", "Фотографии", "property", "files", "type", "file", "group", 1, "maxCount", 6,
                "hints", List.of("Не больше 6 фотографий"),
                "value", Json.write(m("clientId", s.token(12), "maxSignatureLength", 100, "files", files)));
    }

    Resp form(Req r) {
        Map<String, Object> u = r.user(), ad = own(r, r.p("oldAdUnifId"));
        if (u == null) return json(102, m());
        if (r.p("oldAdUnifId") != null && ad == null) return ApiServer.notFound();
        long rub = ad != null ? n(ad.get("rubric")) : n(r.p("rubric", "0"));
        Map<String, Object> rubric = s.rubrics.get(rub);
        if (rubric == null || !s.catalog.children(rub).isEmpty()) return invalid("rubric", "Выберите рубрику без подрубрик");
        Map<String, Object> props = ad == null ? new LinkedHashMap<>() : map(ad.get("props"));
        List<Object> f = new ArrayList<>();
        Map<String, Object> title = m("name", "Заголовок", "property", "title", "type", "input", "required", true,
                "maxSize", 100, "value", ad == null ? null : ad.get("title"));
        if (ad == null && rubric.get("titleFrom") != null) title.put("autoGenerateTemplate", rubric.get("titleFrom"));
        f.add(title);
        for (Map<String, Object> flt : s.catalog.filtersFor(rub)) {
            String name = s(flt.get("name")), type = s(flt.get("newType"));
            if ("price".equals(name) || "checkbox".equals(type)) continue;
            f.add(List.of("number", "date").contains(type)
                    ? m("name", flt.get("text"), "property", name, "type", "input", "contentType", "ЧИСЛО_ЦЕЛОЕ",
                    "measureUnit", flt.get("unit"), "value", s(props.get(name)))
                    : m("name", flt.get("text"), "property", name, "type", "select", "mainField", flt.get("mainField"),
                    "validValues", options(s.catalog.values(flt, props.get(flt.get("mainField")))), "value", s(props.get(name))));
        }
        f.add(m("name", "Цена", "property", "price", "type", "input", "contentType", "ЧИСЛО_ЦЕЛОЕ", "measureUnit", "руб.",
                "value", ad == null || n(ad.get("price")) == 0 ? null : s(ad.get("price"))));
        f.add(m("name", "Текст объявления", "property", "text", "type", "input", "required", true, "multipleLines", true,
                "maxSize", 3000, "value", ad == null ? null : ad.get("text")));
        Map<String, List<String>> contacts = new LinkedHashMap<>();
        if (ad != null)
            for (Object o : list(ad.get("contacts")))
                contacts.computeIfAbsent(s(map(o).get("type")), k -> new ArrayList<>()).add(contact(map(o)));
        else {
            if (u.get("phone") != null) contacts.put("phone", List.of(contact(m("value", u.get("phone")))));
            contacts.put("email", List.of(contact(m("value", u.get("email")))));
        }
        Map<String, Object> value = new LinkedHashMap<>();
        contacts.forEach((k, l) -> value.put(k, "[" + String.join("^, ", l) + "^]"));
        f.add(m("name", "Контакты", "property", "contacts", "type", "contacts", "required", true, "group", 1, "maxCount", 5,
                "validValues", List.of(m("name", "Телефон", "value", "phone"), m("name", "E-mail", "value", "email")),
                "value", Json.write(value)));
        f.add(m("name", "Адрес", "property", "address", "type", "input", "group", 1, "value", ad == null ? null : ad.get("address")));
        f.add(fileField(ad));
        if (ad == null) f.add(m("name", "Выделить цветом (50 руб.)", "property", "paid", "type", "checkBox", "group", 2));
        f.add(m("name", ad == null ? "Подать объявление" : "Сохранить", "type", "submit", "group", 2));
        return ok(m("fields", f, "hints", List.of("Объявление появится в выдаче сразу после подачи.")));
    }

    /** A contact as the contacts field reads and sends it: value^comment^auto-reply (1 or 0). */
    private static String contact(Map<String, Object> c) {
        return c.get("value") + "^" + c.getOrDefault("comment", "") + "^" + c.getOrDefault("auto", "0");
    }

    /** The rubric's select and number values from the request, with an error per bad value. */
    private Map<String, Object> props(Req r, long rub, Map<String, String> err) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (Map<String, Object> f : s.catalog.filtersFor(rub)) {
            String name = s(f.get("name")), v = trim(r.p(name));
            if (v == null || "price".equals(name) || "checkbox".equals(f.get("newType"))) continue;
            if (List.of("number", "date").contains(f.get("newType"))) {
                if (v.matches("\\d+")) props.put(name, Long.parseLong(v));
                else err.put(name, "«" + f.get("text") + "»: укажите число");
            } else {
                List<Object> allowed = s.catalog.values(f, props.get(s(f.get("mainField"))));
                if (allowed == null || allowed.contains(v)) props.put(name, v);
                else err.put(name, "«" + f.get("text") + "»: выберите значение из списка");
            }
        }
        return props;
    }

    private static String title(Map<String, Object> rubric, Map<String, Object> props) {
        List<String> parts = new ArrayList<>();
        for (Object k : rubric == null || rubric.get("titleFrom") == null ? List.of() : list(rubric.get("titleFrom")))
            if (props.get(s(k)) != null) parts.add(s(props.get(s(k))));
        return String.join(" ", parts);
    }

    Resp title(Req r) {
        long rub = n(r.p("rubric", "0"));
        return ok(m("title", title(s.rubrics.get(rub), props(r, rub, new LinkedHashMap<>()))));
    }

    Resp save(Req r) {
        Map<String, Object> u = r.user();
        if (u == null && r.p("username") != null) r.ses.user = u = s.account.check(r.p("username"), r.p("bpass"));
        if (u == null)
            return json(102, m("title", "Вход", "text", "Войдите, чтобы подать объявление", "actionUrl", "/post/save-an",
                    "fields", List.of(Account.field("username", "input", "E-mail или телефон", true, "singleLine", null),
                            Account.field("bpass", "input", "Пароль", true, "password|singleLine", null)),
                    "messages", r.p("username") == null ? null : List.of(m("field", "bpass", "message", "Неверный логин или пароль"))));
        Map<String, Object> old = own(r, r.p("oldAdUnifId"));
        if (r.p("oldAdUnifId") != null && old == null) return ApiServer.notFound();
        long rub = n(r.p("rubric", "0"));
        Map<String, Object> rubric = s.rubrics.get(rub);
        Map<String, String> err = new LinkedHashMap<>();
        if (rubric == null || !s.catalog.children(rub).isEmpty()) err.put("rubric", "Выберите рубрику без подрубрик");
        if (s.catalog.type(r.p("type")) == null) err.put("type", "Выберите тип объявления");
        Map<String, Object> props = props(r, rub, err);
        String title = trim(r.p("title")), text = trim(r.p("text")), price = trim(r.p("price"));
        if (title == null) title = trim(title(rubric, props));
        if (title == null) err.put("title", "Укажите заголовок");
        if (text == null) err.put("text", "Введите текст объявления");
        if (price != null && !price.matches("\\d+")) err.put("price", "Цена указывается числом");
        List<Object> contacts = new ArrayList<>(), images = new ArrayList<>();
        for (String type : List.of("phone", "email"))
            for (String v : r.all(type)) {
                String[] parts = v.split("\\^", -1); // value^comment^auto-reply^
                String c = trim(parts[0]);
                if (c == null) continue;
                if ("email".equals(type) && !ApiServer.isEmail(c)) err.put("contacts", "Неверный e-mail: " + c);
                contacts.add(m("type", type, "value", c, "comment", parts.length > 1 ? parts[1].trim() : "",
                        "auto", parts.length > 2 && "1".equals(parts[2].trim()) ? "1" : "0"));
            }
        if (contacts.isEmpty()) err.put("contacts", "Укажите хотя бы один контакт");
        List<String> files = r.all("files[]"), sigs = r.all("signatures[]");
        for (int i = 0; i < files.size(); i++) {
            Map<String, Object> up = s.codes.get(files.get(i));
            if (up == null) err.put("files", "Файл не найден, загрузите его ещё раз");
            else images.add(m("up", up.get("id"), "sig", i < sigs.size() ? sigs.get(i).trim() : ""));
        }
        if (!err.isEmpty()) return invalid(err);
        Map<String, Object> ad = old;
        if (ad == null) {
            long id = s.nextAd++;
            ad = m("id", id, "fid", "9" + id, "user", u.get("id"), "on", true, "time", System.currentTimeMillis());
            s.ads.put("9" + id, ad);
        }
        ad.put("rubric", rub);
        ad.put("type", r.p("type"));
        ad.put("title", title);
        ad.put("text", text);
        ad.put("price", price == null ? 0 : Long.parseLong(price));
        ad.put("props", props);
        ad.put("contacts", contacts);
        ad.put("images", images);
        if (trim(r.p("address")) != null) ad.put("address", trim(r.p("address")));
        else ad.remove("address");
        if (old == null && "true".equals(r.p("paid")))
            return json(106, m("url", r.base + "/profile/services?ad=" + ad.get("fid")));
        return ok(m("adId", ad.get("fid"), "messages",
                msg(old == null ? "Объявление «" + title + "» опубликовано" : "Изменения сохранены")));
    }

    Resp upload(Req r) {
        String ct = r.h.getOrDefault("content-type", ""), client = r.p("clientId"), video = trim(r.p("onlineVideoCode"));
        byte[] bytes = null;
        if (ct.startsWith("multipart/form-data")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9);
            bytes = ApiServer.part(r.body, boundary, "file");
            byte[] id = ApiServer.part(r.body, boundary, "clientId");
            if (id != null) client = new String(id, StandardCharsets.UTF_8);
        }
        if ((bytes == null || bytes.length == 0) && video == null) return invalid("file", "Файл не получен");
        Map<String, Object> up = s.upload(bytes == null || bytes.length == 0 ? null : bytes, video, client);
        return ok(m("codedFile", up.get("code"), "file", up.get("id"), "middleFile", n(up.get("id")) + 1, "onlineVideoCode", video));
    }

    Resp editFiles(Req r) {
        if (r.user() == null) return json(102, m());
        Map<String, Object> ad = own(r, r.p("ad"));
        if (ad == null) return ApiServer.notFound();
        return ok(m("fields", List.of(fileField(ad), m("name", "Сохранить", "type", "submit"))));
    }

    Resp updateFiles(Req r) {
        if (r.user() == null) return json(102, m());
        Map<String, Object> ad = own(r, r.p("ad"));
        if (ad == null) return ApiServer.notFound();
        List<Object> images = new ArrayList<>();
        for (String code : r.all("files")) {
            Map<String, Object> up = s.codes.get(code);
            if (up == null) return invalid("files", "Файл не найден, загрузите его ещё раз");
            images.add(m("up", up.get("id"), "sig", r.p("signatures(" + code + ")", "").trim()));
        }
        ad.put("images", images);
        return ApiServer.back(r);
    }
}
