package LANRADOR.rlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/** Each job of the plug-in as the stand-in server loads it, driven by console lines. */
class RloginTest {
    @TempDir
    File folder;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.handle("stop");
    }

    /** Runs console lines and returns what the server printed meanwhile. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    String ticks(int count) {
        output.reset();
        for (int i = 0; i < count; i++) server.tick();
        return output.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String name) {
        return new File(folder, "plugins/Rlogin/" + name);
    }

    void registerAndLogIn(String name, String ip) {
        run("join " + name + " " + ip, "say " + name + " /register secret secret", "say " + name + " /login secret");
    }

    @Test
    void registerStoresSaltedHashAndOnlyOnce() throws Exception {
        assertTrue(run("join Bob 127.0.0.1", "say Bob /register secret other").contains("Пароли не совпадают"));
        assertTrue(run("say Bob /register secret secret").contains("успешно зарегистрировались"));
        assertFalse(Files.readString(dataFile("passwords.yml").toPath()).contains("secret"));
        String[] stored = YamlConfiguration.loadConfiguration(dataFile("passwords.yml")).getString("passwords.Bob").split(":");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(stored[1].getBytes(StandardCharsets.UTF_8));
        assertEquals(stored[0], Base64.getEncoder().encodeToString(sha256.digest("secret".getBytes(StandardCharsets.UTF_8))));
        assertTrue(run("say Bob /register secret secret").contains("уже зарегистрированы"));
    }

    @Test
    void loginCountsAttemptsKicksAndRecordsIp() {
        run("join Bob 127.0.0.1", "say Bob /register secret secret");
        assertTrue(run("say Bob /login wrong").contains("Попыток осталось: 2"));
        assertTrue(run("say Bob /login wrong").contains("Попыток осталось: 1"));
        run("say Bob /login wrong");
        assertTrue(ticks(1).contains("[Bob kicked] §cВы превысили"));
        assertTrue(run("join Bob 127.0.0.1", "say Bob /login secret").contains("[Bob] §aВы успешно вошли."));
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("ips.yml")).contains("ips.Bob.127.0.0.1"));
    }

    @Test
    void rejoiningFromTheRecordedIpLogsInByItself() {
        registerAndLogIn("Bob", "127.0.0.1");
        assertTrue(run("quit Bob", "join Bob 127.0.0.1").contains("автоматически вошли"));
        assertTrue(run("quit Bob", "join Bob 127.0.0.2").contains("используйте /login"));
    }

    @Test
    void everythingIsBlockedUntilLogin() {
        String before = run("join Bob 127.0.0.1", "move Bob", "interact Bob", "drop Bob", "damage Bob", "say Bob hi", "say Bob /help");
        for (String action : new String[]{"move", "interact", "drop", "damage", "say"}) {
            assertTrue(before.contains(action + " Bob: cancelled"), action);
        }
        assertTrue(before.contains("Вы должны войти, чтобы использовать команды"));
        run("say Bob /register secret secret", "say Bob /login secret");
        String after = run("move Bob", "interact Bob", "drop Bob", "damage Bob", "say Bob hi", "say Bob /help");
        assertFalse(after.contains("cancelled"));
        assertTrue(after.contains("<Bob> hi") && after.contains("Unknown command: help"));
    }

    @Test
    void hiddenCommandsAreCancelledAndStillRunOnce() {
        String registered = run("join Bob 127.0.0.1", "say Bob /reg secret secret");
        assertTrue(registered.contains("say Bob: cancelled") && registered.contains("успешно зарегистрировались"));
        assertFalse(registered.contains("уже зарегистрированы"));
        String loggedIn = run("say Bob /l secret");
        assertEquals(1, loggedIn.split("успешно вошли", -1).length - 1);
    }

    @Test
    void reminderEvery100TicksUntilLogin() {
        run("join Bob 127.0.0.1");
        assertTrue(ticks(1).contains("используйте /register"));
        run("say Bob /register secret secret");
        String reminders = ticks(100);
        assertTrue(reminders.contains("используйте /login") && !reminders.contains("/register"));
        run("say Bob /login secret");
        assertEquals("", ticks(100));
    }

    @Test
    void changepassNeedsTheOldPassword() {
        registerAndLogIn("Bob", "127.0.0.1");
        assertTrue(run("say Bob /changepass wrong fresh").contains("Неверный пароль"));
        assertTrue(run("say Bob /changepass secret fresh").contains("Пароль успешно изменён"));
        assertTrue(run("quit Bob", "join Bob 127.0.0.2", "say Bob /login fresh").contains("успешно вошли"));
    }

    @Test
    void rlchangepassIsForAdmins() {
        run("join Alice 127.0.0.1", "say Alice /register secret secret", "quit Alice");
        registerAndLogIn("Bob", "127.0.0.1");
        assertTrue(run("say Bob /rlchangepass Alice fresh").contains("нет прав"));
        assertTrue(run("rlchangepass Alice").contains("Использование: /rlchangepass"));
        assertTrue(run("rlchangepass Nobody fresh").contains("Игрок не найден"));
        assertTrue(run("rlchangepass Alice fresh").contains("Пароль для Alice успешно изменён"));
        assertTrue(run("join Alice 127.0.0.2", "say Alice /login fresh").contains("успешно вошли"));
    }

    @Test
    void reloadTakesChangedSettings() throws Exception {
        registerAndLogIn("Bob", "127.0.0.1");
        assertTrue(run("say Bob /rlogin reload").contains("нет прав"));
        File config = dataFile("config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max_attempts: 3", "max_attempts: 1"));
        assertTrue(run("rlogin reload").contains("успешно перезагружена"));
        run("quit Bob", "join Bob 127.0.0.2", "say Bob /login wrong");
        assertTrue(ticks(1).contains("[Bob kicked]"));
    }
}
