/*
 * Stand-in for the pharmacy chain's shop server (the real one can't be had here). It answers the
 * app's POSTs on /appapi/index.php from the data file it ships with (shop-data.json: sections,
 * products with price and stock per branch, branches with towns, pharmacies, users) and keeps
 * sessions (by the PHPSESSID cookie), stock and orders in memory. Product images are served from
 * /img/. The SMS it would send is written to its log. Run alone: see README.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    /** The secret DialogLogin adds to the phone for its md5 key. */
    static final String LOGIN_SECRET = "YOUR_SECRET_KEY";
    /** The token ViewFormCallBack adds to e-mail and message for its md5 signature. */
    static final String FEEDBACK_TOKEN = "FEEDBACK_SECRET_PLACEHOLDER";

    private final HttpServer http;
    private final JSONObject data;
    private final byte[] image;
    /** Session id to the logged-in user's id, or "" for none. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();

    public ShopServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        image = Files.readAllBytes(new File(dataFile.getParentFile(), "product.png").toPath());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/appapi/index.php", this::api);
        http.createContext("/img/", this::image);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/shop-data.json");
        new ShopServer(dataFile, port);
        System.out.println("shop server stand-in: http://127.0.0.1:" + port + "/appapi/index.php");
    }

    private void image(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        send(exchange, image);
    }

    private void api(HttpExchange exchange) throws IOException {
        String session = cookie(exchange, "PHPSESSID");
        if (session == null || session.equals("null")) {
            session = UUID.randomUUID().toString().replace("-", "");
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "geoip_data=" + data.optString("geoip", "0") + "; Path=/");
        }
        if (!sessions.containsKey(session))
            sessions.put(session, "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isEmpty()) {
            // the app's first, bodiless contact only collects the cookies
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        JSONObject responses = new JSONObject();
        try {
            JSONObject subrequests = new JSONObject(body).getJSONObject("subrequests");
            for (Iterator<String> actions = subrequests.keys(); actions.hasNext(); ) {
                String action = actions.next();
                responses.put(action, answer(action, subrequests.optJSONObject(action), session));
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            send(exchange, new JSONObject().put("responses", responses).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name))
                    return nameValue[1];
            }
        return null;
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String action, JSONObject param, String session) throws JSONException {
        if (param == null)
            param = new JSONObject();
        String user = sessions.get(session);
        switch (action) {
            case "catalog/sections":
                return ok(data.getJSONArray("sections"));
            case "catalog/products":
                return products(param);
            case "catalog/product": {
                JSONObject product = find("products", param.optString("id"));
                JSONObject stock = product == null ? null : product.getJSONObject("branches").optJSONObject(param.optString("branch"));
                return stock == null ? fail("Товар не найден в выбранном регионе") : ok(product(product, stock));
            }
            case "catalog/search":
                return search(param);
            case "branch/list": {
                JSONArray branches = new JSONArray();
                for (JSONObject branch : list("branches"))
                    branches.put(new JSONObject(branch, new String[]{"id", "title", "minOrderSum", "isCity"}));
                return ok(branches);
            }
            case "branch/towns": {
                JSONObject branch = find("branches", param.optString("branch"));
                return branch == null ? fail("Регион не найден") : ok(branch.getJSONArray("towns"));
            }
            case "pharmacy/nearest":
                return nearest(param.getDouble("latitude"), param.getDouble("longitude"));
            case "pharmacy/search": {
                String query = param.optString("query").toLowerCase();
                JSONArray found = new JSONArray();
                for (JSONObject pharmacy : list("pharmacies"))
                    if (pharmacy.getString("branch").equals(param.optString("branch"))
                            && (pharmacy.getString("name") + " " + pharmacy.getString("address")).toLowerCase().contains(query))
                        found.put(pharmacy);
                return ok(found);
            }
            case "pharmacy/last": {
                if (user.isEmpty())
                    return fail("Войдите, чтобы увидеть ваши аптеки");
                JSONArray last = new JSONArray();
                List<String> seen = new ArrayList<String>();
                for (JSONObject order : orders)
                    if (order.getString("user").equals(user) && !seen.contains(order.getString("pharmacyId"))) {
                        seen.add(order.getString("pharmacyId"));
                        last.put(find("pharmacies", order.getString("pharmacyId")));
                    }
                return ok(last);
            }
            case "auth/login":
                return login(param, session);
            case "auth/user":
                return user.isEmpty() ? fail("Пользователь не авторизован") : ok(userInfo(find("users", user)));
            case "auth/logout":
                sessions.put(session, "");
                return ok(JSONObject.NULL);
            case "auth/sendPassword": {
                JSONObject known = userByPhone(param.optString("phone"));
                if (known == null)
                    return fail("Телефон не найден");
                System.out.println("SMS to " + known.getString("phone") + ": ваш пароль " + known.getString("password"));
                return ok(JSONObject.NULL);
            }
            case "order/create":
                return user.isEmpty() ? fail("Войдите, чтобы оформить заказ") : createOrder(param, user);
            case "order/history":
                return history(param, user);
            case "feedback/send": {
                String email = param.optString("email");
                String message = param.optString("message");
                if (!email.contains("@") || message.isEmpty() || !md5(email + message + FEEDBACK_TOKEN).equals(param.optString("md5Hash")))
                    return fail("Сообщение не принято");
                System.out.println("feedback from " + email + ": " + message);
                return ok(JSONObject.NULL);
            }
            default:
                return fail("Неизвестное действие " + action);
        }
    }

    private JSONObject products(JSONObject param) throws JSONException {
        String branch = param.optString("branch");
        String section = param.getJSONObject("filter").optString("section");
        final boolean byPrice = param.optJSONObject("order") != null && param.getJSONObject("order").has("price");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject product : list("products")) {
            JSONObject stock = product.getJSONObject("branches").optJSONObject(branch);
            if (stock != null && product.getString("section").equals(section))
                found.add(product(product, stock));
        }
        found.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return byPrice ? Double.compare(b.optDouble("price"), a.optDouble("price"))
                        : Integer.compare(a.optInt("popularity"), b.optInt("popularity"));
            }
        });
        return ok(page(found, param.optInt("offset"), param.optInt("limit", 10)));
    }

    private JSONObject search(JSONObject param) throws JSONException {
        String query = param.optString("query").toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject product : list("products"))
            if (!query.isEmpty() && product.getString("name").toLowerCase().contains(query))
                found.add(product(product, null));
        return ok(page(found, param.optInt("offset"), param.optInt("limit", 20)));
    }

    private static JSONArray page(List<JSONObject> items, int offset, int limit) {
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++)
            page.put(items.get(i));
        return page;
    }

    /** The product as the app reads it; with a branch's stock, also its price and amount there. */
    private JSONObject product(JSONObject product, JSONObject stock) throws JSONException {
        JSONObject answer = new JSONObject(product, new String[]{"id", "name", "vendor", "substances", "about", "tabs", "popularity"});
        String url = "http://127.0.0.1:" + port() + "/img/" + product.getString("id");
        answer.put("image", new JSONObject().put("small", url + ".png").put("full", url + "-full.png"));
        if (stock != null)
            answer.put("price", stock.getString("price")).put("priceOld", stock.getString("priceOld"))
                    .put("amount", Integer.toString(stock.getInt("amount")));
        return answer;
    }

    private JSONObject nearest(double latitude, double longitude) throws JSONException {
        List<JSONObject> pharmacies = list("pharmacies");
        final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
        for (JSONObject pharmacy : pharmacies)
            distance.put(pharmacy, metres(latitude, longitude, pharmacy.getDouble("latitude"), pharmacy.getDouble("longitude")));
        pharmacies.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        return ok(page(pharmacies, 0, 10));
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(h));
    }

    private JSONObject login(JSONObject param, String session) throws JSONException {
        String phone = param.optString("phone");
        if (!md5(phone + LOGIN_SECRET).equals(param.optString("key")))
            return fail("Неверный ключ запроса");
        JSONObject known = userByPhone(phone);
        if (known == null || !known.getString("password").equals(param.optString("password")))
            return fail("Неверный телефон или пароль");
        sessions.put(session, known.getString("id"));
        return ok(userInfo(known));
    }

    private JSONObject createOrder(JSONObject param, String user) throws JSONException {
        String branch = param.optString("branch");
        JSONObject pharmacy = find("pharmacies", param.optString("pharmacyId"));
        if (pharmacy == null || !pharmacy.getString("branch").equals(branch))
            return fail("Аптека не найдена в выбранном регионе");
        JSONArray positions = param.optJSONArray("positions");
        if (positions == null || positions.length() == 0)
            return fail("Заказ пуст");
        JSONArray messages = new JSONArray();
        for (int i = 0; i < positions.length(); i++) {
            JSONObject position = positions.getJSONObject(i);
            JSONObject product = find("products", position.optString("productId"));
            JSONObject stock = product == null ? null : product.getJSONObject("branches").optJSONObject(branch);
            if (stock == null)
                messages.put("Товар " + position.optString("productId") + " не продаётся в регионе");
            else if (stock.getInt("amount") < position.getInt("count"))
                messages.put(product.getString("name") + ": в наличии " + stock.getInt("amount"));
        }
        if (messages.length() > 0)
            return new JSONObject().put("status", "fail").put("messages", messages);
        JSONArray products = new JSONArray();
        double sum = 0;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject position = positions.getJSONObject(i);
            JSONObject product = find("products", position.getString("productId"));
            JSONObject stock = product.getJSONObject("branches").getJSONObject(branch);
            stock.put("amount", stock.getInt("amount") - position.getInt("count"));
            sum += position.getInt("count") * stock.getDouble("price");
            products.put(new JSONObject().put("count", position.getString("count"))
                    .put("data", product(product, stock)));
        }
        JSONObject point = new JSONObject(pharmacy, new String[]{"name", "address", "phone"});
        JSONObject order = new JSONObject().put("id", Integer.toString(orders.size() + 1)).put("user", user)
                .put("number", "А-" + (1001 + orders.size())).put("date", new SimpleDateFormat("dd.MM.yyyy").format(new Date()))
                .put("sum", String.format(Locale.US, "%.2f", sum)).put("status", "N").put("items", new JSONObject())
                .put("pharmacyId", pharmacy.getString("id")).put("pharmacy", point).put("products", products);
        orders.add(order);
        return ok(new JSONObject().put("orderNumber", order.getString("number")).put("date", order.getString("date")).put("pharmacy", point));
    }

    private JSONObject history(JSONObject param, String user) throws JSONException {
        JSONObject filter = param.optJSONObject("filter");
        if (user.isEmpty() || filter == null || !user.equals(filter.optString("user")))
            return fail("Пользователь не авторизован");
        List<JSONObject> own = new ArrayList<JSONObject>();
        for (JSONObject order : orders)
            if (order.getString("user").equals(user))
                own.add(0, order);
        return ok(page(own, param.optInt("offset"), param.optInt("limit", 10)));
    }

    private JSONObject userByPhone(String phone) throws JSONException {
        for (JSONObject user : list("users"))
            if (user.getString("phone").equals(phone))
                return user;
        return null;
    }

    private static JSONObject userInfo(JSONObject user) throws JSONException {
        return new JSONObject(user, new String[]{"id", "name", "phone"});
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String name, String id) throws JSONException {
        for (JSONObject item : list(name))
            if (item.getString("id").equals(id))
                return item;
        return null;
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("status", "ok").put("result", result).put("messages", new JSONArray());
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", "fail").put("messages", new JSONArray().put(message));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
