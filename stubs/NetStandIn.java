/*
 * NetStandIn: a stand-in for the outside hosts that the almetra programs fetch from, none of which
 * is reachable here. It is an HTTP proxy: a program run with
 *     -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 * sends it the full URL, and it answers from record files that the user gives it:
 *   - eutils.ncbi.nlm.nih.gov (NCBI Entrez utilities): esearch.fcgi and efetch.fcgi for db pubmed,
 *     pmc, gene and nucleotide, searching the PubmedArticle, Entrezgene and GBSeq elements of
 *     DATA_DIR/<db>/*.xml, with the history (WebEnv, QueryKey) kept in memory and retstart/retmax
 *     paging; /entrez/eutils/dtd/<db>.dtd is a DTD made from the elements of that db's records.
 *   - bionlp.stanford.edu/xmlrpc (BioNLP's XML-RPC service): POSTed methodCalls with one string,
 *     find_abbreviations (array of [long form, abbreviation, score]) and
 *     find_gene_and_protein_names (array of [name, start, end, score]), computed from that text.
 *   - any other host: the file DATA_DIR/www/<host>/<path>, or 404.
 * Start: java stubs/NetStandIn.java PORT DATA_DIR     (example DATA_DIR: stubs/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class NetStandIn {
    static Path data;
    /** db, record element, set element wrapping an efetch answer, element holding the id. */
    static final String[][] DBS = {
        {"pubmed", "PubmedArticle", "PubmedArticleSet", "PMID"},
        {"pmc", "PubmedArticle", "PubmedArticleSet", "PMID"},
        {"gene", "Entrezgene", "Entrezgene-Set", "Gene-track_geneid"},
        {"nucleotide", "GBSeq", "GBSet", "GBSeq_primary-accession"}};
    /** Sets whose efetch answer carries a DOCTYPE (NucleoDBBuilder parses with validation on). */
    static final Set<String> WITH_DTD = Set.of("GBSet");
    /** WebEnv -> its searches; QueryKey k is entry k-1: the db and the records found. */
    static final Map<String, List<Object[]>> history = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java stubs/NetStandIn.java PORT DATA_DIR");
            System.exit(1);
        }
        data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", NetStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("NetStandIn on port " + args[0] + ", data " + data.toAbsolutePath());
    }

    /** Host dispatch: one branch per stood-in host, plain files for the rest. */
    static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = uri.getPath();
            if (host.equals("eutils.ncbi.nlm.nih.gov") && path.endsWith("/esearch.fcgi"))
                send(ex, 200, esearch(params(uri)));
            else if (host.equals("eutils.ncbi.nlm.nih.gov") && path.endsWith("/efetch.fcgi"))
                send(ex, 200, efetch(params(uri)));
            else if (host.equals("eutils.ncbi.nlm.nih.gov") && path.startsWith("/entrez/eutils/dtd/"))
                send(ex, 200, dtd(db(path.substring(19).replace(".dtd", ""))));
            else if (host.equals("bionlp.stanford.edu") && path.equals("/xmlrpc"))
                send(ex, 200, xmlrpc(ex.getRequestBody()));
            else {
                Path f = data.resolve("www").resolve(host + path).normalize();
                if (!f.startsWith(data.resolve("www").normalize()) || !Files.isRegularFile(f))
                    send(ex, 404, "not found: " + uri);
                else
                    send(ex, 200, Files.readAllBytes(f));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        if (!(body instanceof byte[]))
            ex.getResponseHeaders().set("Content-Type", body.toString().startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static Map<String, String> params(URI uri) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String kv : uri.getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return p;
    }

    static String[] db(String name) {
        for (String[] d : DBS) if (d[0].equals(name)) return d;
        throw new IllegalArgumentException("unknown db: " + name);
    }

    static int num(Map<String, String> p, String key, int dflt) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : dflt;
    }

    /** Every record element of DATA_DIR/<db>/*.xml, files in name order. */
    static List<Element> records(String[] db) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        List<Element> out = new ArrayList<>();
        Path dir = data.resolve(db[0]);
        if (!Files.isDirectory(dir)) return out;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.xml")) { ds.forEach(files::add); }
        Collections.sort(files);
        for (Path file : files) {
            NodeList nl = f.newDocumentBuilder().parse(file.toFile()).getElementsByTagName(db[1]);
            for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        }
        return out;
    }

    static Set<String> words(String text) {
        return new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
    }

    /** "a or b" gives alternatives; "X[ta]" matches the journal's words ("genes development" is
     *  Genes & development); otherwise every word must occur. */
    static boolean matches(Element rec, String term) {
        for (String alt : term.trim().split("(?i)\\s+or\\s+")) {
            if (alt.toLowerCase().endsWith("[ta]")) {
                String journal = alt.substring(0, alt.length() - 4).trim();
                for (String tag : new String[] {"MedlineTA", "ISOAbbreviation", "Title"}) {
                    NodeList nl = rec.getElementsByTagName(tag);
                    for (int i = 0; i < nl.getLength(); i++)
                        if (words(nl.item(i).getTextContent().trim()).equals(words(journal))) return true;
                }
            } else {
                Set<String> want = words(alt);
                want.remove("");
                if (!want.isEmpty() && words(rec.getTextContent()).containsAll(want)) return true;
            }
        }
        return false;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String esearch(Map<String, String> p) throws Exception {
        String[] db = db(p.getOrDefault("db", "pubmed"));
        String term = p.getOrDefault("term", "");
        List<Element> found = new ArrayList<>();
        for (Element rec : records(db)) if (matches(rec, term)) found.add(rec);
        String webEnv = p.get("WebEnv");
        if (webEnv == null || !history.containsKey(webEnv)) {
            webEnv = "NCID_" + UUID.randomUUID().toString().replace("-", "");
            history.put(webEnv, new CopyOnWriteArrayList<>());
        }
        List<Object[]> searches = history.get(webEnv);
        searches.add(new Object[] {db, found});
        int retstart = num(p, "retstart", 0), retmax = num(p, "retmax", 20);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eSearchResult>");
        sb.append("<Count>").append(found.size()).append("</Count><RetMax>")
          .append(Math.max(0, Math.min(retmax, found.size() - retstart))).append("</RetMax><RetStart>")
          .append(retstart).append("</RetStart>");
        sb.append("<QueryKey>").append(searches.size()).append("</QueryKey><WebEnv>").append(webEnv).append("</WebEnv>");
        sb.append("<IdList>");
        for (int i = retstart; i < found.size() && i < retstart + retmax; i++) {
            NodeList ids = found.get(i).getElementsByTagName(db[3]);
            sb.append("<Id>").append(ids.getLength() > 0 ? esc(ids.item(0).getTextContent().trim()) : "").append("</Id>");
        }
        sb.append("</IdList><QueryTranslation>").append(esc(term)).append("</QueryTranslation></eSearchResult>\n");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static String efetch(Map<String, String> p) throws Exception {
        List<Object[]> searches = history.get(p.getOrDefault("WebEnv", ""));
        int key = num(p, "query_key", 1);
        if (searches == null || key < 1 || key > searches.size())
            throw new IllegalArgumentException("unknown WebEnv or query_key");
        String[] db = (String[]) searches.get(key - 1)[0];
        if (p.containsKey("db") && !p.get("db").equals(db[0]))
            throw new IllegalArgumentException("query_key " + key + " is a search of db " + db[0]);
        List<Element> found = (List<Element>) searches.get(key - 1)[1];
        int retstart = num(p, "retstart", 0), retmax = num(p, "retmax", found.size());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (WITH_DTD.contains(db[2]))
            w.write("<!DOCTYPE " + db[2] + " SYSTEM \"http://eutils.ncbi.nlm.nih.gov/entrez/eutils/dtd/" + db[0] + ".dtd\">\n");
        w.write("<" + db[2] + ">\n");
        for (int i = Math.max(0, retstart); i < found.size() && i < retstart + retmax; i++) {
            t.transform(new DOMSource(found.get(i)), new StreamResult(w));
            w.write("\n");
        }
        w.write("</" + db[2] + ">\n");
        return w.toString();
    }

    /** Declares the set element and every element and attribute that occurs in the db's records. */
    static String dtd(String[] db) throws Exception {
        Map<String, Set<String>> children = new TreeMap<>(), attrs = new TreeMap<>();
        Set<String> text = new HashSet<>();
        children.put(db[2], new TreeSet<>(Set.of(db[1])));
        attrs.put(db[2], new TreeSet<>());
        Deque<Element> todo = new ArrayDeque<>(records(db));
        while (!todo.isEmpty()) {
            Element e = todo.pop();
            Set<String> kids = children.computeIfAbsent(e.getTagName(), k -> new TreeSet<>());
            Set<String> at = attrs.computeIfAbsent(e.getTagName(), k -> new TreeSet<>());
            for (int i = 0; i < e.getAttributes().getLength(); i++) at.add(e.getAttributes().item(i).getNodeName());
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    kids.add(n.getNodeName());
                    todo.push((Element) n);
                } else if (n instanceof Text && !n.getNodeValue().trim().isEmpty())
                    text.add(e.getTagName());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> c : children.entrySet()) {
            List<String> model = new ArrayList<>(c.getValue());
            if (c.getValue().isEmpty() || text.contains(c.getKey())) model.add(0, "#PCDATA");
            sb.append("<!ELEMENT ").append(c.getKey()).append(" (").append(String.join("|", model))
              .append(c.getValue().isEmpty() ? ")>\n" : ")*>\n");
            for (String a : attrs.get(c.getKey()))
                sb.append("<!ATTLIST ").append(c.getKey()).append(' ').append(a).append(" CDATA #IMPLIED>\n");
        }
        return sb.toString();
    }

    /** Answers one XML-RPC methodCall of the BioNLP service; its first param is the text. */
    static String xmlrpc(InputStream body) throws Exception {
        Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body);
        String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
        NodeList values = call.getElementsByTagName("value");
        String text = values.getLength() > 0 ? values.item(0).getTextContent() : "";
        List<List<Object>> rows;
        if (method.equals("find_abbreviations"))
            rows = abbreviations(text);
        else if (method.equals("find_gene_and_protein_names"))
            rows = geneNames(text);
        else
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><fault><value><struct>"
                + "<member><name>faultCode</name><value><int>1</int></value></member><member><name>faultString</name>"
                + "<value><string>unknown method " + esc(method) + "</string></value></member></struct></value></fault></methodResponse>\n";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param><value><array><data>");
        for (List<Object> row : rows) {
            sb.append("<value><array><data>");
            for (Object o : row) {
                String type = o instanceof Integer ? "int" : o instanceof Double ? "double" : "string";
                sb.append("<value><").append(type).append('>').append(esc(o.toString())).append("</").append(type).append("></value>");
            }
            sb.append("</data></array></value>");
        }
        return sb.append("</data></array></value></param></params></methodResponse>\n").toString();
    }

    /** A parenthesised short form (2..10 characters, at most two words, with a letter) matched back,
     *  letter by letter from its end, into at most min(|SF|+5, 2|SF|) words before it, its first
     *  letter at a word start. Score: the share of the long form's words whose initial is in the short form. */
    static List<List<Object>> abbreviations(String text) {
        List<List<Object>> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\(([^()]{2,10})\\)").matcher(text);
        while (m.find()) {
            String sf = m.group(1).trim();
            if (sf.split("\\s+").length > 2 || !Character.isLetterOrDigit(sf.charAt(0)) || !sf.matches(".*\\p{L}.*")) continue;
            String[] before = text.substring(0, m.start()).trim().split("\\s+");
            int n = Math.min(before.length, Math.min(sf.length() + 5, sf.length() * 2));
            String window = String.join(" ", Arrays.copyOfRange(before, before.length - n, before.length));
            int w = window.length() - 1;
            for (int s = sf.length() - 1; s >= 0 && w >= -1; s--) {
                char c = Character.toLowerCase(sf.charAt(s));
                if (!Character.isLetterOrDigit(c)) continue;
                while (w >= 0 && (Character.toLowerCase(window.charAt(w)) != c
                        || s == 0 && w > 0 && Character.isLetterOrDigit(window.charAt(w - 1)))) w--;
                w--;
            }
            if (w < -1) continue;
            String lf = window.substring(w + 1);
            if (lf.length() <= sf.length() || lf.toLowerCase().contains(sf.toLowerCase())) continue;
            String[] lfWords = lf.split("[^\\p{L}\\p{N}]+");
            int hit = 0;
            for (String word : lfWords)
                if (!word.isEmpty() && sf.toLowerCase().indexOf(Character.toLowerCase(word.charAt(0))) >= 0) hit++;
            out.add(Arrays.<Object>asList(lf, sf, Math.round(100.0 * hit / lfWords.length) / 100.0));
        }
        return out;
    }

    static final Set<String> HEADS = Set.of("protein", "proteins", "kinase", "kinases", "receptor", "receptors");
    static final Set<String> NOT_ENZYMES = Set.of("base", "case", "cease", "chase", "database", "decrease", "disease",
        "ease", "erase", "increase", "lease", "phase", "purchase", "release");
    static final Set<String> STOP = Set.of("a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "in", "is",
        "its", "of", "on", "or", "that", "the", "their", "these", "this", "to", "was", "we", "were", "with");

    /** Names by their shape: a symbol mixing capitals and digits (PIN1), a word ending in -ase
     *  (phosphatase), a phrase of up to three words before protein/kinase/receptor (mitogen-activated
     *  protein kinase), and the short form of an abbreviation whose long form is such a name (MAPK).
     *  start and end are character offsets (end exclusive); score = c/(c+1), c = occurrences of the
     *  name in the text, plus 1 when an abbreviation links it. */
    static List<List<Object>> geneNames(String text) {
        List<int[]> tok = new ArrayList<>(), spans = new ArrayList<>();
        Matcher m = Pattern.compile("[\\p{L}\\p{N}]+(?:-[\\p{L}\\p{N}]+)*").matcher(text);
        while (m.find()) tok.add(new int[] {m.start(), m.end()});
        for (int i = 0; i < tok.size(); i++) {
            String w = word(text, tok, i), lw = w.toLowerCase();
            if (HEADS.contains(lw)) {
                int j = i, k = i;
                while (j + 1 < tok.size() && joined(text, tok, j) && HEADS.contains(word(text, tok, j + 1).toLowerCase())) j++;
                while (k > 0 && i - k < 3 && joined(text, tok, k - 1) && !STOP.contains(word(text, tok, k - 1).toLowerCase())) k--;
                if (k < i) spans.add(new int[] {tok.get(k)[0], tok.get(j)[1]});
                i = j;
            } else if (lw.length() > 4 && lw.endsWith("ase") && !NOT_ENZYMES.contains(lw)
                    || w.matches(".*\\p{Lu}.*") && w.matches(".*\\p{N}.*"))
                spans.add(tok.get(i));
        }
        Set<String> linked = new HashSet<>();
        for (List<Object> abbr : abbreviations(text))
            for (int[] s : new ArrayList<>(spans))
                if (text.substring(s[0], s[1]).equals(abbr.get(0))) {
                    linked.add((String) abbr.get(0));
                    linked.add((String) abbr.get(1));
                    Matcher sf = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote((String) abbr.get(1)) + "(?![\\p{L}\\p{N}])").matcher(text);
                    while (sf.find()) spans.add(new int[] {sf.start(), sf.end()});
                }
        spans.sort(Comparator.comparingInt((int[] s) -> s[0]).thenComparingInt(s -> -s[1]));
        List<List<Object>> out = new ArrayList<>();
        int covered = -1;
        for (int[] s : spans) {
            if (s[1] <= covered) continue;
            covered = s[1];
            String name = text.substring(s[0], s[1]);
            int c = text.split("(?<![\\p{L}\\p{N}])" + Pattern.quote(name) + "(?![\\p{L}\\p{N}])", -1).length - 1
                + (linked.contains(name) ? 1 : 0);
            out.add(Arrays.<Object>asList(name, s[0], s[1], Math.round(100.0 * c / (c + 1)) / 100.0));
        }
        return out;
    }

    static String word(String text, List<int[]> tok, int i) {
        return text.substring(tok.get(i)[0], tok.get(i)[1]);
    }

    /** Token i and the next are parts of one phrase: only spaces between them. */
    static boolean joined(String text, List<int[]> tok, int i) {
        return text.substring(tok.get(i)[1], tok.get(i + 1)[0]).matches(" +");
    }
}
