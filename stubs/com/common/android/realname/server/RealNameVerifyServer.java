/*
 * A stand-in for the outside real-name verification service (not the real service): a small
 * JDK HttpServer that answers from the request alone. A form POST with "name" and "idcard" gets
 * {"respCode":"0000","respMessage":...,"age":"<years since the ID's birth date>"} when the name is
 * given and the ID is well formed (17 digits and a digit or 'X', a real birth date that is not in
 * the future, the ISO 7064 mod 11-2 check character); otherwise {"respCode":"0001", a refusal
 * message, "age":""}. It knows no people.
 * Run: java -cp target/classes com.common.android.realname.server.RealNameVerifyServer [port]
 */
package com.common.android.realname.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

public class RealNameVerifyServer {

    /** Starts on 127.0.0.1 at the port (0 = any free one); the address is server.getAddress(). */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] answer = answer(form.get("name"), form.get("idcard")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static String answer(String name, String id) {
        if (name == null || name.trim().isEmpty()) {
            return refusal("姓名为空");
        }
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return refusal("身份证号码格式错误");
        }
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return refusal("身份证号码出生日期错误");
        }
        if (birthday.isAfter(LocalDate.now())) {
            return refusal("身份证号码出生日期错误");
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if (id.charAt(17) != "10X98765432".charAt(sum % 11)) {
            return refusal("身份证号码校验位错误");
        }
        int age = Period.between(birthday, LocalDate.now()).getYears();
        return "{\"respCode\":\"0000\",\"respMessage\":\"身份证信息匹配\",\"age\":\"" + age + "\"}";
    }

    private static String refusal(String message) {
        return "{\"respCode\":\"0001\",\"respMessage\":\"" + message + "\",\"age\":\"\"}";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Real-name verification stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/verify");
    }
}
