// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// ReloadableResourceManagerImpl: the resource packs are the class path; resources are read from
// assets/<namespace>/<path> through the context class loader.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_3304 implements class_3300 {
    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : class_3304.class.getClassLoader();
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = loader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return Optional.ofNullable(url).map(class_3298::new);
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(loader().getResources("assets"))) {
                for (String entry : entries(root)) {
                    String[] parts = entry.split("/", 2);
                    // A folder ending in "/" matches nothing here, since the prefix becomes
                    // "folder//"; the game throws IllegalArgumentException for a trailing slash.
                    if (parts.length < 2 || !parts[1].startsWith(folder + "/")) continue;
                    class_2960 id = class_2960.method_60655(parts[0], parts[1]);
                    // Each id maps to the class loader's first copy of the file, while the game
                    // takes it from the top resource pack.
                    if (!found.containsKey(id) && filter.test(id)) method_14486(id).ifPresent(r -> found.put(id, r));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The files under an assets folder (a directory or a jar entry), as paths relative to it. */
    private static Iterable<String> entries(URL root) throws IOException {
        if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            return connection.getJarFile().stream().map(e -> e.getName())
                    .filter(n -> n.startsWith("assets/") && !n.endsWith("/")).map(n -> n.substring(7)).toList();
        }
        try {
            Path dir = Path.of(root.toURI());
            try (Stream<Path> files = Files.walk(dir)) {
                return files.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/')).toList();
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
