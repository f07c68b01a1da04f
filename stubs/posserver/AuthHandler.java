// Stand-in for the POS auth server (part of PosServer): LoginByPassword, LoginByPin and
// RefreshToken under /api/authorization/, answered in the app's AuthResponse envelope. A login is
// checked against the tenant and the employees of the data file; the tokens it issues are the ones
// the services then accept.
package posserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class AuthHandler implements HttpHandler {
    /** The AuthError codes the app's AuthService.toLoginFail reads. */
    static final int TENANT_NOT_FOUND = 1, INVALID_CREDENTIALS = 2, INACTIVE_EMPLOYEE = 3,
            INVALID_REFRESH_TOKEN = 4, EXPIRED_REFRESH_TOKEN = 5, EMPLOYEE_DELETED = 6;

    private final PosServer pos;

    AuthHandler(PosServer pos) {
        this.pos = pos;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/authorization/".length());
        PosServer.Call call = new PosServer.Call(pos, exchange, name);
        JsonObject reply = PosServer.obj("Value", null, "ServerInfo", PosServer.obj("UtcTime", PosServer.now()), "Error", null);
        int error;
        synchronized (pos) {
            error = answer(call, reply);
        }
        if (error != 0) reply.add("Error", PosServer.obj("Code", error, "Details", name + " refused"));
        PosServer.sendJson(exchange, error == 0 ? 200 : 400, reply);
    }

    /** Fills the reply's value and gives 0, or gives the error code. */
    private int answer(PosServer.Call call, JsonObject reply) {
        if (!pos.data.get("Tenant").getAsString().equalsIgnoreCase(call.header("Tenant"))) return TENANT_NOT_FOUND;
        JsonObject body = call.bodyObject();
        JsonObject employee;
        switch (call.name) {
            case "LoginByPassword":
                employee = PosServer.find(pos.data.getAsJsonArray("Employees"), "Login", field(body, "login", "userName", "email"));
                if (employee == null || !String.valueOf(field(body, "password")).equals(PosServer.str(employee, "Password")))
                    return INVALID_CREDENTIALS;
                break;
            case "LoginByPin":
                employee = PosServer.find(pos.data.getAsJsonArray("Employees"), "Pin", field(body, "pin", "password"));
                if (employee == null) return INVALID_CREDENTIALS;
                break;
            case "RefreshToken":
                PosServer.Token old = pos.refreshTokens.remove(String.valueOf(field(body, "refreshToken")));
                if (old == null) return INVALID_REFRESH_TOKEN;
                if (old.expires < System.currentTimeMillis()) return EXPIRED_REFRESH_TOKEN;
                employee = pos.employee(old.employeeId);
                break;
            default:
                return 500;
        }
        if (employee.has("Deleted") && employee.get("Deleted").getAsBoolean()) return EMPLOYEE_DELETED;
        if (employee.has("Active") && !employee.get("Active").getAsBoolean()) return INACTIVE_EMPLOYEE;
        reply.add("Value", issue(PosServer.str(employee, "UserId")));
        return 0;
    }

    /** A new access token and refresh token for the employee, in LoginResponse's form. */
    private JsonObject issue(String employeeId) {
        long now = System.currentTimeMillis();
        long accessExpires = now + PosServer.integer(pos.data, "AccessTokenMinutes", 60) * 60_000L;
        long refreshExpires = now + PosServer.integer(pos.data, "RefreshTokenDays", 30) * 86_400_000L;
        String token = PosServer.newId();
        String refreshToken = PosServer.newId();
        pos.accessTokens.put(token, new PosServer.Token(employeeId, accessExpires));
        pos.refreshTokens.put(refreshToken, new PosServer.Token(employeeId, refreshExpires));
        return PosServer.obj("Token", token, "RefreshToken", refreshToken, "UserId", employeeId,
                "TokenExpireTime", PosServer.date(accessExpires), "RefreshTokenExpireTime", PosServer.date(refreshExpires));
    }

    /** The first of the named fields the body holds, whatever the case of its name. */
    private static String field(JsonObject body, String... names) {
        for (String name : names) {
            for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isJsonNull())
                    return entry.getValue().getAsString();
            }
        }
        return null;
    }
}
