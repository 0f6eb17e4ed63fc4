package com.ixrotor.setup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.ixrotor.game.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds the game library on the device: the exe is lifted to C, the C is compiled with clang and
 * the objects are linked with lld, all with tools that ship in the APK.
 */
final class OnDeviceBuild {
    private OnDeviceBuild() {}

    static final String TAG = "re3build";

    /** Which game a library is built for.*/
    enum Game {
        RE3("ResidentEvil3.exe", "main", "re3/seeds.txt", "built.txt", "re3build.log"),
        MERCE("RE3_MERCE.exe", "merce", "re3/merce_seeds.txt", "built-merce.txt", "mercebuild.log");

        final String exe;
        /** How the library is named: lib<lib>.so.*/
        final String lib;
        /** The seed list, relative to the toolchain directory.*/
        final String seeds;
        /** The stamp this build leaves behind.*/
        final String marker;
        /** The log this game's build writes to.*/
        final String log;

        Game(String exe, String lib, String seeds, String marker, String log) {
            this.exe = exe; this.lib = lib; this.seeds = seeds; this.marker = marker; this.log = log;
        }

        /** The hash that goes into the build stamp.*/
        String sha() {
            return this == RE3
                ? BuildConfig.GAME_EXE_SHA256
                : BuildConfig.MERCE_EXE_SHA256;
        }
    }

    interface Progress {
        /** 0..1. */
        void fraction(double f);
        void step(String what);
    }

    /** Where the library lives, whether or not it exists yet.*/
    static File library(Context c, Game g) {
        return new File(c.getFilesDir(), "game/lib" + g.lib + ".so");
    }

    /**
     * Whether the library exists and its marker matches this game's hash and the installed
     * toolchain version.
     */
    static boolean ready(Context c, Game g) {
        File marker = new File(c.getFilesDir(), "game/" + g.marker);
        try {
            // A missing toolchain.version asset or an unreadable marker counts as not ready.
            return library(c, g).isFile() && marker.isFile()
                && new String(MapExport.readFile(marker), StandardCharsets.UTF_8).trim()
                .equals(stamp(c, g));
        } catch (IOException e) {
            return false;
        }
    }

    private static String stamp(Context c, Game g) throws IOException {
        // The stamp is "<hash> <toolchain version>", so a new toolchain makes ready() false and
        // forces a rebuild.
        return g.sha() + " " + toolchainVersion(c);
    }

    /** The version string of the bundled toolchain, read from the toolchain.version asset. */
    private static String toolchainVersion(Context c) throws IOException {
        try (InputStream in = c.getAssets().open("toolchain.version")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Builds, then puts the library in place by renaming it over: a failed build leaves what was
     * there before, not half of something new.
     */
    static void build(Context c, Game game, File resolved, Progress p) throws Exception {
        File files = c.getFilesDir();
        File toolchain = new File(files, "toolchain");
        File build = new File(files, "build");
        File game_out = new File(files, "game");
        String nativeLib = c.getApplicationInfo().nativeLibraryDir;
        File log = new File(c.getExternalFilesDir(null), game.log);

        // The log is overwritten for each build and flushed on every println.
        try (PrintWriter logw = new PrintWriter(new FileOutputStream(log), true)) {
            long t0 = System.currentTimeMillis();

            p.step("Unpacking the build tools…");
            // Unpacking takes the first tenth of the bar.
            unpack(c, toolchain, f -> p.fraction(f * 0.1));
            logw.println("toolchain " + toolchainVersion(c) + " ready in " + secs(t0));

            // Removes objects and C files left by an earlier interrupted build so they are not
            // linked.
            deleteTree(build);
            File c_dir = new File(build, "gen/c");
            File obj_dir = new File(build, "obj");
            c_dir.mkdirs(); obj_dir.mkdirs();

            File py = new File(toolchain, "py");
            Map<String, String> env = new HashMap<>();
            env.put("LD_LIBRARY_PATH", new File(toolchain, "lib").getPath());
            env.put("PYTHONHOME", py.getPath());
            env.put("LIBCAPSTONE_PATH", new File(toolchain, "lib").getPath());
            env.put("HOME", files.getPath());
            env.put("TMPDIR", c.getCacheDir().getPath());

            long t1 = System.currentTimeMillis();
            p.step("Translating " + game.exe + " to C…");
            List<String> lift = new ArrayList<>(Arrays.asList(
                nativeLib + "/libexe_python.so", "-u", "-m", "tools",
                resolved.getPath(), "--all", "--output", c_dir.getPath()));
            // Each non-empty word of the game's seed list is passed as --seed.
            for (String seed : new String(MapExport.readFile(new File(toolchain, game.seeds)),
                    StandardCharsets.UTF_8).split("\\s+")) {
                // split on whitespace yields an empty first word when the file starts with
                // whitespace.
                if (!seed.isEmpty()) { lift.add("--seed"); lift.add(seed); }
            }
            AtomicInteger translated = new AtomicInteger();
            run(lift, new File(toolchain, "pcrecomp"), env, logw,
                line -> p.fraction(0.1 + 0.3 * Math.min(1, translated.incrementAndGet() / 48.0)), null);
            logw.println("lifted in " + secs(t1));

            // Compiled biggest first, so the largest files are not left running alone at the end.
            long t2 = System.currentTimeMillis();
            File[] sources = c_dir.listFiles((d, n) -> n.endsWith(".c"));
            // listFiles returns null if the directory cannot be read.
            if (sources == null || sources.length == 0) throw new IOException("the lifter wrote no C files");
            // Largest first, by file length.
            Arrays.sort(sources, (a, b) -> Long.compare(b.length(), a.length()));

            int jobs = jobs(c);
            p.step("Compiling " + (game == Game.RE3 ? "the game" : "The Mercenaries")
                   + " (" + sources.length + " parts, " + jobs + " at a time)…");
            logw.println("compiling " + sources.length + " files with " + jobs + " jobs");

            // Progress follows the bytes of source compiled so far.
            long totalBytes = 0; for (File s : sources) totalBytes += s.length();
            long total = totalBytes;

            // At most jobs() compilers run at once.
            ExecutorService pool = Executors.newFixedThreadPool(jobs);
            List<Future<Void>> done = new ArrayList<>();
            long[] compiled = {0};
            // The compilers started so far, destroyed when one fails.
            Queue<Process> running = new ConcurrentLinkedQueue<>();
            for (File cf : sources) {
                done.add(pool.submit(() -> {
                    String obj = cf.getName().replace(".c", ".o");
                    run(new ArrayList<>(Arrays.asList(
                        nativeLib + "/libexe_clang.so", "--target=aarch64-linux-android30", "-resource-dir",
                        new File(toolchain, "clang").getPath(), "-nostdlibinc",
                        "-isystem", toolchain + "/sysroot/usr/include",
                        "-isystem", toolchain + "/sysroot/usr/include/aarch64-linux-android",
                        "-I" + toolchain + "/re3/inc/sdl2",
                        "-I" + toolchain + "/re3/inc/sdl2cfg",
                        "-I" + toolchain + "/re3/inc/sdl2/SDL2",
                        "-I" + toolchain + "/re3/inc/compat",
                        "-I" + toolchain + "/re3/inc/recomp32",
                        "-I" + toolchain + "/re3/inc/win32hle", "-I" + c_dir,
                        "-I" + toolchain + "/re3/inc/plmpeg", "-fPIC", "-fno-strict-aliasing",
                        "-fwrapv", "-w", "-DHLE_NO_METAL", "-O2",
                        "-include", "recomp_funcs.h", "-c", cf.getPath(), "-o", new File(obj_dir, obj).getPath())),
                        build, env, logw, null, running);
                    // Compiling covers 0.4 to 0.97, leaving the rest for linking. The lock is
                    // needed because jobs finish on several threads.
                    synchronized (compiled) { compiled[0] += cf.length(); p.fraction(0.4 + 0.57 * compiled[0] / total); }
                    return null;
                }));
            }
            pool.shutdown();
            // Futures are awaited in submission order, so the first failure found cancels the rest,
            // stops the compilers still running, and its cause is rethrown. A cause that is not an
            // Exception is rethrown still wrapped in the ExecutionException.
            try { for (Future<Void> f : done) f.get(); } catch (ExecutionException e) { pool.shutdownNow(); running.forEach(Process::destroy); throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e); }
            logw.println("compiled in " + secs(t2));

            long t3 = System.currentTimeMillis();
            p.step("Linking…");
            String sysroot_lib = toolchain + "/sysroot/lib";
            String clang_lib = toolchain + "/clang/lib/linux";
            game_out.mkdirs();
            // Linked beside the real library and renamed over it only after a successful link.
            File final_lib = library(c, game), tmp_lib = new File(game_out, "lib" + game.lib + ".so.tmp");
            List<String> link = new ArrayList<>(Arrays.asList(nativeLib + "/libexe_lld.so", "-flavor", "gnu",
                "-EL", "--fix-cortex-a53-843419", "-z", "now", "-z", "relro",
                "-z", "max-page-size=16384", "--use-android-relr-tags",
                "--pack-dyn-relocs=relr", "--hash-style=gnu", "--eh-frame-hdr",
                "-m", "aarch64linux", "-shared", "--no-undefined", "-o", tmp_lib.getPath(),
                sysroot_lib + "/crtbegin_so.o"));
            File[] objs = obj_dir.listFiles((d, n) -> n.endsWith(".o"));
            File[] rt = new File(toolchain, "re3/rt").listFiles((d, n) -> n.endsWith(".o"));
            // listFiles has no defined order; sorting keeps the link line the same from build to
            // build.
            Arrays.sort(objs); Arrays.sort(rt);
            for (File o : objs) link.add(o.getPath());
            for (File o : rt) link.add(o.getPath());
            link.addAll(Arrays.asList("-L" + nativeLib, "-L" + sysroot_lib,
                "-lSDL2", "-llog", "-landroid", "-lm",
                clang_lib + "/libclang_rt.builtins-aarch64-android.a",
                clang_lib + "/aarch64/libunwind.a", "-ldl", "-lc",
                clang_lib + "/libclang_rt.builtins-aarch64-android.a",
                sysroot_lib + "/crtend_so.o"));
            run(link, build, env, logw, null, null);
            // The rename replaces the old library in one step. ready() also needs the marker,
            // which is rewritten after this.
            if (!tmp_lib.renameTo(final_lib)) throw new IOException("could not put lib" + game.lib + ".so in place");
            // The marker is written only once the library is in place.
            try (OutputStream o = new FileOutputStream(new File(game_out, game.marker))) {
                o.write((stamp(c, game) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            logw.println("linked in " + secs(t3) + ", " + final_lib.length() + " bytes; all in " + secs(t0));
            p.fraction(1);
        } finally {
            // The build directory is removed on success and failure alike; only game/ and
            // toolchain/ persist.
            deleteTree(build);
        }
    }

    /**
     * How many compilers to run at once: at most four, no more than the cores, and one per
     * 1100 MiB of memory available beyond 512 MiB.
     */
    private static int jobs(Context c) {
        final long tool = 1100L << 20;               // memory allowed per compiler
        final long headroom = 512L << 20;            // memory left free
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // If less than 512 MiB is free, the difference is negative and this still yields 1. With 3
        // GiB free, (3072 − 512) / 1100 gives 2 compilers.
        int byMemory = (int) Math.max(1, (mi.availMem - headroom) / tool);
        // Never below 1, even on a single core or low memory. With 8 cores and byMemory 2, two
        // compilers run.
        return Math.max(1, Math.min(Math.min(4, Runtime.getRuntime().availableProcessors()), byMemory));
    }

    private interface Lines { void line(String s); }

    private static void run(List<String> cmd, File cwd, Map<String, String> env,
                            PrintWriter log, Lines onLine, Queue<Process> running) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
        // These entries override the same names inherited from the app's environment.
        pb.environment().putAll(env);
        Process proc = pb.start();
        // A compiler that starts after the pool was stopped is destroyed here, not left running.
        if (running != null) { running.add(proc); if (Thread.currentThread().isInterrupted()) proc.destroy(); }
        // The last eight lines of output, for the error message.
        ArrayDeque<String> tail = new ArrayDeque<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Parallel compiles share this writer, so each line is written whole.
                synchronized (log) { log.println(line); }
                // Keeps at most eight lines.
                if (tail.size() == 8) tail.removeFirst();
                tail.addLast(line);
                if (onLine != null) onLine.line(line);
            }
        }
        int code = proc.waitFor();
        if (code != 0) {
            // The tool's name without the libexe_ prefix and .so suffix.
            String tool = new File(cmd.get(0)).getName().replace("libexe_", "").replace(".so", "");
            Log.w(TAG, tool + " failed (" + code + "): " + String.join(" | ", tail));
            // Only the last line goes into the exception; logcat gets all eight. The message ends
            // empty if the tool printed nothing.
            throw new IOException(tool + " failed (exit " + code + "): " + (tail.isEmpty() ? "" : tail.getLast()));
        }
    }

    // -- toolchain.zip --

    private interface Frac { void f(double f); }

    /** Unzips toolchain.zip into toolchain/ once per version of it. */
    private static void unpack(Context c, File dest, Frac p) throws IOException {
        String version = toolchainVersion(c);
        File stamp = new File(dest, "VERSION");
        // The same version is already unpacked, so this reports completion without extracting.
        if (stamp.isFile() && new String(MapExport.readFile(stamp), StandardCharsets.UTF_8).trim().equals(version)) {
            p.f(1); return;
        }
        File staging = new File(dest.getPath() + ".tmp");
        // Clearing dest first means an interrupted unpack leaves no VERSION behind, so the next
        // call unpacks again.
        deleteTree(staging); deleteTree(dest);

        long length = assetSize(c, "toolchain.zip"); long[] read = {0}; byte[] buf = new byte[65536];
        InputStream raw = new FilterInputStream(c.getAssets().open("toolchain.zip")) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                // Progress counts compressed bytes read from the asset. It is capped at 1 because
                // length may be the 90 MiB fallback.
                if (n > 0) p.f(Math.min(1, (read[0] += n) / (double) length));
                return n;
            }
        };
        try (ZipInputStream z = new ZipInputStream(raw)) {
            ZipEntry e; while ((e = z.getNextEntry()) != null) {
                File out = new File(staging, e.getName());
                // Entries whose path resolves outside the staging directory are refused, so
                // nothing is written elsewhere in files/.
                if (!out.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator))
                    throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    // read returns -1 at the end of each entry, which ends the copy.
                    int n; while ((n = z.read(buf)) > 0) o.write(buf, 0, n);
                }
            }
        }
        // VERSION is written only after every entry is extracted, so its presence means a complete
        // unpack.
        try (OutputStream o = new FileOutputStream(new File(staging, "VERSION"))) {
            o.write((version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!staging.renameTo(dest)) throw new IOException("could not put the build tools in place");
    }

    private static long assetSize(Context c, String name) {
        try (AssetFileDescriptor fd = c.getAssets().openFd(name)) { return fd.getLength(); }
        catch (IOException e) { return 90 * 1024 * 1024; }
    }

    static void deleteTree(File f) {
        // A plain file has no children (listFiles is null); a missing path is a no-op.
        File[] children = f.listFiles(); if (children != null) for (File ch : children) deleteTree(ch);
        f.delete();
    }

    /**
     * Whole seconds, truncated.
     */
    private static String secs(long since) { return ((System.currentTimeMillis() - since) / 1000) + " s"; }
}
