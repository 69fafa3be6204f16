package me.prinolia.deadcycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Console;

/** Boots the stand-in server with the built plug-in jar, as the console does, and runs console lines. */
public abstract class ServerHarness {
    protected static File dir;
    protected static Server server;
    protected static Console console;
    protected static DeadCyclePlugin plugin;
    private static ByteArrayOutputStream out;

    @BeforeAll
    static void bootServer() throws Exception {
        dir = Files.createTempDirectory("deadcycle").toFile();
        boot();
    }

    /** Starts (or starts again) the server in the same folder. */
    protected static void boot() throws Exception {
        out = new ByteArrayOutputStream();
        server = Console.boot(dir, new File(System.getProperty("deadcycle.jar", "target/deadcycle.jar")),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        console = new Console(server);
        plugin = (DeadCyclePlugin) server.getPlugins().get(0);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    /** Runs the lines and returns what they printed (ticks waited inside included). */
    protected static String run(String... lines) {
        int from = output().length();
        for (String line : lines) console.execute(line);
        return output().substring(from);
    }

    /** Runs plug-in calls as the server thread would and returns what they printed. */
    protected static String call(Runnable r) {
        int from = output().length();
        synchronized (server) {
            r.run();
        }
        return output().substring(from);
    }

    protected static String output() {
        synchronized (out) {
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
