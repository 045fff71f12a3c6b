/*
 * Maps each sender kind to a fixed integer code and back; translateInt returns null for any code
 * but 0 or 1.
 */
package me.lansazo.BungeeSpigotCommandConnector.Bungee;

public enum CommandSenderType {
    PLAYER(0),
    CONSOLE(1);

    private int type;

    CommandSenderType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static CommandSenderType translateInt(int t) {
        for (CommandSenderType type : values()) {
            if (type.getType() == t) return type;
        }
        return null;
    }
}
