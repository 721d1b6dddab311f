/*
 * Serves canned answers, chosen by host and path, to requests that arrive in proxy form with the
 * full URL in the request line. Each accepted connection gets its own thread and a single
 * response, after which the socket is closed.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the web services that Medi calls and that can't be reached here: TvRage (show
 * search, episode lists), IMDb (title search), Podnapisi (subtitle search, details page, zip
 * download) and OpenSubtitles (XML-RPC LogIn, SearchSubtitles, DownloadSubtitles).
 *
 * It listens on 127.0.0.1 and answers as an HTTP proxy would, by the host of the requested URL:
 * the app reaches it through the JVM settings http.proxyHost and http.proxyPort, so its own URLs
 * stay as they are. Every answer is built from the files of a data folder (stubs/web/data):
 * tvrage/LINK.txt (first line the show's name, then "number|dd/MMM/yyyy|title|rating"),
 * imdb.txt ("id|title"), podnapisi.txt ("id|title|season|episode|language|hearing impaired|file"),
 * opensubtitles.txt ("id|moviehash|moviebytesize|language|hearing impaired|format|file"), and the
 * subtitle files themselves under subtitles/. Lines starting with # are comments.
 *
 * Run alone: java stubs.WebStandIn PORT [DATA_FOLDER]
 */
public class WebStandIn {
    private final File data;
    private final ServerSocket server;
    /** Every requested URL, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public WebStandIn(File data, int port) throws IOException {
        this.data = data;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "web-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        WebStandIn standIn = new WebStandIn(new File(args.length > 1 ? args[1] : "stubs/web/data"), Integer.parseInt(args[0]));
        System.out.println("Web stand-in on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Points this JVM's plain http connections at the stand-in. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket), "web-stand-in-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            int contentLength = 0;
            // Only Content-Length is read here, so a chunked request body is left unread, unlike a
            // real HTTP/1.1 server, which must accept chunked bodies.
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:"))
                    contentLength = Integer.parseInt(line.substring(15).trim());
            }
            byte[] body = in.readNBytes(contentLength);

            // The JVM sends the URL as written; like a real server, a space in it is a bad request.
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            requests.add(target);
            if (target.contains(" ")) {
                s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String rest = target.replaceFirst("^http://", "");
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            Map<String, String> query = new LinkedHashMap<>();
            int mark = path.indexOf('?');
            if (mark >= 0) {
                for (String pair : path.substring(mark + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                path = path.substring(0, mark);
            }

            byte[] answer = answer(host.toLowerCase(), path, query, body);
            OutputStream out = s.getOutputStream();
            String status = answer == null ? "404 Not Found" : "200 OK";
            if (answer == null)
                answer = new byte[0];
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r')
                sb.append((char) c);
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private byte[] answer(String host, String path, Map<String, String> query, byte[] body) throws Exception {
        String[] parts = path.split("/");
        switch (host) {
            case "www.tvrage.com":
                if (path.equals("/search.php"))
                    return html(tvRageSearch(query.get("search")));
                if (parts.length == 4 && path.endsWith("/episode_list/all"))
                    return html(tvRageEpisodes(parts[1]));
                return null;
            case "www.imdb.com":
                return path.equals("/find") ? html(imdbFind(query.get("q"))) : null;
            case "www.podnapisi.net":
                if (path.equals("/en/ppodnapisi/search"))
                    return html(podnapisiSearch(query));
                if (path.startsWith("/en/ppodnapisi/podnapis/i/"))
                    return html("<a class=\"button big download\" href=\"/en/ppodnapisi/download/i/" + parts[5] + "\">Download</a>");
                if (path.startsWith("/en/ppodnapisi/download/i/"))
                    return podnapisiZip(parts[5]);
                return null;
            case "api.opensubtitles.org":
                return path.equals("/xml-rpc") ? openSubtitles(body) : null;
            default:
                return null;
        }
    }

    private static byte[] html(String content) {
        return content == null ? null : ("<html><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The data lines of a file, split on "|"; empty when the file is missing. */
    private List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#"))
                    rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    private String tvRageSearch(String search) throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] shows = new File(data, "tvrage").listFiles();
        if (search != null && shows != null) {
            for (File show : shows) {
                String name = Files.readAllLines(show.toPath(), StandardCharsets.UTF_8).get(0);
                if (name.toLowerCase().contains(search.toLowerCase())) {
                    String link = show.getName().replaceFirst("\\.txt$", "");
                    sb.append("<div id='show_search'><h2><a href=\"/").append(link).append("\">").append(name).append("</a></h2></div>\n");
                }
            }
        }
        return sb.toString();
    }

    private String tvRageEpisodes(String id) throws IOException {
        File[] shows = new File(data, "tvrage").listFiles();
        for (File show : shows == null ? new File[0] : shows) {
            if (show.getName().equalsIgnoreCase(id + ".txt")) {
                StringBuilder sb = new StringBuilder("<table>\n");
                List<String[]> rows = rows(show);
                // The first line is the show's name.
                for (String[] row : rows.subList(1, rows.size())) {
                    String number = row[0].isEmpty() ? "" : "<a href=\"/" + id + "/episodes/" + row[0] + "\">" + row[0] + "</a>";
                    sb.append("<tr id=\"brow\"><td>").append(rows.indexOf(row)).append("</td><td>").append(number)
                            .append("</td><td>").append(row[1]).append("</td><td><a href=\"/").append(id).append("/episodes/")
                            .append(row[0]).append("\">").append(row[2]).append("</a></td><td>").append(row[3]).append("</td></tr>\n");
                }
                return sb.append("</table>").toString();
            }
        }
        return null;
    }

    private String imdbFind(String name) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows(new File(data, "imdb.txt"))) {
            if (name != null && row[1].toLowerCase().contains(name.toLowerCase()))
                sb.append("<td class=\"result_text\"><a href=\"/title/").append(row[0]).append("/\">").append(row[1]).append("</a></td>\n");
        }
        return sb.toString();
    }

    private String podnapisiSearch(Map<String, String> query) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows(new File(data, "podnapisi.txt"))) {
            boolean matches = row[1].equalsIgnoreCase(query.getOrDefault("sK", "").trim())
                    && row[2].equals(query.getOrDefault("sTS", ""))
                    && row[3].equals(query.getOrDefault("sTE", ""))
                    && row[4].equals(query.get("sJ"));
            if (matches) {
                sb.append("<div class=\"list_div2\"><a class=\"subtitle_page_link\" href=\"/en/ppodnapisi/podnapis/i/")
                        .append(row[0]).append("\">").append(row[1]).append("</a>");
                if (row[5].equals("1"))
                    sb.append("<div class=\"subtitles_flag n\"></div>");
                sb.append("</div>\n");
            }
        }
        return sb.toString();
    }

    private byte[] podnapisiZip(String id) throws IOException {
        for (String[] row : rows(new File(data, "podnapisi.txt"))) {
            if (row[0].equals(id)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry(row[6]));
                    zip.write(Files.readAllBytes(new File(data, "subtitles/" + row[6]).toPath()));
                    zip.closeEntry();
                }
                return bytes.toByteArray();
            }
        }
        return null;
    }

    // ---- OpenSubtitles XML-RPC ----

    private byte[] openSubtitles(byte[] body) throws Exception {
        Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<Object> params = new ArrayList<>();
        Node paramsNode = call.getElementsByTagName("params").item(0);
        for (Element param : children(paramsNode))
            params.add(value(children(param).get(0)));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "200 OK");
        switch (method) {
            case "LogIn":
                // Any user name and password get a fresh token, unlike the real OpenSubtitles
                // LogIn, which checks the credentials.
                result.put("token", UUID.randomUUID().toString());
                break;
            case "SearchSubtitles":
                // The session token in the first parameter is never checked, whereas the real
                // service refuses calls that lack a valid token.
                result.put("data", search((List<?>) params.get(1)));
                break;
            case "DownloadSubtitles":
                result.put("data", download((List<?>) params.get(1)));
                break;
            default:
                result.put("status", "405 Method not allowed");
        }
        String xml = "<?xml version=\"1.0\"?><methodResponse><params><param>" + toXml(result) + "</param></params></methodResponse>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** Entries whose hash and size match a query and whose language it asks for; false for none. */
    private Object search(List<?> queries) throws IOException {
        List<Object> found = new ArrayList<>();
        for (Object q : queries) {
            Map<?, ?> query = (Map<?, ?>) q;
            List<String> languages = List.of(String.valueOf(query.get("sublanguageid")).split(","));
            for (String[] row : rows(new File(data, "opensubtitles.txt"))) {
                // Only hash, byte size and language are matched. The real SearchSubtitles also
                // accepts imdbid or query text, which is ignored here, and returns many more
                // fields for each entry.
                if (row[1].equalsIgnoreCase(String.valueOf(query.get("moviehash")))
                        && Long.parseLong(row[2]) == (long) Double.parseDouble(String.valueOf(query.get("moviebytesize")))
                        && languages.contains(row[3])) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("IDSubtitleFile", row[0]);
                    entry.put("MovieHash", row[1]);
                    entry.put("MovieByteSize", row[2]);
                    entry.put("SubLanguageID", row[3]);
                    entry.put("SubHearingImpaired", row[4]);
                    entry.put("SubFormat", row[5]);
                    found.add(entry);
                }
            }
        }
        return found.isEmpty() ? (Object) Boolean.FALSE : found;
    }

    private Object download(List<?> ids) throws IOException {
        List<Object> files = new ArrayList<>();
        for (String[] row : rows(new File(data, "opensubtitles.txt"))) {
            if (ids.contains(row[0])) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(Files.readAllBytes(new File(data, "subtitles/" + row[6]).toPath()));
                }
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("idsubtitlefile", row[0]);
                file.put("data", Base64.getEncoder().encodeToString(bytes.toByteArray()));
                files.add(file);
            }
        }
        return files.isEmpty() ? (Object) Boolean.FALSE : files;
    }

    private static List<Element> children(Node node) {
        List<Element> elements = new ArrayList<>();
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                elements.add((Element) child);
        return elements;
    }

    /** An XML-RPC value element as a String, Integer, Boolean, Double, byte[], Map or List. */
    private static Object value(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty())
            return value.getTextContent();
        Element element = typed.get(0);
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "i4": case "int": return Integer.valueOf(text.trim());
            case "boolean": return text.trim().equals("1");
            case "double": return Double.valueOf(text.trim());
            case "base64": return Base64.getMimeDecoder().decode(text);
            case "struct":
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(element)) {
                    List<Element> nameAndValue = children(member);
                    map.put(nameAndValue.get(0).getTextContent(), value(nameAndValue.get(1)));
                }
                return map;
            case "array":
                List<Object> list = new ArrayList<>();
                for (Element item : children(children(element).get(0)))
                    list.add(value(item));
                return list;
            default: return text;
        }
    }

    private static String toXml(Object o) {
        StringBuilder sb = new StringBuilder("<value>");
        if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append("<member><name>").append(e.getKey()).append("</name>").append(toXml(e.getValue())).append("</member>");
            sb.append("</struct>");
        } else if (o instanceof List) {
            sb.append("<array><data>");
            for (Object item : (List<?>) o)
                sb.append(toXml(item));
            sb.append("</data></array>");
        } else {
            sb.append("<string>").append(String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
        return sb.append("</value>").toString();
    }
}
