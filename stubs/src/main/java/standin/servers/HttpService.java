/* The stand-in HTTP services' shared part: one HttpServer on 127.0.0.1, its base URL, and stopping it. */
package standin.servers;

import java.io.IOException;

import com.sun.net.httpserver.HttpServer;

abstract class HttpService {
    protected final HttpServer server;

    HttpService(String name) throws IOException {
        server = Http.create(name);
    }

    public String url() {
        return Http.base(server);
    }

    void stop() {
        Http.stop(server);
    }
}
