package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the stand-ins for the native audio libraries (stubs/native: aecmsdk, agcsdk, nsmsdk) for
 * the class loader of the app's classes. The JVM lets a native library belong to one class loader
 * only; Robolectric runs several sandboxes (class loaders) in one JVM, so the app's own
 * System.loadLibrary works in the first one only. Each class loader here loads its own copy of the
 * libraries found on java.library.path, so audio.aecm/agc/nsm link in every sandbox.
 */
final class NativeAudio {
    private static boolean loaded;

    private NativeAudio() {
    }

    static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File first = new File(dir, System.mapLibraryName("aecmsdk"));
            if (!first.isFile()) {
                continue;
            }
            try {
                Path copy = Files.createTempDirectory("native-audio");
                copy.toFile().deleteOnExit();
                for (String lib : new String[] {"aecmsdk", "agcsdk", "nsmsdk"}) {
                    Path target = copy.resolve(System.mapLibraryName(lib));
                    Files.copy(new File(dir, System.mapLibraryName(lib)).toPath(), target);
                    target.toFile().deleteOnExit();
                    System.load(target.toString());
                }
            } catch (IOException | UnsatisfiedLinkError e) {
                e.printStackTrace(System.out);
            }
            return;
        }
    }
}
