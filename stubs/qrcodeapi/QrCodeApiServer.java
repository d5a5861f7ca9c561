/*
 * Small working replacement of the QR-code image web API that QrCodeData's URL names, which can't
 * be reached from here: an HTTP server on this machine that answers create-qr-code requests with a
 * PNG computed from the request, the code encoded by ZXing. Parameters: data (required), size as
 * WxH, color and bgcolor as hex RGB, format (png only). Start it as the README says.
 */
package qrcodeapi;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class QrCodeApiServer {

    private final HttpServer server;
    /** Parameters of each request received, oldest first. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    /** Serves on the loopback address at port, or at a free port when port is 0. */
    public QrCodeApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1/create-qr-code/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        requests.add(params);
        int status = 200;
        byte[] body;
        try {
            body = png(params);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } catch (IllegalArgumentException | WriterException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] png(Map<String, String> params) throws WriterException, IOException {
        String data = params.get("data");
        if (data == null || data.isEmpty()) throw new IllegalArgumentException("data is missing");
        if (!params.getOrDefault("format", "png").equals("png"))
            throw new IllegalArgumentException("only format=png is served");
        String[] size = params.getOrDefault("size", "200x200").split("x");
        if (size.length != 2) throw new IllegalArgumentException("size is not WxH");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        int color = 0xff000000 | Integer.parseInt(params.getOrDefault("color", "000000"), 16);
        int bgcolor = 0xff000000 | Integer.parseInt(params.getOrDefault("bgcolor", "ffffff"), 16);

        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, matrix.get(x, y) ? color : bgcolor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        QrCodeApiServer server = new QrCodeApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("QR-code API replacement at " + server.getUrl());
    }
}
