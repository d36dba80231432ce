// Stand-in host: serves the web API over HTTP on 127.0.0.1 (port from the system property kd.host.port,
// a free one by default). POST <url>/kapi/webapi/<formId> with a JSON body runs the web-API plug-in that the
// form's metadata names ("webApiPlugins") in the account of the header accountId, as the user whose phone
// is the header user (sign-in is not rebuilt), and answers its ApiResult as JSON.
// POST <url>/kapi/v2/<app>/<mapping>/<action> runs the @ApiPostMapping method of the @ApiController class that
// metadata/openapi_<app>.json lists ("apiControllers") with the JSON body, and answers its result as JSON.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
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
            server.createContext("/ierp/kapi/v2/", WebServer::openApi);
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

    private static void openApi(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/ierp/kapi/v2/".length()).split("/", 2);
        Map<String, Object> params = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object result = null;
        try {
            signIn(exchange);
            for (Object name : Metadata.json("openapi_" + path[0]).getJSONArray("apiControllers")) {
                Class<?> type = Class.forName(name.toString());
                ApiController controller = type.getAnnotation(ApiController.class);
                String mapping = type.getAnnotation(ApiMapping.class).value();
                for (Method method : type.getMethods()) {
                    ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                    if (controller.value().equals(path[0]) && post != null && path[1].equals(mapping + post.value())) {
                        result = method.invoke(type.getDeclaredConstructor().newInstance(), params);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            result = CustomApiResult.fail("500", cause.getMessage());
        }
        answer(exchange, result == null ? CustomApiResult.fail("404", "No open API " + path[1]) : result);
    }
}
