/*
 * Gates players on a Bukkit server behind a password login, with optional confirmation through a
 * Discord bot as a second factor. Salted SHA-256 password hashes, per-IP login timestamps and
 * player-to-Discord links live in three YAML files, held in memory and saved after each change.
 * Commands and event handlers share in-memory maps: login state decides whether movement, chat,
 * interaction, damage, drops and most commands are cancelled, while pending code and login maps
 * carry state between game commands and the nested Discord listener. A login that needs
 * confirmation sends Discord buttons whose click completes or refuses it on the server thread.
 */
package LANRADOR.rlogin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts both as the executor for every command named in onEnable and as the Bukkit listener
 * registered there.
 */
public class Rlogin extends JavaPlugin implements Listener {
    private static final String PERMISSION_ADMIN = "rlogin.admin";
    private static final String PASSWORDS_PATH = "passwords";
    private static final String IPS_PATH = "ips";
    private static final String TWO_FA_PATH = "2fa";
    /**
     * Commands that onPlayerCommand cancels and re-runs through dispatchCommand; the typed name is
     * lowercased before lookup, so /LOGIN matches too.
     */
    private static final Set<String> HIDDEN_COMMANDS = Set.of("login", "l", "register", "reg", "changepass", "add2fa", "remove2fa");
    /**
     * Commands a player may run before logging in; it holds the same names as HIDDEN_COMMANDS, so
     * for these names the block check in onPlayerCommand is never reached.
     */
    private static final Set<String> ALLOWED_COMMANDS = Set.of("login", "l", "register", "reg", "changepass", "add2fa", "remove2fa");

    /**
     * Login state keyed by player name; a missing entry counts as logged out, and onPlayerJoin
     * overwrites the entry on each join.
     */
    private final Map<String, Boolean> loggedInPlayers = new ConcurrentHashMap<>();
    /**
     * Failed login count per player name; cleared on join, on a correct password, on any
     * setLoggedIn(true) and when the limit triggers a kick.
     */
    private final Map<String, Integer> loginAttempts = new HashMap<>();
    private final Map<String, String> pending2FACodes = new ConcurrentHashMap<>(); // Ник -> Код для добавления 2FA
    private final Map<String, String> pendingRemove2FACodes = new ConcurrentHashMap<>(); // Ник -> Код для отключения 2FA
    /**
     * The key is a random id that is also embedded in the Discord button ids, so one player can
     * have several requests open at once; the reminder timer searches it by value.
     */
    private final Map<String, String> pendingLogins = new ConcurrentHashMap<>(); // UUID -> Ник для ожидания подтверждения

    /**
     * Each file and configuration pair is loaded once in the constructor; reloadConfigs rereads
     * only config.yml, so edits to these files on disk are not picked up by /rlogin reload.
     */
    private final File passwordsFile;
    private final FileConfiguration passwordsConfig;
    private final File ipFile;
    private final FileConfiguration ipConfig;
    private final File twoFaFile;
    private final FileConfiguration twoFaConfig;
    /**
     * Null whenever the Discord bot is disabled or failed to start; the 2FA branches test this
     * before using it.
     */
    private JDA jda;

    public Rlogin() {
        // loadConfiguration yields an empty configuration when the file does not exist yet, so a
        // first start begins with no accounts, IPs or links.
        this.passwordsFile = new File(getDataFolder(), "passwords.yml");
        this.passwordsConfig = YamlConfiguration.loadConfiguration(passwordsFile);
        this.ipFile = new File(getDataFolder(), "ips.yml");
        this.ipConfig = YamlConfiguration.loadConfiguration(ipFile);
        this.twoFaFile = new File(getDataFolder(), "2fa.yml");
        this.twoFaConfig = YamlConfiguration.loadConfiguration(twoFaFile);
    }

    @Override
    public void onEnable() {
        // Order matters: config.yml defaults must exist before the discord.enabled check below,
        // and the data files are created before any command can save to them.
        saveDefaultConfig();
        setupDefaultMessages();

        // Only creates empty files when missing; the in-memory configurations were already loaded
        // in the constructor and are not reread here.
        initializeConfigFile(passwordsFile);
        initializeConfigFile(ipFile);
        initializeConfigFile(twoFaFile);

        if (getConfig().getBoolean("discord.enabled", false)) {
            try {
                // Token, REST base URL and gateway URL all come from config.yml, so the bot
                // connects wherever those keys point.
                jda = JDABuilder.createDefault(getConfig().getString("discord.bot_token"))
                        .addEventListeners(new DiscordListener(this))
                        .setRestConfig(new RestConfig().setBaseUrl(getConfig().getString("discord.api_url")))
                        .setSessionController(discordGateway())
                        .build();
                // Blocks the enabling thread until the bot has connected, so server startup waits
                // on Discord; any exception falls to the catch and leaves 2FA off.
                jda.awaitReady();
                getLogger().info("Discord-бот успешно инициализирован.");
            } catch (Exception e) {
                getLogger().warning("Не удалось инициализировать Discord-бота: " + e.getMessage() + ". 2FA будет отключена.");
                jda = null; // Без бота 2FA отключена
            }
        } else {
            getLogger().info("Discord-бот отключён в конфигурации. 2FA недоступна.");
        }

        // rlchangepass and rlogin are admin commands that also work from the console; the others
        // are handled only for players in onCommand.
        registerCommands("login", "register", "l", "reg", "changepass", "rlchangepass", "rlogin", "add2fa", "remove2fa");
        Bukkit.getPluginManager().registerEvents(this, this);

        // Repeats every 100 ticks, about five seconds at the normal 20 ticks per second, starting
        // at once, and reminds each player not logged in what to do next.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!isLoggedIn(player)) {
                        String playerName = player.getName();
                        // Unregistered players get the register hint; registered ones get the
                        // 2FA-pending hint only while a Discord request for their name is open,
                        // otherwise the login hint.
                        String message = getPasswords().containsKey(playerName)
                                ? (getConfig().getBoolean("discord.enabled", false) && has2FA(playerName) && jda != null && pendingLogins.containsValue(playerName)
                                ? getConfig().getString("messages.login_2fa_pending")
                                : getConfig().getString("messages.login_message"))
                                : getConfig().getString("messages.register_message");
                        player.sendMessage(translateColorCodes(message));
                    }
                }
            }
        }.runTaskTimer(this, 0L, 100L);
    }

    @Override
    public void onDisable() {
        // Closes the bot's connection; skipped when the bot was never started or failed to start.
        if (jda != null) {
            jda.shutdown();
        }
    }

    /**
     * Creates the plugin data folder and an empty file when missing; a failure is only logged and
     * the plugin carries on with the in-memory configuration.
     */
    private void initializeConfigFile(File file) {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Не удалось создать файл " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Each name must be declared in the plugin descriptor, since getCommand returns null for
     * unknown names and setExecutor would then throw, aborting onEnable.
     */
    private void registerCommands(String... commands) {
        for (String cmd : commands) {
            getCommand(cmd).setExecutor(this);
        }
    }

    /**
     * addDefault together with copyDefaults(true) and saveConfig writes missing keys into
     * config.yml while keeping values already set there. In the messages, {0} is replaced by a
     * number or player name, and %code%, %player%, %ip% and %country_flag% by values in the 2FA
     * and Discord texts.
     */
    private void setupDefaultMessages() {
        FileConfiguration config = getConfig();
        config.addDefault("auto_login.enabled", true);
        config.addDefault("login_attempts.max_attempts", 3);
        config.addDefault("discord.enabled", false);
        config.addDefault("discord.bot_token", "YOUR_BOT_TOKEN_HERE");
        config.addDefault("discord.api_url", "https://discord.com/api/v10/");
        config.addDefault("discord.gateway_url", "wss://gateway.discord.gg/");
        config.addDefault("ip_lookup.url", "http://ip-api.com/json/");
        config.addDefault("messages.register_message", "&cПожалуйста, используйте /register для начала игры.");
        config.addDefault("messages.login_message", "&cПожалуйста, используйте /login для входа.");
        config.addDefault("messages.register_usage", "&cИспользование: /register <пароль> <подтверждение_пароля>");
        config.addDefault("messages.login_usage", "&cИспользование: /login <пароль>");
        config.addDefault("messages.already_registered", "&cВы уже зарегистрированы. Используйте /login <пароль>.");
        config.addDefault("messages.passwords_do_not_match", "&cПароли не совпадают. Попробуйте снова.");
        config.addDefault("messages.registration_successful", "&aВы успешно зарегистрировались. Войдите с помощью /login <пароль>.");
        config.addDefault("messages.not_registered", "&cВы не зарегистрированы. Используйте /register <пароль> <подтверждение_пароля>.");
        config.addDefault("messages.incorrect_password", "&cНеверный пароль. Попыток осталось: {0}");
        config.addDefault("messages.too_many_attempts", "&cВы превысили максимальное количество попыток входа.");
        config.addDefault("messages.login_successful", "&aВы успешно вошли.");
        config.addDefault("messages.auto_login", "&aВы автоматически вошли.");
        config.addDefault("messages.command_blocked", "&cВы должны войти, чтобы использовать команды, кроме /login, /l, /register, /reg, /changepass, /add2fa, /remove2fa.");
        config.addDefault("messages.changepass_usage", "&cИспользование: /changepass <старый_пароль> <новый_пароль>");
        config.addDefault("messages.changepass_successful", "&aПароль успешно изменён.");
        config.addDefault("messages.rlchangepass_usage", "&cИспользование: /rlchangepass <игрок> <новый_пароль>");
        config.addDefault("messages.rlchangepass_no_permission", "&cУ вас нет прав на эту команду.");
        config.addDefault("messages.rlchangepass_player_not_found", "&cИгрок не найден или не зарегистрирован.");
        config.addDefault("messages.rlchangepass_successful", "&aПароль для {0} успешно изменён.");
        config.addDefault("messages.rlogin_usage", "&cИспользование: /rlogin reload");
        config.addDefault("messages.rlogin_no_permission", "&cУ вас нет прав на эту команду.");
        config.addDefault("messages.rlogin_reload_successful", "&aКонфигурация Rlogin успешно перезагружена.");
        config.addDefault("messages.rlogin_reload_failed", "&cНе удалось перезагрузить конфигурацию Rlogin.");
        config.addDefault("messages.2fa_disabled", "&cДвухфакторная аутентификация отключена на сервере.");
        config.addDefault("messages.add2fa_usage", "&cИспользование: /add2fa");
        config.addDefault("messages.add2fa_code_sent", "&aВам отправлен код 2FA. Отправьте его боту в Discord: %code%");
        config.addDefault("messages.add2fa_already_enabled", "&c2FA уже включена для вашего аккаунта.");
        config.addDefault("messages.add2fa_successful", "&a2FA успешно включена.");
        config.addDefault("messages.remove2fa_usage", "&cИспользование: /remove2fa <код>");
        config.addDefault("messages.remove2fa_not_enabled", "&c2FA не включена для вашего аккаунта.");
        config.addDefault("messages.remove2fa_code_sent", "&aОтправьте /remove2fa в Discord-бот, чтобы получить код, затем используйте /remove2fa <код> в игре.");
        config.addDefault("messages.remove2fa_invalid_code", "&cНеверный или истёкший код для отключения 2FA.");
        config.addDefault("messages.remove2fa_successful", "&a2FA успешно отключена.");
        config.addDefault("messages.discord_code_invalid", "&cНеверный или истёкший код 2FA.");
        config.addDefault("messages.discord_remove2fa_code_sent", "Код для отключения 2FA для %player%: %code%. Введите /remove2fa <код> в игре.");
        config.addDefault("messages.discord_login_request", "Зафиксирован вход на ваш аккаунт %player% с IP %ip% (%country_flag%). Подтвердите действие:");
        config.addDefault("messages.login_2fa_pending", "&cПодтвердите вход через 2FA в Discord.");
        config.addDefault("messages.login_2fa_rejected", "&cВход отклонён через Discord.");
        config.options().copyDefaults(true);
        saveConfig();
    }

    /**
     * Turns & color codes into Minecraft formatting codes; a missing message key yields an empty
     * string rather than null.
     */
    private String translateColorCodes(String message) {
        return message != null ? ChatColor.translateAlternateColorCodes('&', message) : "";
    }

    /**
     * 16 random bytes encode to a 24-character Base64 string; Base64 has no ':', so the salt can
     * follow the hash with ':' as separator.
     */
    private String generateSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /**
     * Digests the UTF-8 salt string followed by the UTF-8 password and Base64-encodes the result;
     * login and changepass recompute it with the stored salt and compare strings. Returns null
     * only when SHA-256 is unavailable, and callers then store nothing.
     */
    private String hashPassword(String password, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hash = md.digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            getLogger().severe("Не удалось хешировать пароль: " + e.getMessage());
            return null;
        }
    }

    /**
     * The first 8 characters of a random UUID string are the hex digits before its first hyphen,
     * so a UUID starting 3f2a9c01- gives the code 3f2a9c01.
     */
    private String generate2FACode() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Sends a blocking HTTP GET to the configured lookup URL with the IP appended and reads
     * countryCode from the JSON reply; both callers run it inside an async task. Each letter maps
     * to a Unicode regional indicator symbol, and a pair renders as a flag: for DE, 'D' gives
     * 0x1F1E6 + 3 and 'E' gives 0x1F1E6 + 4. Any network, parse or JSON error returns the fallback
     * flag instead of throwing.
     */
    private String getCountryFlagFromIP(String ip) {
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getConfig().getString("ip_lookup.url") + ip))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A reply without countryCode gets the same fallback flag as an error.
            if (!json.has("countryCode")) {
                return "🏳️"; // Местоположение не определено
            }
            String countryCode = json.get("countryCode").getAsString().toUpperCase();
            return countryCode.chars()
                    .mapToObj(c -> String.valueOf(Character.toChars(0x1F1E6 + (c - 'A'))))
                    .collect(Collectors.joining());
        } catch (Exception e) {
            getLogger().warning("Не удалось определить флаг страны по IP " + ip + ": " + e.getMessage());
            return "🏳️"; // Флаг по умолчанию при ошибке
        }
    }

    /**
     * Supplies the gateway URL from config.yml in place of JDA's built-in one; the value is read
     * once, when the bot is built.
     */
    private SessionControllerAdapter discordGateway() {
        String gateway = getConfig().getString("discord.gateway_url");
        return new SessionControllerAdapter() {
            @Override
            public String getGateway() {
                return gateway;
            }
        };
    }

    /**
     * Rereads config.yml, then brings the bot in line with discord.enabled: starts it when enabled
     * and not running, shuts it down when disabled and running. A changed token or URL while the
     * bot keeps running is not applied, because neither branch fires then.
     */
    private void reloadConfigs() {
        reloadConfig();
        if (getConfig().getBoolean("discord.enabled", false) && jda == null) {
            try {
                jda = JDABuilder.createDefault(getConfig().getString("discord.bot_token"))
                        .addEventListeners(new DiscordListener(this))
                        .setRestConfig(new RestConfig().setBaseUrl(getConfig().getString("discord.api_url")))
                        .setSessionController(discordGateway())
                        .build();
                // Runs on whichever thread issued /rlogin reload and blocks it until the bot is
                // ready.
                jda.awaitReady();
                getLogger().info("Discord-бот успешно перезапущен после перезагрузки конфига.");
            } catch (Exception e) {
                getLogger().warning("Не удалось перезапустить Discord-бота: " + e.getMessage());
                jda = null;
            }
        } else if (!getConfig().getBoolean("discord.enabled", false) && jda != null) {
            jda.shutdown();
            jda = null;
            getLogger().info("Discord-бот отключён после перезагрузки конфига.");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (label.equalsIgnoreCase("login") || label.equalsIgnoreCase("l")) {
                if (args.length != 1) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.login_usage")));
                    return false;
                }
                Map<String, String> passwords = getPasswords();
                String playerName = player.getName();
                if (!passwords.containsKey(playerName)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.not_registered")));
                    return false;
                }
                // The stored value is hash:salt; an entry without ':' is compared using an empty
                // salt.
                String[] storedData = passwords.get(playerName).split(":");
                String storedHash = storedData[0];
                String salt = storedData.length > 1 ? storedData[1] : "";
                if (storedHash.equals(hashPassword(args[0], salt))) {
                    loginAttempts.remove(playerName);
                    String ip = getPlayerIP(player);
                    // With auto-login disabled, an account with 2FA always needs Discord
                    // confirmation, whatever the IP.
                    if (getConfig().getBoolean("discord.enabled", false) && has2FA(playerName) && jda != null && !getConfig().getBoolean("auto_login.enabled", true)) {
                        // Runs async because the flag lookup makes a blocking HTTP call; the
                        // player stays logged out until a button is clicked.
                        Bukkit.getScheduler().runTaskAsynchronously(this, () -> send2FARequest(player, ip, getCountryFlagFromIP(ip)));
                        player.sendMessage(translateColorCodes(getConfig().getString("messages.login_2fa_pending")));
                    } else if (getConfig().getBoolean("discord.enabled", false) && has2FA(playerName) && jda != null && !isIPValid(player, ip)) {
                        Bukkit.getScheduler().runTaskAsynchronously(this, () -> send2FARequest(player, ip, getCountryFlagFromIP(ip)));
                        player.sendMessage(translateColorCodes(getConfig().getString("messages.login_2fa_pending")));
                    } else {
                        // A direct login also refreshes the IP timestamp, which later feeds
                        // auto-login on join and the 2FA IP check here.
                        setLoggedIn(player, true);
                        player.sendMessage(translateColorCodes(getConfig().getString("messages.login_successful")));
                        if (ip != null) setIP(player, ip);
                    }
                } else {
                    // Example with max_attempts 3: the first wrong password stores 1 and shows 2
                    // remaining, the second stores 2 and shows 1, the third reaches 3, clears the
                    // count and kicks.
                    int attempts = loginAttempts.getOrDefault(playerName, 0) + 1;
                    int maxAttempts = getConfig().getInt("login_attempts.max_attempts", 3);
                    if (attempts >= maxAttempts) {
                        loginAttempts.remove(playerName);
                        String kickMessage = translateColorCodes(getConfig().getString("messages.too_many_attempts"));
                        // runTask defers the kick to the next server tick; the message text is
                        // resolved beforehand.
                        Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(kickMessage));
                    } else {
                        loginAttempts.put(playerName, attempts);
                        int remaining = maxAttempts - attempts;
                        String message = getConfig().getString("messages.incorrect_password").replace("{0}", String.valueOf(remaining));
                        player.sendMessage(translateColorCodes(message));
                    }
                }
            } else if (label.equalsIgnoreCase("register") || label.equalsIgnoreCase("reg")) {
                // Both arguments must match exactly; no length or content rule is applied to the
                // password.
                if (args.length != 2) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.register_usage")));
                    return false;
                }
                String playerName = player.getName();
                if (getPasswords().containsKey(playerName)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.already_registered")));
                    return false;
                }
                if (!args[0].equals(args[1])) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.passwords_do_not_match")));
                    return false;
                }
                // Registration does not log the player in; they still need /login afterwards.
                setPassword(player, args[0]);
                player.sendMessage(translateColorCodes(getConfig().getString("messages.registration_successful")));
            } else if (label.equalsIgnoreCase("changepass")) {
                if (args.length != 2) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.changepass_usage")));
                    return false;
                }
                String playerName = player.getName();
                Map<String, String> passwords = getPasswords();
                if (!passwords.containsKey(playerName)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.not_registered")));
                    return false;
                }
                String[] storedData = passwords.get(playerName).split(":");
                String storedHash = storedData[0];
                String salt = storedData.length > 1 ? storedData[1] : "";
                if (!storedHash.equals(hashPassword(args[0], salt))) {
                    // A wrong old password reports the remaining login attempts but does not count
                    // as an attempt itself.
                    int remaining = getConfig().getInt("login_attempts.max_attempts", 3) - loginAttempts.getOrDefault(playerName, 0);
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.incorrect_password").replace("{0}", String.valueOf(remaining))));
                    return false;
                }
                // A new salt is generated, so the stored string changes even when the new password
                // equals the old one.
                setPassword(player, args[1]);
                player.sendMessage(translateColorCodes(getConfig().getString("messages.changepass_successful")));
            } else if (label.equalsIgnoreCase("add2fa")) {
                if (!getConfig().getBoolean("discord.enabled", false) || jda == null) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.2fa_disabled")));
                    return false;
                }
                // Checked after the bot check, so while 2FA is off any arguments get the disabled
                // message instead of usage.
                if (args.length != 0) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.add2fa_usage")));
                    return false;
                }
                String playerName = player.getName();
                if (!isLoggedIn(player)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.login_message")));
                    return false;
                }
                if (has2FA(playerName)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.add2fa_already_enabled")));
                    return false;
                }
                // The code is shown in game and must be sent to the bot as a Discord direct
                // message, where onMessageReceived links the sending account. A repeated /add2fa
                // replaces the earlier pending code.
                String code = generate2FACode();
                pending2FACodes.put(playerName, code);
                player.sendMessage(translateColorCodes(getConfig().getString("messages.add2fa_code_sent").replace("%code%", code)));
            } else if (label.equalsIgnoreCase("remove2fa")) {
                if (!getConfig().getBoolean("discord.enabled", false) || jda == null) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.2fa_disabled")));
                    return false;
                }
                String playerName = player.getName();
                if (!has2FA(playerName)) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.remove2fa_not_enabled")));
                    return false;
                }
                // Without a code the player gets both the usage and the instruction to request a
                // code from the bot first.
                if (args.length != 1) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.remove2fa_usage")));
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.remove2fa_code_sent")));
                    return false;
                }
                String code = args[0];
                // The code must have been issued by the bot for this player name; it is removed on
                // use, so it works once. A wrong code leaves the pending code in place.
                if (code.equals(pendingRemove2FACodes.get(playerName))) {
                    pendingRemove2FACodes.remove(playerName);
                    remove2FA(playerName);
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.remove2fa_successful")));
                } else {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.remove2fa_invalid_code")));
                }
            }
        }

        // Reached for console senders too; the label checks above never match these two names.
        if (label.equalsIgnoreCase("rlchangepass")) {
            if (!sender.hasPermission(PERMISSION_ADMIN)) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlchangepass_no_permission")));
                return false;
            }
            if (args.length != 2) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlchangepass_usage")));
                return false;
            }
            String targetPlayerName = args[0];
            if (!getPasswords().containsKey(targetPlayerName)) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlchangepass_player_not_found")));
                return false;
            }
            Player targetPlayer = Bukkit.getPlayerExact(targetPlayerName);
            // Online targets go through setPassword; offline ones get the same hash:salt entry
            // written directly, since setPassword takes the name from a Player.
            if (targetPlayer != null) {
                setPassword(targetPlayer, args[1]);
            } else {
                String salt = generateSalt();
                String hashedPassword = hashPassword(args[1], salt);
                if (hashedPassword != null) {
                    passwordsConfig.set(PASSWORDS_PATH + "." + targetPlayerName, hashedPassword + ":" + salt);
                    savePasswordsConfig();
                }
            }
            sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlchangepass_successful").replace("{0}", targetPlayerName)));
        } else if (label.equalsIgnoreCase("rlogin")) {
            if (!sender.hasPermission(PERMISSION_ADMIN)) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlogin_no_permission")));
                return false;
            }
            // Only /rlogin reload is accepted, with reload in any letter case.
            if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlogin_usage")));
                return false;
            }
            try {
                // Exceptions from reading config.yml reach the catch; bot start failures are
                // already caught inside reloadConfigs and only logged.
                reloadConfigs();
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlogin_reload_successful")));
            } catch (Exception e) {
                sender.sendMessage(translateColorCodes(getConfig().getString("messages.rlogin_reload_failed")));
                getLogger().severe("Не удалось перезагрузить конфиг: " + e.getMessage());
            }
        }

        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ip = getPlayerIP(player);
        String playerName = player.getName();
        // Clears failed attempts carried over from a previous connection.
        loginAttempts.remove(playerName);
        if (getConfig().getBoolean("auto_login.enabled", true) && ip != null && isIPValid(player, ip)) {
            setLoggedIn(player, true);
            player.sendMessage(translateColorCodes(getConfig().getString("messages.auto_login")));
            setIP(player, ip);
        } else {
            String message = getPasswords().containsKey(playerName)
                    ? getConfig().getString("messages.login_message")
                    : getConfig().getString("messages.register_message");
            player.sendMessage(translateColorCodes(message));
            setLoggedIn(player, false);
        }
    }

    /**
     * This and the following handlers cancel movement, interaction, chat, incoming damage and item
     * drops for players not logged in.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!isLoggedIn(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isLoggedIn(event.getPlayer())) event.setCancelled(true);
    }

    /**
     * Runs on a chat thread rather than the server thread; the state it reads is the
     * ConcurrentHashMap loggedInPlayers.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!isLoggedIn(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        // Only damage to players is cancelled; a player not logged in takes no damage from any
        // source, and other entities are untouched.
        if (event.getEntity() instanceof Player player && !isLoggedIn(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!isLoggedIn(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Takes the lowercased first word without its slash, e.g. "/L mypass" gives "l".
        String command = event.getMessage().toLowerCase().split(" ")[0].substring(1);
        // Matches are cancelled and re-run through dispatchCommand with the typed label and
        // arguments, e.g. "/login abc" becomes dispatchCommand(player, "login abc"), and return
        // before the login block below. With no arguments the dispatched text ends in a space.
        if (HIDDEN_COMMANDS.contains(command)) {
            event.setCancelled(true);
            String[] args = event.getMessage().split(" ");
            String cmdLabel = args[0].substring(1);
            String[] cmdArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
            Bukkit.dispatchCommand(player, cmdLabel + " " + String.join(" ", cmdArgs));
            return;
        }
        // Every other command is refused until the player is logged in.
        if (!isLoggedIn(player) && !ALLOWED_COMMANDS.contains(command)) {
            event.setCancelled(true);
            player.sendMessage(translateColorCodes(getConfig().getString("messages.command_blocked")));
        }
    }

    /**
     * Keyed by name, so state follows the name across reconnects until onPlayerJoin resets it.
     */
    public boolean isLoggedIn(Player player) {
        return loggedInPlayers.getOrDefault(player.getName(), false);
    }

    /**
     * A successful login also clears the failed-attempt counter.
     */
    public void setLoggedIn(Player player, boolean loggedIn) {
        loggedInPlayers.put(player.getName(), loggedIn);
        if (loggedIn) loginAttempts.remove(player.getName());
    }

    /**
     * Builds a fresh map from name to hash:salt out of the passwords section on every call; empty
     * when no one has registered. Changes to the returned map are not stored.
     */
    public Map<String, String> getPasswords() {
        Map<String, String> passwords = new HashMap<>();
        if (passwordsConfig.contains(PASSWORDS_PATH)) {
            for (String key : passwordsConfig.getConfigurationSection(PASSWORDS_PATH).getKeys(false)) {
                passwords.put(key, passwordsConfig.getString(PASSWORDS_PATH + "." + key));
            }
        }
        return passwords;
    }

    /**
     * Each call makes a new salt, replaces any existing entry for the name and saves passwords.yml
     * at once.
     */
    public void setPassword(Player player, String password) {
        String salt = generateSalt();
        String hashedPassword = hashPassword(password, salt);
        if (hashedPassword != null) {
            passwordsConfig.set(PASSWORDS_PATH + "." + player.getName(), hashedPassword + ":" + salt);
            savePasswordsConfig();
        }
    }

    private void savePasswordsConfig() {
        try {
            passwordsConfig.save(passwordsFile);
        } catch (IOException e) {
            getLogger().severe("Не удалось сохранить passwords.yml: " + e.getMessage());
        }
    }

    public boolean isIPValid(Player player, String ip) {
        String lastLoginString = ipConfig.getString(IPS_PATH + "." + player.getName() + "." + ip);
        if (lastLoginString == null) return false;
        try {
            long lastLogin = Long.parseLong(lastLoginString);
            long now = System.currentTimeMillis();
            // Example: a timestamp from 30 hours ago is 108,000,000 ms old, under the limit, so
            // true; one from 49 hours ago gives false.
            return (now - lastLogin) < 24L * 60 * 60 * 1000 * 2;
        } catch (NumberFormatException e) {
            getLogger().warning("Неверный временной штамп в ips.yml для " + player.getName() + ": " + lastLoginString);
            return false;
        }
    }

    /**
     * Stores the current time in milliseconds as a string and saves ips.yml; other IPs recorded
     * for the player stay as they are.
     */
    public void setIP(Player player, String ip) {
        ipConfig.set(IPS_PATH + "." + player.getName() + "." + ip, String.valueOf(System.currentTimeMillis()));
        saveIPConfig();
    }

    private void saveIPConfig() {
        try {
            ipConfig.save(ipFile);
        } catch (IOException e) {
            getLogger().severe("Не удалось сохранить ips.yml: " + e.getMessage());
        }
    }

    /**
     * getAddress can return null when the connection is gone; the resulting NullPointerException
     * is caught, logged and turned into a null IP.
     */
    private String getPlayerIP(Player player) {
        try {
            return player.getAddress().getAddress().getHostAddress();
        } catch (NullPointerException e) {
            getLogger().warning("Не удалось получить IP для " + player.getName());
            return null;
        }
    }

    /**
     * True when the 2fa section has an entry for this name, which enable2FA writes with the
     * Discord user id.
     */
    public boolean has2FA(String playerName) {
        return twoFaConfig.contains(TWO_FA_PATH + "." + playerName);
    }

    public void enable2FA(String playerName, String discordId) {
        twoFaConfig.set(TWO_FA_PATH + "." + playerName, discordId);
        try {
            twoFaConfig.save(twoFaFile);
        } catch (IOException e) {
            getLogger().severe("Не удалось сохранить 2fa.yml: " + e.getMessage());
        }
    }

    /**
     * Setting the path to null deletes the entry, so has2FA turns false at once.
     */
    public void remove2FA(String playerName) {
        twoFaConfig.set(TWO_FA_PATH + "." + playerName, null);
        try {
            twoFaConfig.save(twoFaFile);
        } catch (IOException e) {
            getLogger().severe("Не удалось сохранить 2fa.yml: " + e.getMessage());
        }
    }

    public String getDiscordId(String playerName) {
        return twoFaConfig.getString(TWO_FA_PATH + "." + playerName);
    }

    /**
     * Registers the pending login under a fresh random id before sending, and the buttons carry
     * that id as accept-<id> and reject-<id>. The Discord calls are queued and run on JDA threads
     * while the player stays logged out. Returns without sending when the name has no linked
     * Discord id.
     */
    public void send2FARequest(Player player, String ip, String countryFlag) {
        String playerName = player.getName();
        String discordId = getDiscordId(playerName);
        if (discordId == null) return;

        String loginId = UUID.randomUUID().toString();
        pendingLogins.put(loginId, playerName);

        String message = getConfig().getString("messages.discord_login_request")
                .replace("%player%", playerName)
                .replace("%ip%", ip)
                .replace("%country_flag%", countryFlag);

        // retrieveUserById, openPrivateChannel and sendMessage chain through callbacks, each step
        // starting after the previous one completes.
        jda.retrieveUserById(discordId).queue(user -> {
            user.openPrivateChannel().queue(channel -> {
                channel.sendMessage(message)
                        .setActionRow(
                                Button.success("accept-" + loginId, "Принять"),
                                Button.danger("reject-" + loginId, "Отклонить")
                        ).queue();
            });
        });
    }

    // Discord Listener
    public class DiscordListener extends ListenerAdapter {
        /**
         * Being an inner class it also reads the outer maps and configurations directly; this
         * reference is used where the plugin itself must be passed or called, such as scheduling.
         */
        private final Rlogin plugin;

        public DiscordListener(Rlogin plugin) {
            this.plugin = plugin;
        }

        /**
         * Handles clicks on the login buttons from send2FARequest; buttons with other ids are
         * ignored.
         */
        @Override
        public void onButtonInteraction(ButtonInteractionEvent event) {
            String buttonId = event.getButton().getId();
            if (buttonId.startsWith("accept-") || buttonId.startsWith("reject-")) {
                // Cuts at the first hyphen, so "accept-1b4e28ba-2fa1-11d2-883f-0016d3cca427"
                // yields "1b4e28ba-2fa1-11d2-883f-0016d3cca427" with the UUID's own hyphens
                // intact.
                String loginId = buttonId.substring(buttonId.indexOf("-") + 1);
                // remove is atomic on the ConcurrentHashMap, so only the first click on either
                // button acts; later clicks get the outdated reply.
                String playerName = pendingLogins.remove(loginId);
                if (playerName == null) {
                    event.reply("Этот запрос устарел.").setEphemeral(true).queue();
                    return;
                }

                // If the player has left, the request is consumed anyway and the click changes
                // nothing in game.
                Player player = Bukkit.getPlayerExact(playerName);
                if (player == null) {
                    event.reply("Игрок не в сети.").setEphemeral(true).queue();
                    return;
                }

                if (buttonId.startsWith("accept-")) {
                    // Bukkit state is changed on the server thread through runTask, because JDA
                    // delivers events on its own threads; the Discord reply is sent right away.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.setLoggedIn(player, true);
                        String ip = plugin.getPlayerIP(player);
                        if (ip != null) plugin.setIP(player, ip);
                        player.sendMessage(translateColorCodes(plugin.getConfig().getString("messages.login_successful")));
                    });
                    event.reply("Вход подтверждён.").setEphemeral(true).queue();
                } else {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Rejection kicks the player; the failed-attempt counter is not touched.
                        player.kickPlayer(translateColorCodes(plugin.getConfig().getString("messages.login_2fa_rejected")));
                    });
                    event.reply("Вход отклонён.").setEphemeral(true).queue();
                }
            }
        }

        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            if (event.getAuthor().isBot() || !event.isFromType(ChannelType.PRIVATE)) return;

            String message = event.getMessage().getContentRaw();
            String discordId = event.getAuthor().getId();

            // A message equal to any pending add code links the sender's Discord id to that code's
            // player, first match wins; removing during the loop is allowed by ConcurrentHashMap's
            // weakly consistent iterators.
            for (Map.Entry<String, String> entry : pending2FACodes.entrySet()) {
                String playerName = entry.getKey();
                String code = entry.getValue();
                if (message.equals(code)) {
                    pending2FACodes.remove(playerName);
                    plugin.enable2FA(playerName, discordId);
                    Player player = Bukkit.getPlayerExact(playerName);
                    if (player != null) {
                        // getConfig is the outer plugin's, reachable because this is an inner
                        // class.
                        player.sendMessage(translateColorCodes(getConfig().getString("messages.add2fa_successful")));
                    }
                    event.getChannel().sendMessage("2FA успешно включена для " + playerName + ".").queue();
                    return;
                }
            }

            // The literal text /remove2fa asks for a removal code; the sender's id is searched
            // among all linked accounts and the first name in map iteration order with that id is
            // used.
            if (message.equalsIgnoreCase("/remove2fa")) {
                String playerName = null;
                for (String name : getDiscordIdMap().keySet()) {
                    if (getDiscordId(name).equals(discordId)) {
                        playerName = name;
                        break;
                    }
                }
                if (playerName == null) {
                    event.getChannel().sendMessage("Ваш Discord не привязан к аккаунту Minecraft.").queue();
                    return;
                }
                String code = generate2FACode();
                // Overwrites any earlier removal code for this player; the game command /remove2fa
                // <code> consumes it.
                pendingRemove2FACodes.put(playerName, code);
                event.getChannel().sendMessage(getConfig().getString("messages.discord_remove2fa_code_sent")
                        .replace("%player%", playerName)
                        .replace("%code%", code)).queue();
                return;
            }

            // Any other text gets the invalid-code reply; color codes are translated and then
            // stripped, since Discord shows plain text.
            event.getChannel().sendMessage(ChatColor.stripColor(translateColorCodes(getConfig().getString("messages.discord_code_invalid")))).queue();
        }

        /**
         * Fresh snapshot of name to Discord id pairs from the 2fa section; empty when no one has
         * 2FA.
         */
        private Map<String, String> getDiscordIdMap() {
            Map<String, String> discordIds = new HashMap<>();
            if (twoFaConfig.contains(TWO_FA_PATH)) {
                for (String key : twoFaConfig.getConfigurationSection(TWO_FA_PATH).getKeys(false)) {
                    discordIds.put(key, twoFaConfig.getString(TWO_FA_PATH + "." + key));
                }
            }
            return discordIds;
        }
    }
}
