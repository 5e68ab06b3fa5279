import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's outside servers (config, home.php, line list, VPN configs, time service) and the
 * VPN remote, for the start: on 127.0.0.1:18080, where the url strings point, it serves the file under
 * stubs/data that the request path names, whatever the query; a missing file is a 404.
 */
public class StubServer extends Dispatcher {

    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new StubServer());
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        File file = new File("stubs/data", request.getRequestUrl().encodedPath());
        try {
            return new MockResponse().setBody(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404).setBody("not found");
        }
    }
}
