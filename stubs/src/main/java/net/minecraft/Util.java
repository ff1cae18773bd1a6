// Stand-in for Minecraft's Util: the clock and the desktop's URI opener (printed, not opened).
package net.minecraft;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static OS getPlatform() { return PLATFORM; }

    public static class OS {
        public void openUri(String uri) { System.out.println("[uri] " + uri); }

        public void openUri(java.net.URI uri) { openUri(uri.toString()); }
    }
}
