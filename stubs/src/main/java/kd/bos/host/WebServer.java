// Stand-in host: serves the web API over HTTP on 127.0.0.1 (port from the system property kd.host.port,
// a free one by default). POST <url>/kapi/webapi/<formId> with a JSON body runs the web-API plug-in that the
// form's metadata names ("webApiPlugins") in the account of the header accountId, as the user whose phone
// is the header user (sign-in is not rebuilt), and answers its ApiResult as JSON.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class WebServer {
    private static HttpServer server;

    private WebServer() {
    }

    /** The address of the server, started on first use. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("kd.host.port", 0)), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/ierp/kapi/webapi/", WebServer::webApi);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp";
    }

    /** Works in the account of the request, as its user. */
    static void signIn(HttpExchange exchange) {
        RequestContext context = new RequestContext();
        context.setAccountId(exchange.getRequestHeaders().getFirst("accountId"));
        RequestContext.set(context);
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
            new QFilter("phone", "=", exchange.getRequestHeaders().getFirst("user")).toArray());
        context.setCurrUserId(user == null ? 0L : user.getLong("id"));
    }

    static void answer(HttpExchange exchange, Object result) throws IOException {
        byte[] body = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static void webApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String formId = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> params = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ApiResult result;
        try {
            signIn(exchange);
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) Metadata.plugins(Metadata.json(formId).getJSONArray("webApiPlugins")).get(0);
            result = plugin.doCustomService(params);
        } catch (RuntimeException e) {
            result = new ApiResult();
            result.setErrorCode("500");
            result.setMessage(e.getMessage());
        }
        answer(exchange, result);
    }
}
