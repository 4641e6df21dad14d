/*
 * Stand-in for the BungeeCord proxy, the host program that loads the plug-in. It is not the proxy:
 * nothing connects to it and it has no servers. It loads the jars in its plugins folder with the
 * API's own PluginManager, then reads console lines:
 *   join NAME IP [PERMISSION ...]   NAME connects from IP holding those permissions
 *   quit NAME                       NAME leaves
 *   chat NAME /COMMAND [ARGS ...]   NAME types that command in chat
 *   anything else                   a command typed at the console
 * What players and the console are sent, and every log record, is printed on standard output
 * with colour codes stripped.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = connection(CommandSender.class, "console", null, Collections.<String>emptyList());
    /**
     * Only isLogCommands is answered, and it always gives false; every other ProxyConfig method
     * throws. The proxy's real config returns the values read from its config.yml.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class},
            (self, method, args) -> {
                if (method.getName().equals("isLogCommands")) return false;
                throw new UnsupportedOperationException(method.getName());
            });
    private final File pluginsFolder;
    private final PluginManager pluginManager;

    public BungeeCord(File pluginsFolder) {
        logger.setUseParentHandlers(false);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + ChatColor.stripColor(getFormatter().formatMessage(record)));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
        ProxyServer.setInstance(this);
        this.pluginsFolder = pluginsFolder;
        pluginsFolder.mkdirs();
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            if (!line.trim().isEmpty()) proxy.handle(line);
        }
    }

    /** Runs one console line, as main does for each line it reads. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join")) {
            ProxiedPlayer player = connection(ProxiedPlayer.class, words[1], InetSocketAddress.createUnresolved(words[2], 25565),
                    Arrays.asList(words).subList(3, words.length));
            players.put(words[1], player);
            // Only PostLoginEvent is fired here, whereas the proxy fires PreLoginEvent and
            // LoginEvent before it during a login.
            pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("quit")) {
            // Leaving only drops the map entry, and no PlayerDisconnectEvent is fired, unlike on
            // the proxy.
            players.remove(words[1]);
        } else if (words[0].equals("chat")) {
            pluginManager.dispatchCommand(players.get(words[1]), line.substring(line.indexOf('/') + 1).trim());
        } else {
            pluginManager.dispatchCommand(console, line.trim());
        }
    }

    /** A player or the console: what it is sent is printed, a kick also takes it out of the players. */
    private <T extends CommandSender> T connection(Class<T> type, String name, InetSocketAddress address, List<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InvocationHandler handler = (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getUniqueId": return uuid;
                case "getAddress": case "getSocketAddress": return address;
                // This gives true only for the exact names listed on the join line, whereas the
                // proxy grants permissions through the groups in its config.yml.
                case "hasPermission": return permissions.contains(args[0]);
                case "sendMessage": print(name, "", args[args.length - 1]); return null;
                // A kick here only removes the entry and prints the reason; the proxy also closes
                // the connection and fires PlayerDisconnectEvent.
                case "disconnect": players.remove(name); print(name, "kicked: ", args[0]); return null;
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return name;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static void print(String name, String prefix, Object text) {
        System.out.println("[" + name + "] " + prefix + plain(text));
    }

    private static String plain(Object text) {
        String legacy = text instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) text)
                : text instanceof BaseComponent ? ((BaseComponent) text).toLegacyText() : String.valueOf(text);
        return ChatColor.stripColor(legacy);
    }

    @Override
    public Title createTitle() {
        String[] text = {"", ""};
        return (Title) Proxy.newProxyInstance(Title.class.getClassLoader(), new Class<?>[] {Title.class}, (self, method, args) -> {
            if (method.getName().equals("title")) text[0] = plain(args[0]);
            if (method.getName().equals("subTitle")) text[1] = plain(args[0]);
            if (method.getName().equals("send")) print(((ProxiedPlayer) args[0]).getName(), "title: ", text[0] + " / " + text[1]);
            return method.getReturnType() == Title.class ? self : null;
        });
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This list is always empty here, while the proxy returns the disabled_commands list from
        // its config.
        return Collections.emptyList();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key itself is returned, and args are ignored, where the proxy looks the key up in
        // its message bundle and formats it with args.
        return name;
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    // Nothing below is used by the plug-in; the stand-in has no servers, channels or scheduler.
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
