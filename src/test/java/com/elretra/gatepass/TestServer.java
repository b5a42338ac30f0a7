package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elretra.gatepass.config.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.ConsoleServer;

/**
 * GatePass in the stand-in server, in-process: the console's actions as lines, and what people see
 * as the output lines. Hashing runs at bcrypt cost 8 to keep tests quick.
 */
final class TestServer {
    private static final Pattern RECOVERY_KEY = Pattern.compile("GP-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}");

    final Path data;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final ConsoleServer server;
    private int mark;

    private TestServer(Path folder) {
        this.data = folder.resolve("plugins/GatePass");
        this.server = new ConsoleServer(folder.toFile(), lines::add);
    }

    /**
     * Starts the server with the shipped config.yml, in which each pair of strings is replaced.
     */
    static TestServer start(Path folder, String... replacements) throws Exception {
        TestServer test = new TestServer(folder);
        writeConfig(test.data, replacements);
        test.server.load(TestServer.class.getClassLoader());
        return test;
    }

    /**
     * A plug-in with its data folder and config, for the services that need no server.
     */
    static JavaPlugin plugin(Path folder, String... replacements) throws IOException {
        writeConfig(folder, replacements);
        JavaPlugin plugin = new GatePassPlugin();
        plugin.init(null, () -> "test", folder.toFile(), Logger.getAnonymousLogger(), Map.of());
        return plugin;
    }

    static ConfigManager config(Path folder, String... replacements) throws IOException {
        ConfigManager config = new ConfigManager(plugin(folder, replacements));
        config.load();
        return config;
    }

    static Player player(String name) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> name;
                    case "getUniqueId" -> id;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static void writeConfig(Path data, String... replacements) throws IOException {
        String config;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("bcrypt-cost: 12", "bcrypt-cost: 8");
        }
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(config.contains(replacements[i]), replacements[i]);
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);
    }

    void run(String... actions) {
        for (String action : actions) {
            server.execute(action);
        }
    }

    /**
     * Ticks until a line shown since the last expect contains the text, and returns it.
     */
    String expect(String text) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            for (int i = mark; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    mark = i + 1;
                    return lines.get(i);
                }
            }
            if (System.nanoTime() > deadline) {
                fail("No line with \"" + text + "\" after:\n" + String.join("\n", lines.subList(mark, lines.size()).stream()
                        .filter(line -> !line.contains(" actionbar] ")).toList()));
            }
            tick();
        }
    }

    /**
     * Ticks for a quarter of a second and returns all that was shown since the last expect.
     */
    String settle() {
        for (int i = 0; i < 50; i++) {
            tick();
        }
        String shown = String.join("\n", lines.subList(mark, lines.size()));
        mark = lines.size();
        return shown;
    }

    private void tick() {
        server.tick();
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Joins and registers the player with the password; returns the recovery key shown.
     */
    String register(String name, String password) {
        run("join " + name);
        expect("[" + name + " dialog] GATEPASS");
        run("click " + name + " gatepass:register_submit password=" + password + " confirm_password=" + password);
        Matcher key = RECOVERY_KEY.matcher(expect("[" + name + " dialog] SAVE YOUR RECOVERY KEY"));
        assertTrue(key.find());
        run("click " + name + " gatepass:recovery_saved");
        return key.group();
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    String query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("accounts.db"));
                ResultSet result = connection.createStatement().executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    void stop() {
        server.stop();
    }
}
