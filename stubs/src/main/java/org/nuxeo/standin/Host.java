/*
 * Stand-in of the host platform (not the real runtime): boots the services the plug-in calls,
 * reads the config file (stubs/nuxeo.conf or -Dnuxeo.conf) and applies the contributions named by
 * the Nuxeo-Component header of standin/MANIFEST.MF (the stand-in's own) and of every
 * META-INF/MANIFEST.MF on the class path. Each area of the stand-in has an installer with a static
 * install() that registers its services and the extension points it serves.
 */
package org.nuxeo.standin;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Host {

    private static final Logger log = LogManager.getLogger(Host.class);

    /** Installers of the stand-in's areas, run in this order before any contribution. */
    static final String[] INSTALLERS = { "org.nuxeo.standin.RepositoryInstaller", "org.nuxeo.standin.ServicesInstaller",
            "org.nuxeo.standin.AutomationInstaller", "org.nuxeo.standin.StreamInstaller" };

    private record Point(int rank, Consumer<Element> handler) {
    }

    private record Contribution(Point point, Element element) {
    }

    private static final Properties properties = new Properties();

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private static final Map<String, Point> points = new HashMap<>();

    private static final List<Runnable> startedHooks = new ArrayList<>();

    private static volatile boolean started;

    private Host() {
    }

    /** Boots once per JVM; later calls only return. Overrides win over the config file. */
    public static synchronized void start(Map<String, String> overrides) {
        if (started) {
            return;
        }
        try {
            Path conf = Path.of(System.getProperty("nuxeo.conf", "stubs/nuxeo.conf"));
            if (Files.exists(conf)) {
                try (Reader reader = Files.newBufferedReader(conf)) {
                    properties.load(reader);
                }
            }
            properties.putAll(overrides);
            for (String installer : INSTALLERS) {
                Class.forName(installer).getMethod("install").invoke(null);
            }
            List<Contribution> contributions = new ArrayList<>();
            readComponents(Host.class.getClassLoader().getResource("standin/MANIFEST.MF"), contributions);
            for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                readComponents(url, contributions);
            }
            contributions.sort(Comparator.comparingInt(c -> c.point().rank()));
            for (Contribution c : contributions) {
                c.point().handler().accept(c.element());
            }
            started = true;
            for (Runnable hook : startedHooks) {
                hook.run();
            }
            log.info("Host stand-in started with {} contributions", contributions.size());
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("Host stand-in failed to start", e);
        }
    }

    private static void readComponents(URL manifestUrl, List<Contribution> out) throws java.io.IOException {
        if (manifestUrl == null) {
            return;
        }
        Manifest manifest;
        try (InputStream in = manifestUrl.openStream()) {
            manifest = new Manifest(in);
        }
        String components = manifest.getMainAttributes().getValue("Nuxeo-Component");
        if (components == null) {
            return;
        }
        for (String name : components.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            URL xml = new URL(manifestUrl, "../" + name);
            String text;
            try (InputStream in = xml.openStream()) {
                text = expand(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            readComponent(name, text, out);
        }
    }

    private static void readComponent(String name, String text, List<Contribution> out) {
        try {
            var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Element component = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
            for (Element extension : children(component, "extension")) {
                String key = extension.getAttribute("target") + "#" + extension.getAttribute("point");
                Point point = points.get(key);
                if (point == null) {
                    log.warn("Component {}: no extension point {}", name, key);
                    continue;
                }
                for (Element element : children(extension, null)) {
                    out.add(new Contribution(point, element));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad component " + name, e);
        }
    }

    /** Child elements of a node, all of them or those of one tag name. */
    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (tag == null || tag.equals(e.getTagName()))) {
                result.add(e);
            }
        }
        return result;
    }

    /** Trimmed text of the first child element of that name, or null. */
    public static String childText(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]+)(?::=([^}]*))?}");

    /** Replaces ${name} and ${name:=default} with the property, or its default. */
    public static String expand(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = properties.getProperty(m.group(1), m.group(2) == null ? m.group(0) : m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }

    /** Registers the handler of one extension point; lower ranks are applied first. */
    public static synchronized void extensionPoint(String target, String point, int rank, Consumer<Element> handler) {
        points.put(target + "#" + point, new Point(rank, handler));
    }

    /** Runs once every contribution is applied (schedulers, stream processors, initial documents). */
    public static synchronized void onStarted(Runnable hook) {
        startedHooks.add(hook);
    }

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static Properties properties() {
        return properties;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + className, e);
        }
    }
}
