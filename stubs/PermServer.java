// A stand-in for the permission service that LBERecommendPkgPerm posts to, since the real one can't be had.
// It answers each package that its permissions file lists, Base64-encoded and RC4-encrypted with the request's key.

import com.sun.net.httpserver.HttpServer;
import com.zenralix.protocol.Base64;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.PkgPermRequest;
import com.zenralix.protocol.LBERecommendPkgPermProtoBuf.PkgPermResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PermServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Properties perms = new Properties();
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/perms.properties")) {
            perms.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pkgperm", exchange -> {
            PkgPermRequest request = PkgPermRequest.parseFrom(exchange.getRequestBody());
            PkgPermResponse.Builder response = PkgPermResponse.newBuilder();
            for (PkgPermRequest.PkgInfo info : request.getInfosList()) {
                String listed = perms.getProperty(info.getPackageName());
                if (listed != null) {
                    response.addPkgPermsBuilder().setPackageName(info.getPackageName())
                            .addAllPerms(Arrays.asList(listed.split(",")));
                }
            }
            byte[] body = rc4(request.getKey().getBytes(StandardCharsets.UTF_8),
                    Base64.encode(response.build().toByteArray()).getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("PermServer listening on 127.0.0.1:" + port);
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
