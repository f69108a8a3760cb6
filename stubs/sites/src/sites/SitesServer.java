// Stand-in for every web site the app searches, which no machine here reaches: one local server
// on ports 80 and 443 for all their host names (mapped to this machine by the JVM's
// jdk.net.hosts.file setting). It searches its own catalog (stubs/sites/catalog.txt) for the
// query's words, answers each site's URL in the shape the app's parser for that site reads, and
// serves each listed document as a PDF made from the catalog entry, Issuu pages as JPEG images.
package sites;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SitesServer {

    private static final Pattern DOCUMENT = Pattern.compile(".*/([\\w-]+)\\.(pdf|doc|docx)$");
    private static final Pattern ISSUU_PAGE = Pattern.compile("/([\\w-]+)/jpg/page_(\\d+)\\.jpg");

    static final class Entry {
        final String id;
        final String title;
        final String author;
        final int pages;
        final String behaviour;

        Entry(String[] fields) {
            id = fields[0];
            title = fields[1];
            author = fields[2];
            pages = Integer.parseInt(fields[3]);
            behaviour = fields.length > 4 ? fields[4] : "";
        }
    }

    private static final Map<String, Entry> catalog = new HashMap<>();
    private static final Map<String, byte[]> documents = new ConcurrentHashMap<>();

    /**
     * Starts the server once per JVM; later calls, from any class loader, find it running.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("sites.running") != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/sites/catalog.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                Entry entry = new Entry(line.split("\\|"));
                catalog.put(entry.id, entry);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", SitesServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "sites");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty("sites.running", "true");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/sites.jks")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            Matcher document = DOCUMENT.matcher(path);
            Matcher page = ISSUU_PAGE.matcher(path);
            // A document path on any host is served from the catalog, so every site's file links
            // resolve here, while a real site serves only its own files.
            if (document.matches() && catalog.containsKey(document.group(1))) {
                sendDocument(exchange, catalog.get(document.group(1)));
            } else if (host.equals("image.issuu.com") && page.matches() && catalog.containsKey(page.group(1))) {
                int number = Integer.parseInt(page.group(2));
                if (number < 1 || number > catalog.get(page.group(1)).pages) {
                    send(exchange, 403, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/jpeg", jpeg(page.group(1) + number));
                }
            } else {
                String body = page(host, path, query);
                if (body == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, host.equals("archive.org") && path.startsWith("/advancedsearch") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8",
                            body.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    // Each site's page for the request, or null where the site has no such page.
    private static String page(String host, String path, Map<String, String> query) {
        StringBuilder page = new StringBuilder("<html><body>");
        switch (host) {
            case "gen.lib.rus.ec":
                if (path.equals("/search.php")) {
                    page.append("<table><tr><th>Title</th><th>Mirror</th></tr>");
                    for (Entry e : search(query.get("req"))) {
                        page.append("<tr><td><a id=\"").append(e.id).append("\">").append(html(e.title))
                                .append("</a></td><td><a href=\"http://gen.lib.rus.ec/mirror/").append(e.id).append("\">[1]</a></td></tr>");
                    }
                    return page.append("</table></body></html>").toString();
                }
                if (path.startsWith("/mirror/") && catalog.containsKey(path.substring(8))) {
                    // A catalog entry marked noget gets a mirror page with no GET link, a case a
                    // real mirror can't be made to show on demand.
                    if (catalog.get(path.substring(8)).behaviour.equals("noget")) {
                        return page.append("No download</body></html>").toString();
                    }
                    return page.append("<a href=\"http://gen.lib.rus.ec/get/").append(path.substring(8)).append(".pdf\">GET</a></body></html>").toString();
                }
                return null;
            case "archive.org":
                if (path.equals("/advancedsearch.php")) {
                    Matcher phrase = Pattern.compile("\\(\"(.*)\"\\)").matcher(query.getOrDefault("q", ""));
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result name=\"response\">\n");
                    for (Entry e : search(phrase.find() ? phrase.group(1) : null)) {
                        xml.append("<doc><str name=\"identifier\">").append(e.id).append("</str><str name=\"mediatype\">texts</str><str name=\"title\">")
                                .append(html(e.title)).append("</str></doc>\n");
                    }
                    return xml.append("</result></response>\n").toString();
                }
                if (path.startsWith("/download/") && catalog.containsKey(path.substring(10))) {
                    String file = path.substring(10) + ".pdf";
                    return page.append("<a href=\"").append(file).append("\">").append(file).append("</a></body></html>").toString();
                }
                return null;
            case "scholar.google.com.eg":
                if (!path.equals("/scholar")) {
                    return null;
                }
                List<Entry> found = search(query.get("q"));
                int start = Integer.parseInt(query.getOrDefault("start", "0"));
                for (Entry e : found.subList(Math.min(start, found.size()), Math.min(start + 10, found.size()))) {
                    page.append("<div class=\"gs_r gs_or gs_scl\"><h3 class=\"gs_rt\">[PDF] ").append(html(e.title))
                            .append("</h3><a href=\"https://scholar.google.com.eg/files/").append(e.id).append(".pdf\">[PDF] scholar.google.com.eg</a></div>");
                }
                for (int n = 0; n * 10 < found.size(); n++) {
                    page.append("<a class=\"gs_nma\" href=\"/scholar?start=").append(n * 10).append("\">").append(n + 1).append("</a>");
                }
                return page.append("</body></html>").toString();
            case "onlinelibrary.wiley.com":
                if (path.equals("/advanced/search/results/reentry")) {
                    for (Entry e : search(query.get("query"))) {
                        page.append("<a href=\"/doi/").append(e.id).append("/epdf\">").append(html(e.title)).append("</a>");
                    }
                    return page.append("</body></html>").toString();
                }
                Matcher pdf = Pattern.compile("/doi/([\\w-]+)/pdf").matcher(path);
                if (pdf.matches() && catalog.containsKey(pdf.group(1))) {
                    Entry e = catalog.get(pdf.group(1));
                    return "<html><head><title>" + html(e.title) + " Wiley Online Library</title></head><body><iframe id=\"pdfDocument\" src=\"http://onlinelibrary.wiley.com/doi/"
                            + e.id + "/" + e.id + ".pdf\"></iframe></body></html>";
                }
                return null;
            case "eric.ed.gov":
                if (!path.equals("/")) {
                    return null;
                }
                for (Entry e : search(query.get("q"))) {
                    page.append("<div class=\"r_i\"><div class=\"r_t\">").append(html(e.title)).append("</div><div class=\"r_a\">").append(html(e.author))
                            .append("</div><div class=\"r_f\"><a href=\"https://eric.ed.gov/fulltext/").append(e.id).append(".pdf\">PDF</a></div></div>");
                }
                return page.append("</body></html>").toString();
            case "www.google.com":
                if (path.equals("/search") && "pts".equals(query.get("tbm"))) {
                    for (Entry e : search(query.get("q"))) {
                        page.append("<div class=\"r\"><a href=\"https://www.google.com/patents/").append(e.id).append("?cl=en\">")
                                .append(html(e.title)).append("</a></div>");
                    }
                    return page.append("</body></html>").toString();
                }
                return webSearch(host, path.equals("/search") ? query.get("q") : null, page);
            case "catalog.hathitrust.org":
                if (path.equals("/Search/Home")) {
                    page.append("<div class=\"yui-ge\">Full-text results</div>");
                    for (Entry e : search(query.get("lookfor"))) {
                        page.append("<div class=\"yui-ge\"><span class=\"resultItemLine1 results_title\">").append(html(e.title))
                                .append("</span><span class=\"resultItemLine2 results_author\">").append(html(e.author))
                                .append("</span><a class=\"cataloglinkhref\" href=\"/Record/").append(e.id).append("\">Catalog Record</a></div>");
                    }
                    return page.append("</body></html>").toString();
                }
                if (path.startsWith("/Record/") && catalog.containsKey(path.substring(8))) {
                    // Every record lists exactly two full-view volumes, .v1 and .v2, whatever the
                    // entry, while a real record lists as many volumes as the work has.
                    for (String volume : new String[] {".v1", ".v2"}) {
                        page.append("<a class=\"rights-pd fulltext\" href=\"//hdl.handle.net/2027/").append(path.substring(8)).append(volume).append("\">Full view</a>");
                    }
                    return page.append("</body></html>").toString();
                }
                return null;
            case "search.issuu.com":
                if (!path.equals("/api/2_0/document")) {
                    return null;
                }
                String q = query.getOrDefault("q", "");
                Matcher range = Pattern.compile("pagecount:\\[(\\d+) TO (\\d+)\\]").matcher(q);
                boolean limited = range.find();
                int min = limited ? Integer.parseInt(range.group(1)) : 0;
                int max = limited ? Integer.parseInt(range.group(2)) : Integer.MAX_VALUE;
                StringBuilder json = new StringBuilder("{\"response\":{\"docs\":[");
                for (Entry e : search(range.replaceAll(""))) {
                    if (e.pages >= min && e.pages <= max) {
                        // The pagecount range is cut out of the query before the word search, so
                        // it only filters hits. For example, q "alpine pagecount:[1 TO 5]" keeps
                        // only entries with 1 to 5 pages that match "alpine".
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"documentId\":\"").append(e.id)
                                .append("\",\"title\":\"").append(e.title.replace("\"", "\\\"")).append("\",\"pagecount\":").append(e.pages).append("}");
                    }
                }
                return json.append("]}}").toString();
            case "www.bing.com":
                return webSearch(host, path.equals("/search") ? query.get("q") : null, page);
            case "duckduckgo.com":
                return webSearch(host, path.equals("/html/") ? query.get("q") : null, page);
            case "search.yahoo.com":
                return webSearch(host, path.equals("/search") ? query.get("p") : null, page);
            default:
                return null;
        }
    }

    // A web search for "words filetype:ext": links to the matching documents of that type.
    private static String webSearch(String host, String q, StringBuilder page) {
        if (q == null) {
            return null;
        }
        Matcher type = Pattern.compile("filetype:(\\w+)").matcher(q);
        // Every hit gets a link with the asked extension, yet a .doc or .docx path is still served
        // as a PDF, unlike a real engine, which lists real files of that type.
        String extension = type.find() ? type.group(1) : "pdf";
        for (Entry e : search(type.replaceAll(""))) {
            page.append("<a href=\"https://").append(host).append("/docs/").append(e.id).append('.').append(extension).append("\">")
                    .append(html(e.title)).append("</a>");
        }
        return page.append("</body></html>").toString();
    }

    static List<Entry> search(String query) {
        List<Entry> found = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return found;
        }
        for (Entry e : catalog.values()) {
            String text = (e.title + " " + e.author).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                // A hit needs every query word inside title plus author, case-insensitively and as
                // substrings, so "intro" matches "Introduction".
                all &= text.contains(word);
            }
            if (all) {
                found.add(e);
            }
        }
        // Hits are sorted by id, so each site lists the same entries in the same order, while real
        // sites rank by their own relevance.
        found.sort((a, b) -> a.id.compareTo(b.id));
        return found;
    }

    private static void sendDocument(HttpExchange exchange, Entry entry) throws Exception {
        byte[] pdf = documents.computeIfAbsent(entry.id, id -> pdf(entry));
        if (exchange.getRequestMethod().equals("HEAD") || entry.behaviour.isEmpty()) {
            send(exchange, 200, "application/pdf", pdf);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        // With "unsized", a length of 0 makes HttpServer send the body chunked, with no
        // Content-Length header.
        exchange.sendResponseHeaders(200, entry.behaviour.equals("unsized") ? 0 : pdf.length);
        OutputStream body = exchange.getResponseBody();
        // With "cut", only half the bytes are sent under the full Content-Length, so the client
        // sees a download that ends early.
        int end = entry.behaviour.equals("cut") ? pdf.length / 2 : pdf.length;
        for (int offset = 0; offset < end; offset += 1024) {
            body.write(pdf, offset, Math.min(1024, end - offset));
            body.flush();
            // "slow" and "unsized" wait 20 ms after each 1024-byte chunk. For example, a 10 KB
            // file takes 10 chunks, about 200 ms.
            if (entry.behaviour.equals("slow") || entry.behaviour.equals("unsized")) {
                Thread.sleep(20);
            }
        }
    }

    private static byte[] pdf(Entry entry) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            // The PDF is generated, not the real work: page one holds a cover image with the title
            // and author, and each further page up to the entry's count holds one line of text.
            document.add(Image.getInstance(jpeg(entry.id)));
            document.add(new Paragraph(entry.title + "\n" + entry.author));
            for (int page = 2; page <= entry.pages; page++) {
                document.newPage();
                document.add(new Paragraph(entry.title + " - page " + page));
            }
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // A JPEG cover or page image, in a colour of its own for each name.
    private static byte[] jpeg(String name) {
        try {
            BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, 120, 160);
            graphics.setColor(Color.WHITE);
            graphics.drawString(name, 10, 80);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
