/*
 * Supplies JavaCV and FFmpeg at run time. On first use it downloads five bytedeco jars from Maven
 * Central into the config directory and builds a URLClassLoader over them. Class initialization
 * creates the cache directories, deletes plain files from the native cache, filters and extends
 * java.library.path and sets the JavaCPP system properties. runWithContext then points JavaCPP's
 * Loader at the native cache and swaps the thread context class loader around the callback, so
 * decoders can resolve JavaCV classes by reflection.
 */
package nest.addon.mtrante.patch.video;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class JavaCvDependencyManager {
    private static final String MAVEN_BASE = "https://repo1.maven.org/maven2/";
    private static final String BYTEDECO_GROUP = "org/bytedeco/";
    private static final String JAVACPP_VERSION = "1.5.11";
    private static final String JAVACV_VERSION = "1.5.11";
    private static final String FFMPEG_VERSION = "7.1-1.5.11";

    /**
     * Jars are cached under mtr-ante-nest-patch/javacv in the config directory, with one
     * subdirectory per artifact. NATIVE_CACHE_DIR is the directory JavaCPP is told to use as its
     * cache.
     */
    private static final Path CACHE_DIR = FabricLoader.getInstance().getConfigDir().resolve("mtr-ante-nest-patch")
            .resolve("javacv");
    private static final Path NATIVE_CACHE_DIR = CACHE_DIR.resolve("natives");
    /**
     * volatile so that the unsynchronized first read in getClassLoader sees a fully built loader
     * published by another thread.
     */
    private static volatile URLClassLoader classLoader;

    static {
        // Each setup step here is best effort: an exception skips the remaining steps in this try,
        // but class initialization continues.
        try {
            Files.createDirectories(CACHE_DIR);
            Files.createDirectories(NATIVE_CACHE_DIR);

            cleanLegacyTempFiles();

            sanitizeSystemLibraryPath();

        } catch (Exception ignored) {
        }

        // These properties are set whether or not the setup above succeeded.
        System.setProperty("org.bytedeco.javacpp.cachedir",
                NATIVE_CACHE_DIR.toAbsolutePath().toString());
        System.setProperty("org.bytedeco.javacpp.loadlibraries", "true");
        // detectPlatform runs outside any try, so an unsupported OS or architecture makes class
        // initialization fail and leaves the class unusable.
        System.setProperty("org.bytedeco.javacpp.platform", detectPlatform());
        addLibraryPath(NATIVE_CACHE_DIR.toAbsolutePath().toString());
    }

    private JavaCvDependencyManager() {
    }

    private static void sanitizeSystemLibraryPath() {
        try {
            String libPath = System.getProperty("java.library.path", "");
            if (libPath.isBlank()) return;

            String separator = System.getProperty("path.separator", ";");
            String[] paths = libPath.split(separator);
            List<String> validPaths = new ArrayList<>();

            for (String p : paths) {
                // An entry is dropped only when it both contains the fixed marker string and ends
                // in natives. All other entries are kept in their original order.
                if (!p.contains("PrismLauncher") || !p.endsWith("natives")) {
                    validPaths.add(p);
                }
            }

            String newLibPath = String.join(separator, validPaths);
            System.setProperty("java.library.path", newLibPath);

            refreshSysPathsField();
        } catch (Exception ignored) {
        }
    }

    private static void addLibraryPath(String pathToAdd) {
        try {
            String currentPath = System.getProperty("java.library.path", "");
            String separator = System.getProperty("path.separator", ";");
            // The native cache is prepended, so it is searched before any existing entry.
            System.setProperty("java.library.path", pathToAdd + separator + currentPath);

            refreshSysPathsField();
        } catch (Exception ignored) {
        }
    }

    private static void refreshSysPathsField() {
        try {
            // Clearing ClassLoader's static sys_paths cache makes the JDK re-read
            // java.library.path on the next native load. If the field is absent or cannot be
            // opened, the failure is ignored.
            Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
            sysPathsField.setAccessible(true);
            sysPathsField.set(null, null);
        } catch (Exception ignored) {
        }
    }

    private static void cleanLegacyTempFiles() {
        // Deletes only regular files directly inside the native cache and leaves subdirectories. A
        // failed delete is ignored and the next path is tried.
        try (Stream<Path> stream = Files.list(NATIVE_CACHE_DIR)) {
            stream.forEach(path -> {
                try {
                    if (Files.isRegularFile(path)) {
                        Files.deleteIfExists(path);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static URLClassLoader getClassLoader() throws Exception {
        // Double-checked locking: the fast path reads the volatile field once, and the
        // synchronized block checks again so only one loader is built. If downloading throws, the
        // field stays null and the next call tries again.
        URLClassLoader existing = classLoader;
        if (existing != null) return existing;

        synchronized (JavaCvDependencyManager.class) {
            if (classLoader == null) {
                // The parent is this class's own loader, so classes not found in the downloaded
                // jars resolve through it.
                classLoader = new URLClassLoader(downloadDirectJars(), JavaCvDependencyManager.class.getClassLoader());
            }
            return classLoader;
        }
    }

    @FunctionalInterface
    public interface ContextCallable<T> {
        T call(ClassLoader loader) throws Exception;
    }

    public static <T> T runWithContext(ContextCallable<T> callable) throws Exception {
        ClassLoader loader = getClassLoader();
        ClassLoader original = Thread.currentThread().getContextClassLoader();

        // Registration runs before the context swap and swallows its own failures.
        registerClassLoaderWithJavaCpp(loader);

        Thread.currentThread().setContextClassLoader(loader);
        try {
            return callable.call(loader);
        } finally {
            // Restores the caller's context loader even if the callback throws.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    private static void registerClassLoaderWithJavaCpp(ClassLoader loader) {
        try {
            Class<?> loaderClass = Class.forName("org.bytedeco.javacpp.Loader", true, loader);

            try {
                // Points JavaCPP's private cacheDir and tempDir at the native cache. If either
                // field is missing, the rest of this block is skipped.
                Field cacheDirField = loaderClass.getDeclaredField("cacheDir");
                cacheDirField.setAccessible(true);
                cacheDirField.set(null, NATIVE_CACHE_DIR.toFile());

                Field tempDirField = loaderClass.getDeclaredField("tempDir");
                tempDirField.setAccessible(true);
                tempDirField.set(null, NATIVE_CACHE_DIR.toFile());
            } catch (Exception ignored) {
            }

            try {
                // Uses the private getPlatformResources(ClassLoader) method and falls back to the
                // public load() only when that method does not exist. Other failures reach the
                // outer catch and are ignored.
                Method getPlatformResources = loaderClass.getDeclaredMethod("getPlatformResources", ClassLoader.class);
                getPlatformResources.setAccessible(true);
                getPlatformResources.invoke(null, loader);
            } catch (NoSuchMethodException e) {
                Method loadMethod = loaderClass.getMethod("load");
                loadMethod.invoke(null);
            }

        } catch (Exception ignored) {
        }
    }

    private static URL[] downloadDirectJars() throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();

        String platform = detectPlatform();

        // The order is javacpp, its platform jar, javacv, ffmpeg and its platform jar. For
        // example, on linux-x86_64 the last file is ffmpeg-7.1-1.5.11-linux-x86_64.jar, fetched
        // from org/bytedeco/ffmpeg/7.1-1.5.11/ and stored in CACHE_DIR/ffmpeg.
        List<DownloadItem> targets = new ArrayList<>();
        targets.add(new DownloadItem("javacpp", JAVACPP_VERSION, "javacpp-" + JAVACPP_VERSION + ".jar"));
        targets.add(new DownloadItem("javacpp", JAVACPP_VERSION, "javacpp-" + JAVACPP_VERSION + "-" + platform + ".jar"));
        targets.add(new DownloadItem("javacv", JAVACV_VERSION, "javacv-" + JAVACV_VERSION + ".jar"));
        targets.add(new DownloadItem("ffmpeg", FFMPEG_VERSION, "ffmpeg-" + FFMPEG_VERSION + ".jar"));
        targets.add(new DownloadItem("ffmpeg", FFMPEG_VERSION, "ffmpeg-" + FFMPEG_VERSION + "-" + platform + ".jar"));

        List<URL> jarUrls = new ArrayList<>();
        for (DownloadItem target : targets) {
            String url = MAVEN_BASE + BYTEDECO_GROUP + target.artifact + "/" + target.version + "/" + target.fileName;
            Path localPath = CACHE_DIR.resolve(target.artifact).resolve(target.fileName);
            // A failed download throws and ends the whole loop, so no class loader is created.
            downloadFile(client, url, localPath);
            jarUrls.add(localPath.toUri().toURL());
        }
        return jarUrls.toArray(URL[]::new);
    }

    private static void downloadFile(HttpClient client, String url, Path dest) throws Exception {
        // A present, non-empty file counts as downloaded and is not fetched again; an empty file
        // is fetched anew.
        if (Files.exists(dest) && Files.size(dest) > 0L) return;
        Files.createDirectories(dest.getParent());

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .GET()
                .build();

        HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // The file is written only on a 2xx status, with the whole body held in memory; any other
        // status throws. The client follows redirects, so this checks the final status.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            Files.write(dest, response.body());
        } else {
            throw new IOException("Failed to download: " + url + " (Status: " + response.statusCode() + ")");
        }
    }

    private static String detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();

        String osPart;
        if (os.contains("win")) {
            osPart = "windows";
        } else if (os.contains("mac") || os.contains("darwin")) {
            osPart = "macosx";
        } else if (os.contains("linux")) {
            osPart = "linux";
        } else {
            throw new IllegalStateException("Unsupported OS: " + os);
        }

        String archPart;
        // ARM 64-bit names also contain "64", so they are checked first
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            archPart = "arm64";
        } else if (arch.contains("64") || arch.contains("amd64") || arch.contains("x86_64")) {
            archPart = "x86_64";
        } else if (arch.contains("arm")) {
            archPart = "armhf";
        } else {
            throw new IllegalStateException("Unsupported architecture: " + arch);
        }
        return osPart + "-" + archPart;
    }

    /**
     * One jar to fetch: the bytedeco artifact directory, its version directory and the jar file
     * name.
     */
    private record DownloadItem(String artifact, String version, String fileName) {
    }
}
