/*
 * Gives every test a fresh Server from the standin package on a JUnit temporary folder and loads
 * the compiled plug-in into it. It then feeds the server console lines such as join, say and quit
 * and advances its scheduler with ticks. Each test checks the printed text and the YAML files the
 * plug-in writes under plugins/Rlogin. The server and, in TwoFactor, the Discord class print into
 * one shared buffer; run and ticks empty it before each batch, so each returns only the text its
 * own lines caused. TwoFactor points config.yml at local Discord and IP-lookup servers and reloads
 * the plug-in. It then polls with await, because the bot's answers arrive over the network rather
 * than within the calling line.
 */
package LANRADOR.rlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import standin.Discord;
import standin.IpLookup;
import standin.Server;

/** Each job of the plug-in as the stand-in server loads it, driven by console lines. */
class RloginTest {
    /**
     * A new folder for every test serves as the server's root, and dataFile resolves the plug-in's
     * files below it, so no test sees another's passwords, addresses or settings.
     */
    @TempDir
    File folder;
    /**
     * Collects everything printed: console text, player messages and, in TwoFactor, the Discord
     * log. run and ticks reset it first; await never does.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // The path is relative to the working directory, so the plug-in's main classes must be
        // compiled there before these tests run.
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
        // Each call is one scheduler tick, so ticks(100) spans one full period of the 100-tick
        // reminder checked below.
        for (int i = 0; i < count; i++) server.tick();
        return output.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String name) {
        return new File(folder, "plugins/Rlogin/" + name);
    }

    void registerAndLogIn(String name, String ip) {
        // The password is always secret; the successful login records the given IP, which later
        // rejoins compare against.
        run("join " + name + " " + ip, "say " + name + " /register secret secret", "say " + name + " /login secret");
    }

    @Test
    void registerStoresSaltedHashAndOnlyOnce() throws Exception {
        // Mismatched passwords must register nothing, which the next line proves by registering
        // successfully.
        assertTrue(run("join Bob 127.0.0.1", "say Bob /register secret other").contains("Пароли не совпадают"));
        assertTrue(run("say Bob /register secret secret").contains("успешно зарегистрировались"));
        // The raw file text is searched, so the plain password must not appear anywhere in it.
        assertFalse(Files.readString(dataFile("passwords.yml").toPath()).contains("secret"));
        // The stored value is hash:salt. The hash is Base64 of SHA-256 over the salt's UTF-8 bytes
        // followed by the password's, so for a salt s the check rebuilds Base64(SHA-256(s +
        // "secret")) and compares it with the stored hash.
        String[] stored = YamlConfiguration.loadConfiguration(dataFile("passwords.yml")).getString("passwords.Bob").split(":");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(stored[1].getBytes(StandardCharsets.UTF_8));
        assertEquals(stored[0], Base64.getEncoder().encodeToString(sha256.digest("secret".getBytes(StandardCharsets.UTF_8))));
        assertTrue(run("say Bob /register secret secret").contains("уже зарегистрированы"));
    }

    @Test
    void loginCountsAttemptsKicksAndRecordsIp() {
        run("join Bob 127.0.0.1", "say Bob /register secret secret");
        // The shipped limit is three attempts (reloadTakesChangedSettings edits max_attempts: 3),
        // so the first two wrong passwords leave 2 and then 1.
        assertTrue(run("say Bob /login wrong").contains("Попыток осталось: 2"));
        assertTrue(run("say Bob /login wrong").contains("Попыток осталось: 1"));
        run("say Bob /login wrong");
        // The third wrong password kicks, but the kick is printed during the next tick, not in the
        // command's own output.
        assertTrue(ticks(1).contains("[Bob kicked] §cВы превысили"));
        assertTrue(run("join Bob 127.0.0.1", "say Bob /login secret").contains("[Bob] §aВы успешно вошли."));
        // The configuration splits paths at dots, so this looks up ips, Bob, 127, 0, 0, 1: the
        // address's own dots become nesting levels.
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("ips.yml")).contains("ips.Bob.127.0.0.1"));
    }

    @Test
    void rejoiningFromTheRecordedIpLogsInByItself() {
        registerAndLogIn("Bob", "127.0.0.1");
        // From the address of the last login the plug-in logs in without a password; a different
        // address gets the /login prompt instead.
        assertTrue(run("quit Bob", "join Bob 127.0.0.1").contains("автоматически вошли"));
        assertTrue(run("quit Bob", "join Bob 127.0.0.2").contains("используйте /login"));
    }

    @Test
    void everythingIsBlockedUntilLogin() {
        // Before registering, all five events must be reported cancelled and /help refused with a
        // message.
        String before = run("join Bob 127.0.0.1", "move Bob", "interact Bob", "drop Bob", "damage Bob", "say Bob hi", "say Bob /help");
        for (String action : new String[]{"move", "interact", "drop", "damage", "say"}) {
            assertTrue(before.contains(action + " Bob: cancelled"), action);
        }
        assertTrue(before.contains("Вы должны войти, чтобы использовать команды"));
        run("say Bob /register secret secret", "say Bob /login secret");
        String after = run("move Bob", "interact Bob", "drop Bob", "damage Bob", "say Bob hi", "say Bob /help");
        assertFalse(after.contains("cancelled"));
        // Once logged in, chat is shown and /help passes on to the server's own dispatch, which
        // does not know it.
        assertTrue(after.contains("<Bob> hi") && after.contains("Unknown command: help"));
    }

    @Test
    void hiddenCommandsAreCancelledAndStillRunOnce() {
        // /reg is a short form: its chat line is cancelled, yet registration must run exactly
        // once, so no "already registered" answer follows.
        String registered = run("join Bob 127.0.0.1", "say Bob /reg secret secret");
        assertTrue(registered.contains("say Bob: cancelled") && registered.contains("успешно зарегистрировались"));
        assertFalse(registered.contains("уже зарегистрированы"));
        String loggedIn = run("say Bob /l secret");
        // Splitting on the text with limit -1 keeps empty trailing parts, so n occurrences always
        // give n + 1 parts, even when one ends the output.
        assertEquals(1, loggedIn.split("успешно вошли", -1).length - 1);
    }

    @Test
    void reminderEvery100TicksUntilLogin() {
        run("join Bob 127.0.0.1");
        assertTrue(ticks(1).contains("используйте /register"));
        run("say Bob /register secret secret");
        String reminders = ticks(100);
        // Once registered but not logged in, the reminder within one period must name /login and
        // no longer /register.
        assertTrue(reminders.contains("используйте /login") && !reminders.contains("/register"));
        run("say Bob /login secret");
        // After login a whole period passes with nothing printed at all.
        assertEquals("", ticks(100));
    }

    @Test
    void changepassNeedsTheOldPassword() {
        registerAndLogIn("Bob", "127.0.0.1");
        assertTrue(run("say Bob /changepass wrong fresh").contains("Неверный пароль"));
        assertTrue(run("say Bob /changepass secret fresh").contains("Пароль успешно изменён"));
        // A different IP prevents automatic login, so the new password really gets checked.
        assertTrue(run("quit Bob", "join Bob 127.0.0.2", "say Bob /login fresh").contains("успешно вошли"));
    }

    @Test
    void rlchangepassIsForAdmins() {
        // Alice ends offline, so the console later changes the password of a registered player who
        // is not on the server.
        run("join Alice 127.0.0.1", "say Alice /register secret secret", "quit Alice");
        registerAndLogIn("Bob", "127.0.0.1");
        // Bob is no operator and lacks the permission; lines without say run as the console, which
        // these assertions expect to succeed.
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
        // The text is edited in place, so this relies on the shipped config.yml holding exactly
        // max_attempts: 3; otherwise nothing changes and no kick comes.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max_attempts: 3", "max_attempts: 1"));
        assertTrue(run("rlogin reload").contains("успешно перезагружена"));
        // A new address avoids automatic login, and with a limit of one the first wrong password
        // kicks on the next tick.
        run("quit Bob", "join Bob 127.0.0.2", "say Bob /login wrong");
        assertTrue(ticks(1).contains("[Bob kicked]"));
    }

    /** The Discord jobs, with the bot started by `rlogin reload` against the Discord and IP-lookup stand-ins. */
    @Nested
    class TwoFactor {
        Discord discord;
        HttpServer ipLookup;

        @BeforeEach
        void startBot() throws Exception {
            // Port 0 on both gives free ports. It prints into the same buffer, so bot messages and
            // player messages interleave in one output.
            discord = new Discord(0, 0, new PrintStream(output, true, StandardCharsets.UTF_8));
            discord.launch();
            // The ranges file path is relative to the working directory, like target/classes.
            ipLookup = IpLookup.start(0, Path.of("stubs/ip-ranges.txt"));
            File file = dataFile("config.yml");
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("discord.enabled", true);
            config.set("discord.api_url", discord.apiUrl());
            config.set("discord.gateway_url", discord.gatewayUrl());
            config.set("ip_lookup.url", "http://localhost:" + ipLookup.getAddress().getPort() + "/json/");
            config.save(file);
            // Only after this reload does the plug-in see discord.enabled and the local URLs.
            assertTrue(run("rlogin reload").contains("успешно перезагружена"));
        }

        @AfterEach
        void stopStandIns() throws Exception {
            // JUnit runs this before the outer stop(), so the server gets stop twice, and it stops
            // before the Discord and lookup servers shut down.
            server.handle("stop");
            discord.shutdown();
            ipLookup.stop(0);
        }

        /** Ticks the server until the output since the last reset holds the text, and returns that output. */
        String await(String text) throws InterruptedException {
            // Polls every 20 ms for up to ten seconds and ticks the server on each pass so that
            // work the plug-in schedules gets run. The output is not reset, so text printed before
            // the call counts too.
            for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
                server.tick();
                String printed = output.toString(StandardCharsets.UTF_8);
                if (printed.contains(text)) return printed;
            }
            // fail always throws; its generic return type only lets the method end in a return.
            return fail("No '" + text + "' in:\n" + output.toString(StandardCharsets.UTF_8));
        }

        void link(String name, String discordId) throws InterruptedException {
            registerAndLogIn(name, "127.0.0.1");
            // The /add2fa answer carries the code after "Discord: "; \w+ takes letters, digits and
            // underscores up to the first other character.
            Matcher code = Pattern.compile("Discord: (\\w+)").matcher(run("say " + name + " /add2fa"));
            assertTrue(code.find());
            discord.handle("dm " + discordId + " " + code.group(1));
            // Linking is done only once the bot confirms it in a message to that Discord id.
            await("[bot -> " + discordId + "] 2FA успешно включена для " + name + ".");
        }

        @Test
        void linkingWithTheCodeFromAdd2fa() throws InterruptedException {
            run("join Eve 127.0.0.1", "say Eve /register secret secret");
            // Eve is registered but not logged in, so /add2fa sends her to /login first.
            assertTrue(run("say Eve /add2fa").contains("используйте /login"));
            link("Bob", "42");
            // The player's own confirmation is found in output gathered since link's last run,
            // which await left in place.
            assertTrue(output.toString(StandardCharsets.UTF_8).contains("[Bob] §a2FA успешно включена."));
            // 2fa.yml maps the player's name to the Discord id.
            assertEquals("42", YamlConfiguration.loadConfiguration(dataFile("2fa.yml")).getString("2fa.Bob"));
            assertTrue(run("say Bob /add2fa").contains("2FA уже включена"));
            discord.handle("dm 42 hello");
            await("[bot -> 42] Неверный или истёкший код 2FA.");
        }

        @Test
        void loginFromANewIpIsConfirmedInDiscord() throws InterruptedException {
            link("Bob", "42");
            // An address not recorded for Bob makes a correct password wait for confirmation in
            // Discord.
            assertTrue(run("quit Bob", "join Bob 203.0.113.9", "say Bob /login secret").contains("Подтвердите вход через 2FA"));
            // The bot's message lists its two buttons and names the player, the address and the
            // flag drawn from the lookup.
            assertTrue(await("[Принять] [Отклонить]").contains("Bob с IP 203.0.113.9 (🇯🇵)"));
            discord.handle("click 42 Принять");
            assertTrue(await("[bot reply -> 42] Вход подтверждён.").contains("[Bob] §aВы успешно вошли."));
            assertTrue(YamlConfiguration.loadConfiguration(dataFile("ips.yml")).contains("ips.Bob.203.0.113.9"));
            // The reset lets the next await see only the answer to the repeated click, which must
            // call the request outdated.
            output.reset();
            discord.handle("click 42 Принять");
            await("[bot reply -> 42] Этот запрос устарел.");
        }

        @Test
        @Timeout(10)
        void loginDoesNotWaitForTheIpLookup() throws Exception {
            link("Bob", "42");
            // The socket accepts connections into its backlog but never answers, so a lookup sent
            // there hangs; /login must still answer within the ten-second timeout.
            try (ServerSocket silentLookup = new ServerSocket(0)) {
                File file = dataFile("config.yml");
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                config.set("ip_lookup.url", "http://localhost:" + silentLookup.getLocalPort() + "/json/");
                config.save(file);
                run("rlogin reload");
                assertTrue(run("quit Bob", "join Bob 203.0.113.9", "say Bob /login secret").contains("Подтвердите вход через 2FA"));
            }
        }

        @Test
        void rejectedLoginKicks() throws InterruptedException {
            link("Bob", "42");
            run("quit Bob", "join Bob 198.51.100.7", "say Bob /login secret");
            // Clicking needs the bot's newest message with buttons, so the test waits for it
            // first.
            await("[Отклонить]");
            discord.handle("click 42 Отклонить");
            await("[Bob kicked] §cВход отклонён через Discord.");
        }

        @Test
        void unlinkingNeedsTheBotsCode() throws InterruptedException {
            link("Bob", "42");
            // Id 7 was never linked, so the bot refuses it.
            discord.handle("dm 7 /remove2fa");
            await("[bot -> 7] Ваш Discord не привязан");
            discord.handle("dm 42 /remove2fa");
            // The bot's message holds the code as "для Bob: <code>." beside the /remove2fa
            // instruction.
            Matcher code = Pattern.compile("для Bob: (\\w+)\\.").matcher(await("Введите /remove2fa"));
            assertTrue(code.find());
            // A wrong code keeps 2FA; only the code from the bot removes the name from 2fa.yml.
            assertTrue(run("say Bob /remove2fa wrong").contains("Неверный или истёкший код для отключения 2FA"));
            assertTrue(run("say Bob /remove2fa " + code.group(1)).contains("2FA успешно отключена"));
            assertFalse(YamlConfiguration.loadConfiguration(dataFile("2fa.yml")).contains("2fa.Bob"));
        }
    }
}
