// Stand-in for a BungeeCord proxy: loads its plugins folder with the API's PluginManager; its servers and
// players are the server stand-ins linked over loopback. Typed lines run as the console, "Name: cmd" as Name.
// Settings: -Dport=25577 -Dplugins=folder -Dperms.Alice=a,b
package stubs;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class ProxyStandIn extends ProxyServer {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final CommandSender console = sender("CONSOLE", null, null, CommandSender.class);
    private final PluginManager pluginManager = new PluginManager(this);
    // the PluginManager asks it only isLogCommands(): the commands run are logged
    private final ProxyConfig config = (ProxyConfig) stand((proxy, method, args) -> true, ProxyConfig.class);

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        ProxyStandIn proxy = new ProxyStandIn();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(new File(System.getProperty("plugins", "plugins")));
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        ServerSocket links = new ServerSocket(Integer.getInteger("port", 25577), 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = links.accept();
                    new Thread(() -> proxy.link(socket)).start();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        accept.setDaemon(true); // so is each link thread: the proxy stops when its console does
        accept.start();
        System.out.println("Proxy listening for servers on port " + links.getLocalPort());

        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = typed.readLine()) != null; ) {
            Matcher playerLine = PLAYER_LINE.matcher(line);
            CommandSender sender = playerLine.matches() ? proxy.players.get(playerLine.group(1)) : proxy.console;
            String command = playerLine.matches() ? playerLine.group(2) : line;
            if (sender == null) {
                System.out.println(playerLine.group(1) + " is not online.");
            } else if (!proxy.pluginManager.dispatchCommand(sender, command)) {
                System.out.println("Unknown command: " + command);
            }
        }
    }

    // a server stand-in: its hello names it and its players, then come the plug-in messages sent through them
    private void link(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Server server = null;
            while (true) {
                String kind = in.readUTF(), a = in.readUTF(), b = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (kind.equals("hello")) {
                    server = server(a, out);
                    // Players are added at hello and, like the server, never removed when the link
                    // closes, where BungeeCord drops players who disconnect.
                    for (String player : b.split(",")) players.put(player, sender(player, server, out, ProxiedPlayer.class));
                    servers.put(a, (ServerInfo) server);
                    System.out.println("Server " + a + " linked, players: " + b);
                } else {
                    // The event is only fired: an uncancelled message is not passed on to the
                    // player, as BungeeCord would do.
                    pluginManager.callEvent(new PluginMessageEvent(server, players.get(a), b, data));
                }
            }
        } catch (IOException e) {
            // the server stopped
        }
    }

    // the server's ServerInfo and the Server connection to it, in one
    private Server server(String name, DataOutputStream out) {
        return (Server) stand((proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getInfo":
                    return proxy;
                case "getPlayers":
                    return players.values().stream().filter(player -> player.getServer() == proxy).collect(Collectors.toList());
                case "sendData":
                    // Sends at once even with no player on the server, where BungeeCord's
                    // ServerInfo.sendData queues the message until one connects.
                    send(out, "data", (String) args[0], "", (byte[]) args[1]);
                default:
                    return null;
            }
        }, ServerInfo.class, Server.class);
    }

    // the console (no server, every permission) or a player on a server
    private <T extends CommandSender> T sender(String name, Server server, DataOutputStream out, Class<T> type) {
        List<String> permissions = Arrays.asList(System.getProperty("perms." + name, "").split(","));
        return type.cast(stand((proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "hasPermission":
                    return server == null || permissions.contains(args[0]);
                case "sendMessage":
                    Object message = args[0];
                    System.out.println("[" + name + "] " + (message instanceof String ? ChatColor.stripColor((String) message)
                            : message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : BaseComponent.toPlainText((BaseComponent[]) message)));
                    return null;
                case "getServer":
                    return server;
                case "chat":
                    send(out, "chat", name, (String) args[0], new byte[0]);
                default:
                    return null;
            }
        }, type));
    }

    private static void send(DataOutputStream out, String kind, String a, String b, byte[] data) {
        synchronized (out) {
            try {
                out.writeUTF(kind);
                out.writeUTF(a);
                out.writeUTF(b);
                out.writeInt(data.length);
                out.write(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static Object stand(InvocationHandler handler, Class<?>... types) {
        return Proxy.newProxyInstance(ProxyStandIn.class.getClassLoader(), types, handler);
    }

    public Logger getLogger() {
        return logger;
    }

    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void registerChannel(String channel) {
        channels.add(channel);
    }

    public Collection<String> getChannels() {
        return channels;
    }

    public CommandSender getConsole() {
        return console;
    }

    public String getTranslation(String name, Object... args) {
        // Any other key comes back as itself with args ignored, where BungeeCord returns the
        // localized, formatted message.
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }

    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    public ProxyConfig getConfig() {
        return config;
    }

    // neither the plug-in nor the PluginManager calls these
    public String getName() { return "ProxyStandIn"; }
    public String getVersion() { return null; }
    /**
     * getPlayers gives null and getOnlineCount zero whatever is linked, where BungeeCord reports
     * the connected players.
     */
    public Collection<ProxiedPlayer> getPlayers() { return null; }
    public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler handler) { }
    public void stop() { }
    public void stop(String reason) { }
    public void unregisterChannel(String channel) { }
    public String getGameVersion() { return null; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    public File getPluginsFolder() { return null; }
    public TaskScheduler getScheduler() { return null; }
    public int getOnlineCount() { return 0; }
    public void broadcast(String message) { }
    public void broadcast(BaseComponent... message) { }
    public void broadcast(BaseComponent message) { }
    public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
