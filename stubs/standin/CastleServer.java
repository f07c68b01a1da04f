// Stand-in for the Castle monitoring server that collects Paymentsense failures (a server, not
// rebuilt): POST /castle/api/reportPsFail over HTTP on 127.0.0.1 keeps each JSON report it gets.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CastleServer extends HttpPeer {

    /** The reports received, in order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    public CastleServer() throws IOException {
    }

    /** The base URL for the CASTLE_BASE_URL setting. */
    @Override
    public String url() {
        return super.url() + "castle/";
    }

    @Override
    protected Reply answer(String method, String path, String authorization, String body) {
        if (!method.equals("POST") || !path.equals("/castle/api/reportPsFail")) return new Reply(404, null);
        JsonObject report = JsonParser.parseString(body).getAsJsonObject();
        if (!report.has("token") || !report.has("failMessage")) return new Reply(400, null);
        reports.add(report);
        return new Reply(200, new JsonObject());
    }
}
