// Stand-in for the game server (stubs/): a host, not a game. It loads a plug-in from its plugin.yml and runs its
// commands, events, scheduler and config, with players driven by console lines; no world, physics or mobs.
package host;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final String[] ARMOR_SUFFIXES = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};

    private final File root;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private boolean stopped;

    // The server's files (plugins/<name>/) go under root.
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    // Prints a line with colour codes stripped, and keeps it.
    public void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        out.println(plain);
    }

    public List<String> getOutput() {
        return output;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public boolean isStopped() {
        return stopped;
    }

    // Reads plugin.yml from the loader (a plug-in's jar, or the class path), declares its commands and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(input);
        }
        String name = description.get("name").toString();
        // Only name, main and each command's usage and aliases are read from plugin.yml here; a
        // real server also reads other keys, such as a command's permission.
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((commandName, entry) -> {
            Map<String, Object> values = entry == null ? Map.of() : entry;
            PluginCommand command = new PluginCommand(commandName, values.getOrDefault("usage", "/" + commandName).toString());
            declared.put(commandName, command);
            commands.put(commandName.toLowerCase(Locale.ROOT), command);
            for (Object alias : (List<Object>) values.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), declared);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            getOnlinePlayers().forEach(Player::tick);
            scheduler.tick();
        }
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        plugins.forEach(JavaPlugin::onDisable);
        print("Server stopped.");
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public Player join(String name) {
        // A rejoining name gets back the same Player object with its inventory and state, whereas
        // the game makes a new Player object for each login.
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, new Location(0.5D, 64.0D, 0.5D, 0.0F, 0.0F)));
        player.setOnline(true);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    // A command line, with or without its slash; an unknown command is refused.
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Completions of a partial command line; a trailing space starts an empty argument.
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void give(Player player, Material material, int amount) {
        for (ItemStack rest : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            world.dropItemNaturally(player.getLocation(), rest);
        }
    }

    // Armour goes to its slot, anything else to the off hand.
    public void wear(Player player, Material material) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (int slot = 0; slot < ARMOR_SUFFIXES.length; slot++) {
            if (material.name().endsWith(ARMOR_SUFFIXES[slot])) {
                armor[slot] = new ItemStack(material);
                player.getInventory().setArmorContents(armor);
                return;
            }
        }
        player.getInventory().setItemInOffHand(new ItemStack(material));
    }

    public void hit(Player attacker, Player victim, double damage, boolean critical) {
        victim.hurt(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, damage, critical));
    }

    // The bow event with the held item, then an arrow flying from the shooter to the victim.
    public void shoot(Player shooter, Player victim, double damage) {
        if (pluginManager.callEvent(new EntityShootBowEvent(shooter, shooter.getInventory().getItemInMainHand())).isCancelled()) {
            print(shooter.getName() + "'s shot was cancelled");
            return;
        }
        Projectile arrow = new Projectile(shooter, shooter.getLocation(), victim.getLocation().toVector().subtract(shooter.getLocation().toVector()));
        // The arrow's damage lands at once, unlike the game, where an arrow travels over ticks
        // before it hits.
        victim.hurt(new EntityDamageByEntityEvent(arrow, victim, DamageCause.PROJECTILE, damage, false));
    }

    public void move(Player player, Location to) {
        PlayerMoveEvent event = pluginManager.callEvent(new PlayerMoveEvent(player, to));
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
        print(player.getName() + " is at " + player.getLocation());
    }

    // use, place or eat the held item: one is used up unless the event is cancelled.
    public void use(Player player, String action) {
        ItemStack held = player.getInventory().getItemInMainHand();
        Event event = switch (action) {
            case "use" -> new PlayerInteractEvent(player, held);
            case "place" -> new BlockPlaceEvent(player, held);
            default -> new PlayerItemConsumeEvent(player, held);
        };
        if (pluginManager.callEvent(event).isCancelled()) {
            print(player.getName() + "'s " + action + " was cancelled");
            return;
        }
        if (held.getType() != Material.AIR) {
            held.setAmount(held.getAmount() - 1);
        }
        print(player.getName() + " did " + action + " with " + held.getType());
    }

    // A click on a slot of the open view (top inventory first); unless cancelled the stack moves to the other inventory.
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        // Raw slots past the top map straight onto bottom slots from 0 upward, whereas the game
        // numbers the player's main inventory first and the hotbar last.
        boolean inTop = rawSlot < top.getSize();
        Inventory clicked = inTop ? top : view.getBottomInventory();
        int slot = inTop ? rawSlot : rawSlot - top.getSize();
        if (pluginManager.callEvent(new InventoryClickEvent(view, clicked, slot, player)).isCancelled()) {
            print(player.getName() + "'s click was cancelled");
            return;
        }
        ItemStack item = clicked.getItem(slot);
        if (item != null) {
            // A click that is not cancelled moves the whole stack into the other inventory, as a
            // shift-click does in the game, instead of putting it on the cursor.
            clicked.setItem(slot, (inTop ? view.getBottomInventory() : top).addItem(item).get(0));
            print(player.getName() + " moved " + item);
        }
    }

    // One console line: an action, or else a console command.
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words[1]);
            case "quit" -> quit(online(words[1]));
            case "op" -> online(words[1]).setOp(true);
            case "gamemode" -> online(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "chat" -> dispatch(online(words[1]), rest(line, 2));
            case "tab" -> print("tab: " + String.join(", ", tab(words[1].equalsIgnoreCase("console") ? console : online(words[1]), rest(line, 2))));
            case "give" -> give(online(words[1]), material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "hold" -> online(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "wear" -> wear(online(words[1]), material(words[2]));
            case "hit" -> hit(online(words[1]), online(words[2]), number(words, 3), words.length > 4 && words[4].equalsIgnoreCase("crit"));
            case "shoot" -> shoot(online(words[1]), online(words[2]), number(words, 3));
            case "hurt" -> online(words[1]).hurt(new EntityDamageEvent(online(words[1]), DamageCause.valueOf(words[2].toUpperCase(Locale.ROOT)), number(words, 3)));
            case "move" -> move(online(words[1]), new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                words.length > 5 ? Float.parseFloat(words[5]) : online(words[1]).getLocation().getYaw(), 0.0F));
            case "block" -> {
                Player player = online(words[1]);
                player.setBlocking(!player.isBlocking());
                print(player.getName() + (player.isBlocking() ? " raised" : " lowered") + " a shield");
            }
            case "use", "place", "eat" -> use(online(words[1]), words[0].toLowerCase(Locale.ROOT));
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
            case "close" -> online(words[1]).closeInventory();
            case "status" -> online(words[1]).status().forEach(this::print);
            case "stop" -> stop();
            default -> dispatch(console, line);
        }
    }

    private static String rest(String line, int skippedWords) {
        return line.stripLeading().split("\\s+", skippedWords + 1)[skippedWords];
    }

    private static double number(String[] words, int index) {
        return words.length > index ? Double.parseDouble(words[index]) : 1.0D;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material " + name);
        }
        return material;
    }
}
