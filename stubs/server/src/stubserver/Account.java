/*
 * Part of the stand-in of the classified-ads site's API server: login and session, registration,
 * password recovery, profile, saved searches, messages to authors/friends/webmaster, devices.
 */
package stubserver;

import static stubserver.ApiServer.invalid;
import static stubserver.ApiServer.isEmail;
import static stubserver.ApiServer.json;
import static stubserver.ApiServer.m;
import static stubserver.ApiServer.msg;
import static stubserver.ApiServer.n;
import static stubserver.ApiServer.ok;
import static stubserver.ApiServer.one;
import static stubserver.ApiServer.s;
import static stubserver.ApiServer.trim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer.Req;
import stubserver.ApiServer.Resp;

/**
 * Keeps accounts, saved searches and messages only in the server's in-memory maps, so they live as
 * long as the process does, unlike on the site. Nothing it reports as sent leaves the process:
 * recovery codes and passwords go through the server's sent() call, and messages, claims and notes
 * to friends or the webmaster are only appended to the server's mail list.
 */
final class Account {
    private final ApiServer s;

    Account(ApiServer s) {
        this.s = s;
    }

    /** A form field (SimpleFormField / ContactFormField shape), with optional extra key/value pairs. */
    static Map<String, Object> field(String property, String type, String text, boolean required, String contentType,
                                     Object value, Object... extra) {
        Map<String, Object> f = m("property", property, "type", type, "text", text, "required", required,
                "contentType", contentType, "value", value, "forAuth", "email".equals(property) ? true : null);
        for (int i = 0; i < extra.length; i += 2) if (extra[i + 1] != null) f.put((String) extra[i], extra[i + 1]);
        return f;
    }

    static Map<String, Object> captchaField() {
        return field("imageCode", "captcha", "Код с картинки", true, "singleLine", null, "url", "/create-image");
    }

    /** Checks the code of the session's last captcha image; each image is good for one check. */
    private boolean captchaOk(Req r) {
        String c = r.ses.captcha;
        r.ses.captcha = null;
        return c != null && c.equals(trim(r.p("imageCode")));
    }

    private static String digits(Object v) {
        return v == null ? "" : s(v).replaceAll("\\D", "");
    }

    Map<String, Object> find(String login) {
        if (login == null) return null;
        for (Map<String, Object> u : s.users.values())
            if (login.equalsIgnoreCase(s(u.get("email")))
                    || !login.contains("@") && !digits(login).isEmpty() && digits(login).equals(digits(u.get("phone"))))
                return u;
        return null;
    }

    Map<String, Object> check(String login, String pass) {
        Map<String, Object> u = find(trim(login));
        return u != null && pass != null && pass.equals(u.get("password")) ? u : null;
    }

    private static String ldCookie(Map<String, Object> u) {
        return "Set-Cookie: ld=" + u.get("id") + u.get("code") + "; Path=/; Max-Age=31536000";
    }

    Resp logged(Req r) {
        Map<String, Object> u = r.user();
        return u == null ? json(102, m("currentAppBuild", s.appBuild))
                : ok(m("id", u.get("id"), "email", u.get("email"), "code", u.get("code"), "currentAppBuild", s.appBuild));
    }

    Resp login(Req r) {
        String name = trim(r.p("username"));
        Map<String, Object> u = check(name, r.p("bpass"));
        if (u == null)
            return name == null ? invalid("username", "Введите e-mail или телефон") : invalid("bpass", "Неверный логин или пароль");
        r.ses.user = u;
        Resp x = ok(m("email", u.get("email"), "id", u.get("id"), "code", u.get("code")));
        if ("on".equals(r.p("saveToCookie"))) x.headers.add(ldCookie(u));
        return x;
    }

    Resp register(Req r) {
        if (!"POST".equals(r.method))
            return ok(m("fields", List.of(field("email", "input", "E-mail", true, "e-mail|singleLine", null),
                    field("password", "input", "Пароль", true, "password|singleLine", null, "comment", "Не короче 6 символов"),
                    field("name", "input", "Имя", false, "singleLine", null),
                    field("phone", "input", "Телефон", false, "singleLine", null), captchaField())));
        String email = trim(r.p("email")), pass = r.p("password");
        Map<String, String> err = new LinkedHashMap<>();
        if (!isEmail(email)) err.put("email", "Укажите правильный e-mail");
        else if (find(email) != null) err.put("email", "Этот e-mail уже зарегистрирован");
        if (pass == null || pass.length() < 6) err.put("password", "Пароль должен быть не короче 6 символов");
        if (!captchaOk(r)) err.put("imageCode", "Неверный код с картинки");
        if (!err.isEmpty()) return invalid(err);
        long id = s.nextUser++;
        Map<String, Object> u = m("id", id, "email", email, "password", pass, "name", trim(r.p("name")), "phone", trim(r.p("phone")),
                "code", ApiServer.sha(id + ":" + email + ":" + s.token(8)));
        s.users.put(id, u);
        r.ses.user = u;
        Resp x = ok(m("messages", msg("Регистрация завершена. Вы вошли как " + email)));
        x.headers.add(ldCookie(u));
        return x;
    }

    Resp recover(Req r) {
        if (!"POST".equals(r.method))
            return ok(m("fields", List.of(field("login", "input", "E-mail или телефон", true, "singleLine", null), captchaField())));
        String login = trim(r.p("login"));
        Map<String, Object> u = find(login);
        Map<String, String> err = new LinkedHashMap<>();
        if (u == null) err.put("login", "Пользователь не найден");
        if (!captchaOk(r)) err.put("imageCode", "Неверный код с картинки");
        if (!err.isEmpty()) return invalid(err);
        if (!login.contains("@")) {
            // The code is always four digits (1000 to 9999). No SMS is sent, unlike on the site:
            // sent() only records the code for lastCode() and prints it.
            String code = String.valueOf(1000 + s.random.nextInt(9000));
            u.put("smsCode", code);
            s.sent(code, "SMS to " + u.get("phone") + ": code " + code);
            return ok(m("recoveryType", "phone", "contactId", u.get("id")));
        }
        String pass = s.token(8);
        u.put("password", pass);
        s.sent(pass, "mail to " + u.get("email") + ": new password " + pass);
        return ok(m("messages", msg("Новый пароль отправлен на " + u.get("email"))));
    }

    Resp showConfirm(Req r) {
        Map<String, Object> u = s.users.get(n(r.p("contact")));
        if (u == null) return ApiServer.notFound();
        return ok(m("recoveryType", "contact", "fields", List.of(field("contact", "hidden", null, false, null, s(u.get("id"))),
                field("code", "input", "Код из SMS", true, "singleLine", null),
                field("password", "input", "Новый пароль", true, "password|singleLine", null))));
    }

    Resp confirm(Req r) {
        Map<String, Object> u = s.users.get(n(r.p("contact")));
        String pass = r.p("password");
        Map<String, String> err = new LinkedHashMap<>();
        if (u == null || u.get("smsCode") == null || !u.get("smsCode").equals(trim(r.p("code")))) err.put("code", "Неверный код");
        if (pass == null || pass.length() < 6) err.put("password", "Пароль должен быть не короче 6 символов");
        if (!err.isEmpty()) return invalid(err);
        u.remove("smsCode");
        u.put("password", pass);
        r.ses.user = u;
        return ok(m("recoveryType", "password", "messages", msg("Пароль изменён")));
    }

    Resp profile(Req r) {
        Map<String, Object> u = r.user();
        if (u == null) return json(102, m());
        return ok(m("fields", List.of(field("email", "input", "E-mail", true, "e-mail|singleLine", u.get("email")),
                field("name", "input", "Имя", false, "singleLine", u.get("name")),
                field("phone", "input", "Телефон", false, "singleLine", u.get("phone")),
                field("password", "input", "Новый пароль", false, "password|singleLine", null, "comment", "Оставьте пустым, чтобы не менять"))));
    }

    Resp saveProfile(Req r) {
        Map<String, Object> u = r.user();
        if (u == null) return json(102, m());
        String email = trim(r.p("email")), pass = r.p("password");
        Map<String, String> err = new LinkedHashMap<>();
        Map<String, Object> other = find(email);
        if (!isEmail(email)) err.put("email", "Укажите правильный e-mail");
        else if (other != null && other != u) err.put("email", "Этот e-mail уже зарегистрирован");
        if (pass != null && !pass.isEmpty() && pass.length() < 6) err.put("password", "Пароль должен быть не короче 6 символов");
        if (!err.isEmpty()) return invalid(err);
        u.put("email", email);
        u.put("name", trim(r.p("name")));
        u.put("phone", trim(r.p("phone")));
        if (pass != null && !pass.isEmpty()) u.put("password", pass);
        return ok(m("messages", msg("Данные сохранены")));
    }

    // ---- saved searches ----

    private static Map<String, List<String>> query(Object urlParams) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        String p = s(urlParams);
        ApiServer.parseQuery(p.startsWith("?") ? p.substring(1) : p, q);
        return q;
    }

    /** The parameters that make a search, sorted; a type that is no ad type (все = all) restricts nothing. */
    private String canon(Map<String, List<String>> q) {
        List<String> l = new ArrayList<>();
        q.forEach((k, vs) -> {
            if (!List.of("apiVersion", "page", "parentRubric").contains(k))
                for (String v : vs) if (!v.isEmpty() && !("type".equals(k) && s.catalog.type(v) == null)) l.add(k + "=" + v);
        });
        Collections.sort(l);
        return String.join("&", l);
    }

    private Map<String, Object> groupJson(Map<String, Object> sf) {
        Map<String, List<String>> q = query(sf.get("urlParams"));
        List<Map<String, Object>> found = s.catalog.search(q);
        long used = n(sf.get("used")), rid = n(sf.get("rubricId") != null ? sf.get("rubricId") : one(q, "rubric"));
        Map<String, Object> rub = s.rubrics.get(rid);
        return m("id", sf.get("id"), "name", sf.get("name"), "urlParams", sf.get("urlParams"),
                "rubric", rub == null ? null : s.catalog.rubricJson(rub), "rubricPath", rub == null ? "Все рубрики" : s.catalog.path(rid),
                "createDate", ApiServer.date(n(sf.get("created")), "dd.MM.yyyy"), "lastUsingDate", ApiServer.date(used, "dd.MM.yyyy"),
                "device", sf.get("device"), "allAdsCount", found.size(),
                "newAdsCount", found.stream().filter(a -> n(a.get("time")) > used).count(), "subscribeType", sf.get("subscribeType"));
    }

    Resp savedFilters(Req r, String op) {
        Map<String, Object> u = r.user();
        if (u == null) return json(102, m());
        long now = System.currentTimeMillis();
        List<Map<String, Object>> mine = new ArrayList<>();
        Map<String, Object> sf = null;
        for (Map<String, Object> x : s.savedFilters) {
            if (n(x.get("user")) != n(u.get("id"))) continue;
            mine.add(x);
            if (n(x.get("id")) == n(r.p("oldSaveFiltersId"))) sf = x;
        }
        switch (op) {
            case "show-saved-filters": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> x : mine) l.add(groupJson(x));
                return ok(m("savedFilters", l));
            }
            case "check-saved-filters-exists":
                for (Map<String, Object> x : mine)
                    if (canon(r.q).equals(canon(query(x.get("urlParams"))))) return ok(m("savedFiltersGroup", groupJson(x)));
                return ok(m());
            case "save-filters": {
                String name = trim(r.p("name")), params = r.p("urlParams", "?");
                if (name == null) return invalid("name", "Укажите название поиска");
                for (Map<String, Object> x : mine)
                    if (canon(query(params)).equals(canon(query(x.get("urlParams")))))
                        return invalid("name", "Этот поиск уже сохранён: " + x.get("name"));
                sf = m("id", s.nextFilter++, "user", u.get("id"), "name", name, "urlParams", params, "rubricId", r.p("rubricId"),
                        "device", r.p("device", "ANDROID"), "subscribeType", n(r.p("subscribeType", "0")), "created", now, "used", now);
                s.savedFilters.add(sf);
                return ok(m("savedFiltersGroup", groupJson(sf)));
            }
        }
        if (sf == null) return invalid("oldSaveFiltersId", "Сохранённый поиск не найден");
        switch (op) {
            case "edit-saved-filters":
                if (trim(r.p("name")) == null) return invalid("name", "Укажите название поиска");
                sf.put("name", trim(r.p("name")));
                sf.put("subscribeType", n(r.p("subscribeType", "0")));
                return ok(m("savedFiltersGroup", groupJson(sf)));
            case "change-saved-filters-using-date":
                sf.put("used", now);
                return ok(m());
            default:
                s.savedFilters.remove(sf);
                return ok(m());
        }
    }

    // ---- messages ----

    private Map<String, Object> adFor(Req r) {
        Map<String, Object> ad = s.ads.get(r.p("ad", r.p("adId", "")));
        for (Map<String, Object> a : s.ads.values()) if (ad == null && s(a.get("id")).equals(r.p("adId"))) ad = a;
        return ad;
    }

    private void store(Object to, Object ad, String from, String text, String kind) {
        s.mail.add(m("to", to, "ad", ad, "from", from, "text", text, "kind", kind, "time", System.currentTimeMillis()));
    }

    Resp sendMessage(Req r) {
        Map<String, Object> ad = adFor(r), u = r.user();
        if (ad == null) return ApiServer.notFound();
        String text = trim(r.p("message")), from = u != null ? s(u.get("email")) : trim(r.p("emailToAuthor"));
        if (text == null) return invalid("message", "Введите текст сообщения");
        if (!isEmail(from))
            return json(102, m("title", "Ваш e-mail", "text", "Войдите или укажите e-mail, на который автор ответит",
                    "actionUrl", "/send-message?ad=" + ad.get("fid"), "needLogin", false,
                    "fields", List.of(field("emailToAuthor", "input", "Ваш e-mail", true, "e-mail|singleLine", null)),
                    "messages", from == null ? null : List.of(m("field", "emailToAuthor", "message", "Неверный e-mail"))));
        store(ad.get("user"), ad.get("fid"), from, text, "message");
        return ok(m());
    }

    Resp sendClaim(Req r) {
        Map<String, Object> ad = adFor(r);
        if (ad == null) return ApiServer.notFound();
        String reason = trim(r.p("reason"));
        if (reason == null) return invalid("reason", "Выберите причину жалобы");
        store(null, ad.get("fid"), r.user() == null ? null : s(r.user().get("email")), reason + ". " + r.p("message", ""), "claim");
        return ok(m());
    }

    Resp friendForm() {
        return ok(m("title", "Отправить другу", "actionUrl", "/send-message-friend", "needLogin", false,
                "fields", List.of(field("emailFriend", "input", "E-mail друга", true, "e-mail|singleLine", null),
                        field("message", "input", "Сообщение", false, null, null), captchaField())));
    }

    Resp sendFriend(Req r) {
        Map<String, Object> ad = adFor(r);
        Map<String, String> err = new LinkedHashMap<>();
        if (ad == null) err.put("adId", "Объявление не найдено");
        if (!isEmail(trim(r.p("emailFriend")))) err.put("emailFriend", "Укажите правильный e-mail");
        if (!captchaOk(r)) err.put("imageCode", "Неверный код с картинки");
        if (!err.isEmpty()) return invalid(err);
        // The friend gets no mail, unlike on the site: the note is only stored in the server's
        // mail list, where newCount never counts it because its kind is not "message".
        store(null, ad.get("fid"), trim(r.p("emailFriend")), r.p("message", ""), "friend");
        return ok(m());
    }

    Resp sendWebmaster(Req r) {
        Map<String, String> err = new LinkedHashMap<>();
        String email = trim(r.p("email"));
        if (trim(r.p("message")) == null) err.put("message", "Введите сообщение");
        if (trim(r.p("name")) == null) err.put("name", "Представьтесь, пожалуйста");
        if (email != null && !isEmail(email)) err.put("email", "Укажите правильный e-mail");
        if (!captchaOk(r)) err.put("imageCode", "Неверный код с картинки");
        if (!err.isEmpty()) return invalid(err);
        store(null, null, email, trim(r.p("name")) + ": " + trim(r.p("message")), "webmaster");
        return ok(m());
    }

    Resp device(Req r) {
        String token = trim(r.p("token"));
        if (token == null) return invalid("token", "Нет токена устройства");
        // Only the token, the logged-in user's id and the app version are kept, under the token.
        // This stub never sends anything to a registered device.
        s.devices.put(token, m("user", r.user() == null ? null : r.user().get("id"), "appVersion", r.p("appVersion")));
        return ok(m("messages", List.of("Устройство зарегистрировано")));
    }

    Resp newCount(Req r) {
        Map<String, Object> u = r.user();
        if (u == null) return json(102, m());
        Map<String, Object> byAd = new LinkedHashMap<>();
        long total = 0;
        // Unlike on the site, nothing here marks a message as read. So every "message" ever stored
        // for this user counts, totalled per ad fid, however long ago it came.
        for (Map<String, Object> x : s.mail)
            if ("message".equals(x.get("kind")) && x.get("to") != null && n(x.get("to")) == n(u.get("id"))) {
                byAd.merge(s(x.get("ad")), 1L, (a, b) -> n(a) + n(b));
                total++;
            }
        return ok(m("countProfile", total, "countUser", byAd));
    }
}
