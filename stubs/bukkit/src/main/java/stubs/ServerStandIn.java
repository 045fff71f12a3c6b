// Stand-in for a Spigot server: loads the plugin.yml jars of its plugins folder in one class loader, links to
// the proxy stand-in over loopback; typed lines run as the console, "Name: cmd" as Name; each command is printed.
// Settings: -Dname=lobby -Dport=25577 -Dplugins=folder -Dplayers=Alice,Bob -Dperms.Alice=a,b
package stubs;

import com.google.common.collect.Iterables;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.*;
import org.yaml.snakeyaml.Yaml;

public class ServerStandIn implements Server, Messenger {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, List<PluginMessageListener>> listeners = new HashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    private final CommandSender console = new Sender("CONSOLE");
    private DataOutputStream link;

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn();
        Bukkit.setServer(server);
        server.start(System.getProperty("name"));
    }

    private void start(String name) throws Exception {
        for (String player : System.getProperty("players", "").split(",")) {
            if (!player.isEmpty()) players.put(player, new OnlinePlayer(player));
        }
        loadPlugins(new File(System.getProperty("plugins", "plugins")));
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("port", 25577));
        link = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        send("hello", name, String.join(",", players.keySet()), new byte[0]);
        Thread listen = new Thread(() -> listen(in));
        listen.setDaemon(true); // the server stops when its console does
        listen.start();
        System.out.println("Server " + name + " linked to the proxy, players online: " + players.keySet());

        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = typed.readLine()) != null; ) {
            Matcher playerLine = PLAYER_LINE.matcher(line);
            CommandSender sender = playerLine.matches() ? players.get(playerLine.group(1)) : console;
            if (sender == null) System.out.println(playerLine.group(1) + " is not online.");
            else dispatchCommand(sender, playerLine.matches() ? playerLine.group(2) : line);
        }
    }

    private void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, file) -> file.endsWith(".jar"));
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) urls[i] = jars[i].toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls);
        Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                Map<String, Object> description = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
                Map<String, ?> declared = (Map<String, ?>) description.getOrDefault("commands", Collections.emptyMap());
                for (String command : declared.keySet()) commands.put(command, new PluginCommand(command));
                plugins.put((String) description.get("name"), (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance());
            }
        }
        // Plugins are enabled in folder listing order with depend ignored, where Bukkit enables a
        // plugin's dependencies first.
        plugins.forEach((name, plugin) -> {
            plugin.onEnable();
            System.out.println("Enabled plugin " + name);
        });
    }

    // from the proxy: plug-in messages for the listeners, and chat that a player sends
    private void listen(DataInputStream in) {
        try {
            while (true) {
                String kind = in.readUTF(), a = in.readUTF(), b = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (kind.equals("chat")) {
                    if (b.startsWith("/")) dispatchCommand(players.get(a), b.substring(1));
                } else {
                    for (PluginMessageListener listener : listeners.getOrDefault(a, Collections.emptyList())) {
                        // Listeners get the first online player, or null with none, where Bukkit
                        // passes the player whose connection carried the message.
                        listener.onPluginMessageReceived(a, Iterables.getFirst(players.values(), null), data);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Link to the proxy closed.");
        }
    }

    private synchronized void send(String kind, String a, String b, byte[] data) {
        try {
            link.writeUTF(kind);
            link.writeUTF(a);
            link.writeUTF(b);
            link.writeInt(data.length);
            link.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Every dispatch is logged, console and plug-in calls included; a Bukkit server logs
        // issued server command only for commands players send.
        System.out.println(sender.getName() + " issued server command: /" + commandLine.trim());
        String[] words = commandLine.trim().split(" ");
        PluginCommand command = commands.get(words[0]);
        try {
            // An unknown command returns true with no message; Bukkit's dispatchCommand tells the
            // sender and returns false.
            return command == null || command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) { // as a server does, report a plug-in's fault and go on
            e.printStackTrace();
            return false;
        }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public Messenger getMessenger() {
        return this;
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        listeners.computeIfAbsent(channel, key -> new ArrayList<>()).add(listener);
    }

    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
        }

        public boolean hasPermission(String permission) {
            return this == console || Arrays.asList(System.getProperty("perms." + name, "").split(",")).contains(permission);
        }

        public String getName() {
            return name;
        }
    }

    private class OnlinePlayer extends Sender implements Player {
        OnlinePlayer(String name) {
            super(name);
        }

        // sent to the proxy through this player's connection
        public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
            if (!outgoing.contains(channel)) throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing messages.");
            send("message", getName(), channel, message);
        }
    }
}
