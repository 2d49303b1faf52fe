/*
 * Gives each player a random defect, a combat ability that fires after they land a set number of
 * hits on other players, and runs the timed effects those abilities start. Damage events go
 * through countHit into activateDefect. That method writes expiry timestamps in wall-clock
 * milliseconds into UUID-keyed maps. The move, damage, interact and visibility handlers read those
 * maps, and tickActiveEffects prunes and reapplies them once per server tick. The config file is
 * the persistent store for player defects (players.<uuid>), named kits (kits.<name>), the allowed
 * kit item list (kit-settings.allowed-items) and the mace damage cap (mace.max-damage). Kits and
 * the allowed list are edited through chest inventories that are saved when they close.
 */
package com.example.defects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The one instance serves as plugin, event listener, command executor and tab completer, so every
 * handler shares the maps below.
 */
public final class DefectsPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Durations ending in MS are compared against System.currentTimeMillis(). Those ending in
     * TICKS go to potion effects and cooldowns at 20 ticks per second.
     */
    private static final long LIFE_DURATION_MS = 7_000L;
    private static final long ICE_DURATION_MS = 2_000L;
    /**
     * 100 ticks is 5 seconds. The same value sets the invisibility potion's length, so it matches
     * INVIS_DURATION_MS.
     */
    private static final int SPEED_DURATION_TICKS = 100;
    private static final long INVIS_DURATION_MS = 5_000L;
    /**
     * 140 ticks is the 7 seconds used both for the item cooldown and for the 7_000L disable time
     * written in activateDefect.
     */
    private static final int PSYCHIC_DURATION_TICKS = 7 * 20;
    private static final long STRENGTH_DURATION_MS = 5_000L;
    private static final long ENDURANCE_DURATION_MS = 5_000L;
    /**
     * These fallbacks are registered as config defaults in onEnable and are passed again wherever
     * the values are read, in case the key is absent.
     */
    private static final int DEFAULT_FIRE_DURATION_SECONDS = 8;
    private static final int DEFAULT_WATER_DURATION_SECONDS = 8;
    private static final double DEFAULT_FIRE_DAMAGE_PER_SECOND = 1.5;
    private static final double DEFAULT_WATER_DAMAGE_PER_SECOND = 1.5;

    /**
     * The in-memory copy of each player's defect, mirrored to players.<uuid> by setDefect and
     * saveDefects. hitCounters holds hits landed since the last activation and is reset to 0 on
     * activation and on any defect change.
     */
    private final Map<UUID, Defect> playerDefects = new HashMap<>();
    private final Map<UUID, Integer> hitCounters = new HashMap<>();
    /**
     * Each ...Until map stores an epoch-millisecond deadline, and an effect is active only while
     * its value is greater than now. The keys are the players the effect applies to: the attacker
     * for life, strength, endurance and invisibility, and the victim for freeze, fire, drowning
     * and psychic.
     */
    private final Map<UUID, Long> lifeUntil = new HashMap<>();
    /**
     * The freeze needs both a location here and an unexpired deadline in frozenUntil. onMove
     * returns early if either is missing or expired.
     */
    private final Map<UUID, Location> frozenLocations = new HashMap<>();
    private final Map<UUID, Long> frozenUntil = new HashMap<>();
    private final Map<UUID, Long> trueInvisibleUntil = new HashMap<>();
    private final Map<UUID, Long> strengthUntil = new HashMap<>();
    private final Map<UUID, Long> enduranceUntil = new HashMap<>();
    private final Map<UUID, Long> unquenchableFireUntil = new HashMap<>();
    private final Map<UUID, Long> drowningUntil = new HashMap<>();
    /**
     * Holds at most one disabled material per victim, and a new psychic activation replaces the
     * previous entry.
     */
    private final Map<UUID, DisabledItem> psychicDisabledItems = new HashMap<>();
    /**
     * Holds the UUIDs of players taking reflected damage at this moment, so onReflectableDamage
     * skips that nested hit.
     */
    private final Set<UUID> reflectionDamage = new HashSet<>();

    /**
     * Maps a player to the kit whose editor chest they have open. The two sets flag an open
     * allowed-items editor or viewer. onKitEditorClose and onKitListClick branch on these, and
     * onQuit clears them.
     */
    private final Map<UUID, String> editingKits = new HashMap<>();
    private final Set<UUID> editingAllowedKitItems = new HashSet<>();
    private final Set<UUID> viewingAllowedKitItems = new HashSet<>();
    /**
     * Built once in onEnable and cloned into each viewer. isKitListBorder recognises the panes by
     * type and by their one-space display name.
     */
    private ItemStack kitListBorderItem;
    private BukkitTask tickTask;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only if none exists. The addDefault calls,
        // copyDefaults(true) and saveConfig then add any missing keys to the file without
        // overwriting values already set.
        saveDefaultConfig();
        getConfig().addDefault("mace.max-damage", -1.0D);
        getConfig().addDefault("defects.fire.duration-seconds", DEFAULT_FIRE_DURATION_SECONDS);
        getConfig().addDefault("defects.fire.damage-per-second", DEFAULT_FIRE_DAMAGE_PER_SECOND);
        getConfig().addDefault("defects.water.duration-seconds", DEFAULT_WATER_DURATION_SECONDS);
        getConfig().addDefault("defects.water.damage-per-second", DEFAULT_WATER_DAMAGE_PER_SECOND);
        getConfig().addDefault("kit-settings.allowed-items", List.of());
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Stored defects are loaded before the listener is registered, so onJoin's containsKey
        // check already sees players who rolled in an earlier session.
        loadDefects();
        Bukkit.getPluginManager().registerEvents(this, this);
        kitListBorderItem = createKitListBorderItem();
        registerCommand("reroll");
        registerCommand("defect");
        registerCommand("macecap");
        // Starts after one tick and repeats every tick. All expiry pruning, fire re-ignition, air
        // draining and invisibility refresh happens in this task.
        tickTask = Bukkit.getScheduler().runTaskTimer(this, this::tickActiveEffects, 1L, 1L);
        getLogger().info("Defects enabled.");
    }

    @Override
    public void onDisable() {
        // tickTask is null only if onEnable did not reach the scheduling line.
        if (tickTask != null) {
            tickTask.cancel();
        }
        // Plugin-keyed hiding persists for as long as the plugin is loaded, so every pair is shown
        // again to end any true invisibility still running.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                player.showPlayer(this, target);
            }
        }
        // Writes every in-memory defect, including ones that getDefect assigned lazily without
        // saving.
        saveDefects();
    }

    private void registerCommand(String name) {
        // getCommand returns null for a name missing from the plugin descriptor, and that command
        // is then skipped without an error.
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatches on the registered command name rather than the typed label, so aliases reach
        // the same handler. Returning false makes the server print the command's usage text.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("reroll")) {
            return handleReroll(sender, args);
        }
        if (name.equals("defect")) {
            return handleDefect(sender, args);
        }
        if (name.equals("macecap")) {
            return handleMaceCap(sender, args);
        }
        return false;
    }

    private boolean handleReroll(CommandSender sender, String[] args) {
        Player target;
        // With no argument the sender rerolls itself, which needs a player. Naming anyone, even
        // yourself, requires defects.admin.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Use /reroll <player> from console.");
                return true;
            }
            target = player;
        } else {
            if (!sender.hasPermission("defects.admin")) {
                sender.sendMessage(ChatColor.RED + "You can only reroll yourself.");
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "That player is not online.");
                return true;
            }
        }

        // getDefect may first assign a random defect if the target has none. randomDefectExcept
        // then picks a different one, so a reroll always changes the defect while more than one
        // exists.
        Defect rolled = randomDefectExcept(getDefect(target));
        // setDefect also zeroes the hit counter, so progress toward the old defect is not carried
        // over.
        setDefect(target, rolled);
        target.sendMessage(ChatColor.LIGHT_PURPLE + "Your defect is now " + rolled.coloredName() + ChatColor.LIGHT_PURPLE + ".");
        // When the sender rerolled themselves they already got the message above, so the second
        // confirmation is skipped.
        if (!target.equals(sender)) {
            sender.sendMessage(ChatColor.GREEN + "Set " + target.getName() + "'s defect to " + rolled.coloredName() + ChatColor.GREEN + ".");
        }
        return true;
    }

    private boolean handleMaceCap(CommandSender sender, String[] args) {
        if (!sender.hasPermission("defects.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to change the mace cap.");
            return true;
        }

        // Zero or several arguments only report the current cap and usage, and nothing is changed.
        if (args.length != 1) {
            sendMaceCap(sender);
            sender.sendMessage(ChatColor.YELLOW + "Use /macecap <hearts|off>");
            return true;
        }

        // off, disable and none all store -1.0, which applyMaceDamageCap and sendMaceCap read as
        // no cap because it is not above zero.
        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("none")) {
            getConfig().set("mace.max-damage", -1.0D);
            saveConfig();
            sender.sendMessage(ChatColor.GREEN + "Mace damage cap disabled.");
            return true;
        }

        double hearts;
        try {
            hearts = Double.parseDouble(args[0]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "Use a number, or /macecap off.");
            return true;
        }

        // Zero and negative values are refused, because a stored cap of zero or less would mean
        // the cap is off.
        if (hearts <= 0.0D) {
            sender.sendMessage(ChatColor.RED + "Mace cap must be higher than 0, or use /macecap off.");
            return true;
        }

        // Stored in half-hearts (damage points).
        getConfig().set("mace.max-damage", hearts * 2.0D);
        saveConfig();
        // For example, /macecap 10 stores 20.0 damage points and replies "10 hearts", while
        // /macecap 7.5 stores 15.0 and replies "7.5 hearts".
        sender.sendMessage(ChatColor.GREEN + "Mace damage cap set to " + formatHearts(hearts) + " hearts.");
        return true;
    }

    /**
     * Receives the arguments after the kit keyword. For /defect kit claim pvp, args holds claim
     * and pvp.
     */
    private boolean handleKit(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(ChatColor.YELLOW + "Use /defects kit create/edit/claim/delete <name>, /defects kit kits, or /defects kit list.");
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // Listing kit names is the only kit action open to the console.
        if (action.equals("kits") || action.equals("names")) {
            List<String> names = kitNames();
            if (names.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No kits have been made yet.");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Kits: " + ChatColor.WHITE + String.join(", ", names));
            }
            return true;
        }

        // Within list, items and allowed, the add, clear and remove sub-actions are checked in
        // that order. Any other second word, or none, opens the read-only viewer. Each of the
        // three admin actions checks isKitAdmin itself.
        if (action.equals("list") || action.equals("items") || action.equals("allowed")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can open kit item lists.");
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("add")) {
                return openAllowedKitItemsEditor(player);
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
                return clearAllowedKitItems(player);
            }
            if (args.length >= 3 && args[1].equalsIgnoreCase("remove")) {
                return removeAllowedKitItem(player, args[2]);
            }
            return openAllowedKitItemsViewer(player);
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use kit item commands.");
            return true;
        }
        // Every remaining action needs a kit name. An unknown action still needs one and must pass
        // name validation before it reaches the default message.
        if (args.length < 2) {
            player.sendMessage(ChatColor.YELLOW + "Use /defects kit " + action + " <name>");
            return true;
        }

        // The name is lowercased before storage and lookup, so PvP and pvp refer to the same kit.
        // null means the name failed the allowed pattern.
        String kitName = normalizeKitName(args[1]);
        if (kitName == null) {
            player.sendMessage(ChatColor.RED + "Kit names can only use letters, numbers, _ and -.");
            return true;
        }

        // Each action has aliases. For example, save behaves exactly like create and get like
        // claim.
        return switch (action) {
            case "create", "make", "save" -> createKit(player, kitName);
            case "edit", "area" -> openKitEditor(player, kitName);
            case "claim", "get" -> claimKit(player, kitName);
            case "delete", "remove" -> deleteKit(player, kitName);
            default -> {
                player.sendMessage(ChatColor.YELLOW + "Use /defect kit create, edit, claim, list, delete, or items.");
                yield true;
            }
        };
    }

    private boolean handleDefect(CommandSender sender, String[] args) {
        // The keywords are tested in this order: kit, ability, set, then a player name. A first
        // argument equal to one of the keywords is therefore never treated as a player name.
        if (args.length > 0 && args[0].equalsIgnoreCase("kit")) {
            // With only kit typed, handleKit gets an empty array and shows its help.
            String[] kitArgs = args.length <= 1 ? new String[0] : slice(args, 1);
            return handleKit(sender, kitArgs);
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("ability")) {
            if (args.length > 1 && args[1].equalsIgnoreCase("set")) {
                // Passes the arguments after ability set, so handleSetDefect sees <ability>
                // [player].
                return handleSetDefect(sender, slice(args, 2), "/defects ability set <ability> [player]");
            }

            Player target;
            // Here the second argument is looked up as an exact online name, and this branch only
            // reports the ability.
            if (args.length >= 2) {
                target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "That player is not online.");
                    return true;
                }
            } else {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(ChatColor.RED + "Use /defect ability <player> from console.");
                    return true;
                }
                target = player;
            }

            sendDefectAbility(sender, target);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("set")) {
            return handleSetDefect(sender, slice(args, 1), "/defects set <ability> [player]");
        }

        Player target;
        // The bare form with a name requires defects.admin. Without a name, the sender must be a
        // player and sees their own defect.
        if (args.length >= 1) {
            if (!sender.hasPermission("defects.admin")) {
                sender.sendMessage(ChatColor.RED + "You can only check your own defect.");
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "That player is not online.");
                return true;
            }
        } else {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Use /defect <player> from console.");
                return true;
            }
            target = player;
        }

        sendDefectAbility(sender, target);
        return true;
    }

    /**
     * args starts at the ability name, and usage is echoed back in the help and console messages.
     */
    private boolean handleSetDefect(CommandSender sender, String[] args, String usage) {
        if (!sender.hasPermission("defects.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to set abilities.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Use " + usage);
            return true;
        }

        // fromInput ignores case, underscores and hyphens, so Fire, FIRE and fi-re all resolve to
        // FIRE.
        Defect defect = Defect.fromInput(args[0]);
        if (defect == null) {
            sender.sendMessage(ChatColor.RED + "Unknown ability. Choices: " + String.join(", ", defectNames()));
            return true;
        }

        Player target;
        if (args.length >= 2) {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "That player is not online.");
                return true;
            }
        } else {
            if (!(sender instanceof Player player)) {
                // Turns the optional [player] in the usage text into a required <player> for the
                // console, which has no self to target.
                sender.sendMessage(ChatColor.RED + "Use " + usage.replace("[player]", "<player>") + " from console.");
                return true;
            }
            target = player;
        }

        // Through setDefect this persists the defect and resets the hit counter, just as a reroll
        // does.
        setDefect(target, defect);
        target.sendMessage(ChatColor.LIGHT_PURPLE + "Your ability is now " + defect.coloredName() + ChatColor.LIGHT_PURPLE + ".");
        if (!target.equals(sender)) {
            sender.sendMessage(ChatColor.GREEN + "Set " + target.getName() + "'s ability to " + defect.coloredName() + ChatColor.GREEN + ".");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("reroll")) {
            // Player names are suggested only to admins, because only they may reroll someone
            // else.
            if (args.length == 1 && sender.hasPermission("defects.admin")) {
                return matching(args[0], onlinePlayerNames());
            }
            return List.of();
        }
        if (name.equals("defect")) {
            if (args.length == 1) {
                List<String> values = new ArrayList<>();
                values.add("ability");
                values.add("kit");
                values.add("set");
                if (sender.hasPermission("defects.admin")) {
                    values.addAll(onlinePlayerNames());
                }
                return matching(args[0], values);
            }
            // The set and ability branches are checked by argument count, so each position gets
            // its own list. For /defect ability set fi<tab> the count is 3 and defect ids are
            // offered.
            if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
                return matching(args[1], defectNames());
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("ability")) {
                List<String> values = new ArrayList<>();
                values.add("set");
                values.addAll(onlinePlayerNames());
                return matching(args[1], values);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("ability") && args[1].equalsIgnoreCase("set")) {
                return matching(args[2], defectNames());
            }
            if (args.length == 4 && args[0].equalsIgnoreCase("ability") && args[1].equalsIgnoreCase("set") && sender.hasPermission("defects.admin")) {
                return matching(args[3], onlinePlayerNames());
            }
            // Kit completion gets the arguments after kit, so completeKitCommand counts positions
            // from the kit action.
            if (args.length >= 2 && args[0].equalsIgnoreCase("kit")) {
                return completeKitCommand(sender, slice(args, 1));
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("set") && sender.hasPermission("defects.admin")) {
                return matching(args[2], onlinePlayerNames());
            }
            return List.of();
        }
        if (name.equals("macecap")) {
            if (args.length == 1) {
                return matching(args[0], List.of("off", "10", "12", "16", "20"));
            }
            return List.of();
        }
        if (name.equals("stuns")) {
            if (args.length == 1) {
                return matching(args[0], List.of("enable", "disable", "status"));
            }
            return List.of();
        }
        if (name.equals("serverreset")) {
            return List.of();
        }
        return List.of();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only players without a loaded or earlier-assigned defect roll here, so a returning
        // player keeps theirs. getDefect on the next line returns the value just set.
        if (!playerDefects.containsKey(player.getUniqueId())) {
            setDefect(player, randomDefectExcept(null));
            player.sendMessage(ChatColor.LIGHT_PURPLE + "You rolled " + getDefect(player).coloredName() + ChatColor.LIGHT_PURPLE + ".");
        }
        // Recomputes visibility for every pair, so the new player is hidden from others, or sees
        // hidden players hidden, exactly as the current timers say.
        refreshTrueInvisibility();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops transient effects and open-GUI flags. The defect, the hit counter and the life,
        // strength and endurance timers stay in their maps, and the tick task still expires those
        // timers.
        UUID uuid = event.getPlayer().getUniqueId();
        frozenLocations.remove(uuid);
        frozenUntil.remove(uuid);
        trueInvisibleUntil.remove(uuid);
        unquenchableFireUntil.remove(uuid);
        drowningUntil.remove(uuid);
        psychicDisabledItems.remove(uuid);
        editingKits.remove(uuid);
        editingAllowedKitItems.remove(uuid);
        viewingAllowedKitItems.remove(uuid);
        // Recomputes visibility now that any true invisibility of the leaving player has been
        // removed.
        refreshTrueInvisibility();
    }

    @EventHandler
    public void onKitListClick(InventoryClickEvent event) {
        // Only players whose allowed-items viewer is open are handled. Other inventories are left
        // to normal behaviour.
        if (!(event.getWhoClicked() instanceof Player player) || !viewingAllowedKitItems.contains(player.getUniqueId())) {
            return;
        }
        // Clicks in the player's own lower inventory are not cancelled, so they can still move
        // their items while the viewer is open.
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) {
            return;
        }

        // Cancelling keeps the displayed stack in its slot. Each click instead hands out a copy,
        // so the same item can be taken repeatedly.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        // Empty slots and border panes give nothing.
        if (clicked == null || clicked.getType() == Material.AIR || isKitListBorder(clicked)) {
            return;
        }

        // addItem returns the stacks that did not fit, keyed by index. Those are dropped at the
        // player's feet so nothing is lost.
        for (ItemStack leftover : player.getInventory().addItem(clicked.clone()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    @EventHandler
    public void onKitEditorClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // The viewer flag is cleared on every close, whichever inventory was open.
        viewingAllowedKitItems.remove(player.getUniqueId());
        // Set.remove returns true only if the flag was present. In that case the closed chest is
        // stored as the allowed list, and the early return keeps it from being treated as a kit
        // editor too.
        if (editingAllowedKitItems.remove(player.getUniqueId())) {
            saveAllowedKitItems(event.getInventory().getContents());
            player.sendMessage(ChatColor.GREEN + "Saved allowed kit items.");
            return;
        }

        String kitName = editingKits.remove(player.getUniqueId());
        if (kitName == null) {
            return;
        }

        // saveKitItems stores allowed stacks by slot position and turns disallowed ones into null,
        // counting how many were skipped.
        SaveKitResult result = saveKitItems(kitName, event.getInventory().getContents());
        player.sendMessage(ChatColor.GREEN + "Saved kit " + kitName + ".");
        // The skipped stacks were never stored, so they are found again with the same
        // isAllowedKitItem test and returned to the player. Allowed stacks stay with the kit and
        // are not given back.
        if (result.skipped > 0) {
            player.sendMessage(ChatColor.YELLOW + "Skipped " + result.skipped + " disallowed item stacks.");
            for (ItemStack item : event.getInventory().getContents()) {
                if (item != null && item.getType() != Material.AIR && !isAllowedKitItem(item)) {
                    for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // Arrows and other projectiles count for the player who shot them. Mobs, non-player
        // shooters and self-damage are ignored.
        Player attacker = attackingPlayer(event.getDamager());
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        // Holding the disabled material in either hand cancels the whole hit. The early return
        // also means the hit adds nothing to the defect counter.
        if (isHoldingPsychicDisabledItem(attacker)) {
            event.setCancelled(true);
            sendPsychicDisabledMessage(attacker);
            return;
        }

        // A hit the victim blocks with a shield facing the attacker returns here. It then gets no
        // strength bonus, hit count, mace cap or lifesteal.
        if (isShieldBlock(victim, event.getDamager(), attacker)) {
            return;
        }

        long now = System.currentTimeMillis();

        // Strength multiplies non-critical hits by 1.5, so 6 damage becomes 9. Critical hits
        // already carry vanilla's 1.5 multiplier and are left unchanged. The particles and sound
        // play in both cases.
        if (strengthUntil.getOrDefault(attacker.getUniqueId(), 0L) > now) {
            if (!event.isCritical()) {
                event.setDamage(event.getDamage() * 1.5D);
            }
            attacker.getWorld().spawnParticle(
                Particle.CRIT,
                victim.getLocation().add(0.0D, 1.0D, 0.0D),
                18,
                0.35D,
                0.45D,
                0.35D,
                0.05D
            );
            attacker.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.9F, 1.0F);
        }

        // countHit can change the damage through the lightning defect (+2). The mace cap is
        // applied after it, so the cap limits the total: a 30 damage mace hit with strength
        // becomes 45, and a cap of 20 brings it back to 20.
        countHit(attacker, victim, event);
        applyMaceDamageCap(attacker, event);

        // The heal runs one tick later using this event's final damage. Life heals the attacker by
        // that amount, clamped to max health, and only while life is active and the attacker is
        // online.
        Bukkit.getScheduler().runTask(this, () -> {
            if (lifeUntil.getOrDefault(attacker.getUniqueId(), 0L) > System.currentTimeMillis() && attacker.isOnline()) {
                attacker.setHealth(Math.min(attacker.getHealth() + event.getFinalDamage(), attacker.getMaxHealth()));
                attacker.getWorld().spawnParticle(
                    Particle.HEART,
                    attacker.getLocation().add(0.0D, 1.2D, 0.0D),
                    4,
                    0.4D,
                    0.4D,
                    0.4D,
                    0.02D
                );
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onReflectableDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // The attacker receiving a reflected hit is in reflectionDamage. Skipping them stops two
        // players with endurance from reflecting the same damage back and forth.
        if (reflectionDamage.contains(victim.getUniqueId())) {
            return;
        }

        // Only a victim whose endurance is active reflects damage.
        if (enduranceUntil.getOrDefault(victim.getUniqueId(), 0L) <= System.currentTimeMillis()) {
            return;
        }

        Player attacker = null;
        // Plain EntityDamageEvents such as falls or fire have no damager and are never reflected.
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            attacker = attackingPlayer(byEntity.getDamager());
        }
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        // Reflects 75 percent of the final damage, so a hit of 8 sends 6 back. A zero result sends
        // nothing.
        double reflectedDamage = Math.max(0.0D, event.getFinalDamage() * 0.75D);
        if (reflectedDamage <= 0.0D) {
            return;
        }

        Player finalAttacker = attacker;
        // The counter-hit is deferred to the next tick, outside the event being handled.
        // Creative-mode attackers and players who logged off in between are skipped.
        Bukkit.getScheduler().runTask(this, () -> {
            if (finalAttacker.isOnline() && victim.isOnline() && finalAttacker.getGameMode() != GameMode.CREATIVE) {
                // Marked so the reflected hit is not reflected again.
                reflectionDamage.add(finalAttacker.getUniqueId());
                // The finally clears the marker even if damage() throws, so the attacker does not
                // stay immune to reflection.
                try {
                    finalAttacker.damage(reflectedDamage, victim);
                } finally {
                    reflectionDamage.remove(finalAttacker.getUniqueId());
                }
                finalAttacker.getWorld().spawnParticle(
                    Particle.DAMAGE_INDICATOR,
                    finalAttacker.getLocation().add(0.0D, 1.0D, 0.0D),
                    8,
                    0.35D,
                    0.35D,
                    0.35D,
                    0.02D
                );
            }
        });
    }

    // While a fire or water effect runs, its own ticks deal the damage, so vanilla fire/drowning damage is cancelled.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAbilityEnvironmentalDamage(EntityDamageEvent event) {
        // Applies only while the player's own fire or drowning timer from this plugin is running.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        DamageCause cause = event.getCause();
        // Only FIRE and FIRE_TICK are covered, so lava and other heat sources still hurt normally.
        // Drowning covers only DROWNING.
        boolean fireProtected = unquenchableFireUntil.getOrDefault(id, 0L) > now
            && (cause == DamageCause.FIRE || cause == DamageCause.FIRE_TICK);
        boolean drowningProtected = drowningUntil.getOrDefault(id, 0L) > now
            && cause == DamageCause.DROWNING;

        if (!fireProtected && !drowningProtected) {
            return;
        }

        // Armor durability is recorded before the cancel and written back one tick later, so this
        // cancelled hit costs the armor nothing.
        ArmorDurabilitySnapshot[] armorSnapshot = snapshotArmorDurability(player);
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(this, () -> restoreArmorDurability(player, armorSnapshot));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPsychicDisabledUse(PlayerInteractEvent event) {
        if (!isPsychicDisabledItem(event.getPlayer(), event.getItem())) {
            return;
        }
        event.setCancelled(true);
        sendPsychicDisabledMessage(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPsychicDisabledPlace(BlockPlaceEvent event) {
        // Covers placing the disabled block from either hand, because getItemInHand is the stack
        // being placed.
        if (!isPsychicDisabledItem(event.getPlayer(), event.getItemInHand())) {
            return;
        }
        event.setCancelled(true);
        sendPsychicDisabledMessage(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPsychicDisabledConsume(PlayerItemConsumeEvent event) {
        // Blocks eating or drinking the disabled item, for example a golden apple.
        if (!isPsychicDisabledItem(event.getPlayer(), event.getItem())) {
            return;
        }
        event.setCancelled(true);
        sendPsychicDisabledMessage(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPsychicDisabledBowShot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The bow or crossbow itself is compared, so a disabled bow cannot fire at all.
        if (!isPsychicDisabledItem(player, event.getBow())) {
            return;
        }
        event.setCancelled(true);
        sendPsychicDisabledMessage(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        Location frozen = frozenLocations.get(id);
        long frozenMs = frozenUntil.getOrDefault(id, 0L);
        // The freeze applies only when a location was stored and its deadline is still ahead.
        if (frozen == null || frozenMs <= System.currentTimeMillis()) {
            return;
        }

        // Only position is compared, so a frozen player can still look around. Any change in X, Y
        // or Z, including falling, sends them back to the stored spot.
        if (to.getX() != frozen.getX() || to.getY() != frozen.getY() || to.getZ() != frozen.getZ()) {
            // A copy is edited so that the stored location never takes on this move's yaw and
            // pitch.
            Location lock = frozen.clone();
            lock.setYaw(to.getYaw());
            lock.setPitch(to.getPitch());
            event.setTo(lock);
        }
    }

    /**
     * Hits are counted per attacker across all victims. When a hit reaches the required count the
     * counter resets to 0 and the ability fires against this victim. With lightning (10 hits) the
     * tenth hit fires, and with a dragon egg the fifth.
     */
    private void countHit(Player attacker, Player victim, EntityDamageByEntityEvent event) {
        Defect defect = getDefect(attacker);
        UUID id = attacker.getUniqueId();
        int hits = hitCounters.getOrDefault(id, 0) + 1;
        int required = effectiveRequiredHits(attacker, defect);

        // Because the test is hits < required, a counter already above a lowered requirement, for
        // example after picking up an egg, fires on the next hit.
        if (hits < required) {
            hitCounters.put(id, hits);
            return;
        }

        hitCounters.put(id, 0);
        activateDefect(defect, attacker, victim, event);
    }

    // Carrying a dragon egg halves the hits needed (rounded up).
    private int effectiveRequiredHits(Player player, Defect defect) {
        if (!hasDragonEgg(player)) {
            return defect.requiredHits;
        }
        // Integer division rounds up here: 15 gives (15+1)/2 = 8, 18 gives 9 and 10 gives 5.
        // Math.max keeps at least one hit.
        return Math.max(1, (defect.requiredHits + 1) / 2);
    }

    /**
     * A configured duration below 1, or a missing or invalid key, falls back as needed and is
     * clamped to at least 1 second.
     */
    private int configuredEffectSeconds(String path, int fallback) {
        return Math.max(1, getConfig().getInt(path, fallback));
    }

    /**
     * A negative damage value from config is clamped to 0, in which case the ticks still run but
     * deal nothing.
     */
    private double configuredEffectDamage(String path, double fallback) {
        return Math.max(0.0D, getConfig().getDouble(path, fallback));
    }

    /**
     * Matches by material only, in either hand, so any stack of the disabled type counts and not
     * just the one held when the ability fired.
     */
    private boolean isHoldingPsychicDisabledItem(Player player) {
        DisabledItem disabledItem = activePsychicDisabledItem(player);
        if (disabledItem == null) {
            return false;
        }

        return player.getInventory().getItemInMainHand().getType() == disabledItem.material
            || player.getInventory().getItemInOffHand().getType() == disabledItem.material;
    }

    private boolean isPsychicDisabledItem(Player player, ItemStack item) {
        // Empty hands and air never count as disabled.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        DisabledItem disabledItem = activePsychicDisabledItem(player);
        return disabledItem != null && item.getType() == disabledItem.material;
    }

    /**
     * Expires entries lazily, so a disable that ran out between ticks is removed on first use
     * rather than waiting for tickActiveEffects.
     */
    private DisabledItem activePsychicDisabledItem(Player player) {
        DisabledItem disabledItem = psychicDisabledItems.get(player.getUniqueId());
        if (disabledItem == null) {
            return null;
        }
        if (disabledItem.untilMs <= System.currentTimeMillis()) {
            psychicDisabledItems.remove(player.getUniqueId());
            return null;
        }
        return disabledItem;
    }

    private void sendPsychicDisabledMessage(Player player) {
        player.sendActionBar(ChatColor.LIGHT_PURPLE + "That item is disabled");
    }

    /**
     * Scans every slot that getContents returns and stops at the first dragon egg found.
     */
    private boolean hasDragonEgg(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.DRAGON_EGG) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each case either records a deadline that other handlers read later, or acts at once on this
     * hit. The attacker-side cases (life, speed, invisibility, strength, endurance) affect the
     * attacker. The others affect the victim.
     */
    private void activateDefect(Defect defect, Player attacker, Player victim, EntityDamageByEntityEvent event) {
        long now = System.currentTimeMillis();
        switch (defect) {
            case FIRE -> {
                // With the default 8 seconds the fire deadline is now + 8000 ms, the fire ticks
                // are at least 160, and 8 scheduled hits deal 1.5 each. Vanilla fire damage is
                // cancelled during that window by onAbilityEnvironmentalDamage.
                int fireSeconds = configuredEffectSeconds("defects.fire.duration-seconds", DEFAULT_FIRE_DURATION_SECONDS);
                unquenchableFireUntil.put(victim.getUniqueId(), now + fireSeconds * 1_000L);
                victim.setFireTicks(Math.max(victim.getFireTicks(), fireSeconds * 20));
                damageOverTime(attacker, victim, fireSeconds, configuredEffectDamage("defects.fire.damage-per-second", DEFAULT_FIRE_DAMAGE_PER_SECOND));
                announce(attacker, defect, "burned " + victim.getName());
            }
            case LIGHTNING -> {
                // Adds 2 damage (one heart) to this hit. strikeLightningEffect is the visual-only
                // strike, so the extra damage comes solely from this line.
                event.setDamage(event.getDamage() + 2.0D);
                World world = victim.getWorld();
                world.strikeLightningEffect(victim.getLocation());
                world.playSound(victim.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7F, 1.3F);
                announce(attacker, defect, "struck " + victim.getName());
            }
            case LIFE -> {
                // Starts lifesteal on the attacker. onDamage reads this deadline on later hits and
                // heals by their final damage.
                lifeUntil.put(attacker.getUniqueId(), now + LIFE_DURATION_MS);
                announce(attacker, defect, "activated lifesteal");
            }
            case ICE -> {
                // The location copy is the anchor onMove snaps the victim back to. Slowness
                // amplifier 9 (level 10) lasts 40 ticks, the same 2 seconds as ICE_DURATION_MS.
                frozenLocations.put(victim.getUniqueId(), victim.getLocation().clone());
                frozenUntil.put(victim.getUniqueId(), now + ICE_DURATION_MS);
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 9, true, false, true));
                victim.getWorld().spawnParticle(Particle.SNOWFLAKE, victim.getLocation().add(0.0D, 1.0D, 0.0D), 35, 0.45D, 0.7D, 0.45D, 0.01D);
                announce(attacker, defect, "froze " + victim.getName());
            }
            case SPEED -> {
                // Amplifier 1 is Speed II and amplifier 6 is Haste VII, both for 100 ticks (5 s).
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, SPEED_DURATION_TICKS, 1, true, false, true));
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, SPEED_DURATION_TICKS, 6, true, false, true));
                announce(attacker, defect, "sped up");
            }
            case INVISIBILITY -> {
                // The deadline drives hidePlayer for every viewer, which also hides armor and held
                // items. The potion only adds the vanilla effect, without particles or icon.
                trueInvisibleUntil.put(attacker.getUniqueId(), now + INVIS_DURATION_MS);
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, SPEED_DURATION_TICKS, 0, true, false, false));
                refreshTrueInvisibility();
                announce(attacker, defect, "vanished");
            }
            case PSYCHIC -> {
                ItemStack held = victim.getInventory().getItemInMainHand();
                // The victim's main-hand material is disabled for 7 s and given a 140-tick
                // cooldown. With an empty hand nothing is disabled, but the particles and message
                // still happen.
                if (held.getType() != Material.AIR) {
                    psychicDisabledItems.put(victim.getUniqueId(), new DisabledItem(held.getType(), now + 7_000L));
                    victim.setCooldown(held.getType(), PSYCHIC_DURATION_TICKS);
                }
                victim.getWorld().spawnParticle(Particle.WITCH, victim.getLocation().add(0.0D, 1.0D, 0.0D), 25, 0.4D, 0.5D, 0.4D, 0.02D);
                announce(attacker, defect, "disabled " + victim.getName() + "'s item");
            }
            case WATER -> {
                int drownSeconds = configuredEffectSeconds("defects.water.duration-seconds", DEFAULT_WATER_DURATION_SECONDS);
                drowningUntil.put(victim.getUniqueId(), now + drownSeconds * 1_000L);
                // Air is emptied at once. tickActiveEffects keeps it at zero every tick while the
                // timer lasts, and drownOverTime deals the damage.
                victim.setRemainingAir(0);
                drownOverTime(attacker, victim, drownSeconds, configuredEffectDamage("defects.water.damage-per-second", DEFAULT_WATER_DAMAGE_PER_SECOND));
                announce(attacker, defect, "drowned " + victim.getName());
            }
            case STRENGTH -> {
                strengthUntil.put(attacker.getUniqueId(), now + STRENGTH_DURATION_MS);
                announce(attacker, defect, "activated autocrit");
            }
            case ENDURANCE -> {
                enduranceUntil.put(attacker.getUniqueId(), now + ENDURANCE_DURATION_MS);
                announce(attacker, defect, "hardened up");
            }
            case WEALTH -> {
                // Takes up to 2 plain golden apples. The message reports the actual count, which
                // can be 0.
                int stolen = stealGoldenApples(victim, attacker, 2);
                announce(attacker, defect, "stole " + stolen + " golden apples");
            }
            case WIND -> {
                // Wind has no announcement and does nothing else on this hit.
                pullTowardAttacker(attacker, victim);
            }
        }
    }

    private void pullTowardAttacker(Player attacker, Player victim) {
        UUID attackerId = attacker.getUniqueId();
        UUID victimId = victim.getUniqueId();
        // The pull runs one tick after this hit is processed, and the velocity it sets replaces
        // the victim's current motion. Both players are looked up again by UUID, because either
        // may have left or died in that tick.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player currentAttacker = Bukkit.getPlayer(attackerId);
            Player currentVictim = Bukkit.getPlayer(victimId);
            if (currentAttacker == null || currentVictim == null || !currentAttacker.isOnline() || !currentVictim.isOnline() || currentVictim.isDead()) {
                return;
            }

            // The target point is 0.25 blocks above the attacker's feet.
            Vector direction = currentAttacker.getLocation().clone().add(0.0D, 0.25D, 0.0D).toVector()
                .subtract(currentVictim.getLocation().toVector());
            // Skips the pull when the victim is within 0.1 blocks of that point (length squared
            // 0.01), where normalizing would give an unreliable direction.
            if (direction.lengthSquared() <= 0.01D) {
                return;
            }

            // Speed is fixed at 0.95 along the direction, and then Y is overwritten with a small
            // lift. With the attacker 3 blocks east at the same height, the direction (3, 0.25, 0)
            // normalizes to about (0.997, 0.083, 0), which gives X ≈ 0.947 and Y = 0.18.
            Vector velocity = direction.normalize().multiply(0.95D);
            velocity.setY(0.18D);
            currentVictim.setVelocity(velocity);
            currentVictim.getWorld().spawnParticle(
                Particle.GUST,
                currentVictim.getLocation().add(0.0D, 1.0D, 0.0D),
                35,
                0.55D,
                0.55D,
                0.55D,
                0.03D
            );
            currentVictim.getWorld().playSound(currentVictim.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 0.8F, 1.2F);
        }, 1L);
    }

    /**
     * Schedules one independent task per second at 20, 40, ... ticks, so 8 seconds gives 8 tasks.
     * A second activation during a running one adds its own set of tasks on top.
     */
    private void damageOverTime(Player attacker, Player victim, int seconds, double damagePerSecond) {
        UUID victimId = victim.getUniqueId();
        UUID attackerId = attacker.getUniqueId();
        for (int second = 1; second <= seconds; second++) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player currentVictim = Bukkit.getPlayer(victimId);
                // The attacker is looked up only to credit the damage. If they went offline it is
                // null and the hit has no source.
                Player currentAttacker = Bukkit.getPlayer(attackerId);
                if (currentVictim == null || !currentVictim.isOnline() || currentVictim.isDead()) {
                    return;
                }
                damageWithoutArmorDurability(currentVictim, damagePerSecond, currentAttacker);
            }, second * 20L);
        }
    }

    private void drownOverTime(Player attacker, Player victim, int seconds, double damagePerSecond) {
        UUID victimId = victim.getUniqueId();
        UUID attackerId = attacker.getUniqueId();
        // Same schedule as damageOverTime, but each task also stops once the drowning deadline has
        // passed. The task empties air again before damaging.
        for (int second = 1; second <= seconds; second++) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player currentVictim = Bukkit.getPlayer(victimId);
                Player currentAttacker = Bukkit.getPlayer(attackerId);
                if (currentVictim == null || !currentVictim.isOnline() || currentVictim.isDead()) {
                    return;
                }
                // Each task reads the current deadline, so a deadline extended by a newer
                // activation keeps older tasks running too.
                if (drowningUntil.getOrDefault(victimId, 0L) <= System.currentTimeMillis()) {
                    return;
                }

                currentVictim.setRemainingAir(0);
                damageWithoutArmorDurability(currentVictim, damagePerSecond, currentAttacker);
                currentVictim.getWorld().spawnParticle(
                    Particle.BUBBLE,
                    currentVictim.getLocation().add(0.0D, 1.0D, 0.0D),
                    18,
                    0.35D,
                    0.45D,
                    0.35D,
                    0.02D
                );
                currentVictim.getWorld().playSound(currentVictim.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.45F, 0.8F);
            }, second * 20L);
        }
    }

    // Armor durability is restored right away and again on the next tick.
    private void damageWithoutArmorDurability(Player player, double damage, Entity source) {
        ArmorDurabilitySnapshot[] snapshot = snapshotArmorDurability(player);
        // damage() raises a damage event, so the listeners in this class also see this hit.
        player.damage(damage, source);
        restoreArmorDurability(player, snapshot);
        Bukkit.getScheduler().runTask(this, () -> restoreArmorDurability(player, snapshot));
    }

    private ArmorDurabilitySnapshot[] snapshotArmorDurability(Player player) {
        // The snapshot array is indexed like getArmorContents. Empty or non-damageable slots stay
        // null and are skipped on restore.
        ItemStack[] armor = player.getInventory().getArmorContents();
        ArmorDurabilitySnapshot[] snapshot = new ArmorDurabilitySnapshot[armor.length];
        for (int index = 0; index < armor.length; index++) {
            ItemStack item = armor[index];
            if (item == null || item.getType() == Material.AIR || !(item.getItemMeta() instanceof Damageable damageable)) {
                continue;
            }
            snapshot[index] = new ArmorDurabilitySnapshot(item.getType(), damageable.getDamage());
        }
        return snapshot;
    }

    /**
     * Skips players who went offline, because by the next-tick call their inventory may no longer
     * be live.
     */
    private void restoreArmorDurability(Player player, ArmorDurabilitySnapshot[] snapshot) {
        if (!player.isOnline()) {
            return;
        }

        ItemStack[] armor = player.getInventory().getArmorContents();
        for (int index = 0; index < armor.length && index < snapshot.length; index++) {
            ArmorDurabilitySnapshot old = snapshot[index];
            ItemStack item = armor[index];
            // A slot is restored only if the same material is still there, so armor swapped out in
            // the meantime is not given another piece's durability.
            if (old == null || item == null || item.getType() != old.type || !(item.getItemMeta() instanceof Damageable damageable)) {
                continue;
            }
            damageable.setDamage(old.damage);
            item.setItemMeta(damageable);
        }
        // The edited stacks are written back with setArmorContents so the changed meta reaches the
        // worn armor.
        player.getInventory().setArmorContents(armor);
    }

    /**
     * Walks the victim's slots in order, taking from each plain golden apple stack until amount is
     * reached. With stacks of 1 and 5 and amount 2, it takes 1 and then 1, so remaining is 0 and
     * stolen is 2.
     */
    private int stealGoldenApples(Player victim, Player attacker, int amount) {
        int remaining = amount;
        for (ItemStack item : victim.getInventory().getContents()) {
            if (remaining <= 0) {
                break;
            }
            if (item != null && item.getType() == Material.GOLDEN_APPLE) {
                int removed = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - removed);
                remaining -= removed;
            }
        }

        int stolen = amount - remaining;
        if (stolen > 0) {
            // The attacker gets a fresh stack of the stolen count. Whatever does not fit is
            // dropped at their feet.
            for (ItemStack leftover : attacker.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, stolen)).values()) {
                attacker.getWorld().dropItemNaturally(attacker.getLocation(), leftover);
            }
        }
        return stolen;
    }

    /**
     * All expiry checks use one now value, so every map agrees within a single tick.
     */
    private void tickActiveEffects() {
        long now = System.currentTimeMillis();

        // A frozen location is dropped once its matching frozenUntil entry is missing or expired.
        frozenLocations.entrySet().removeIf(entry -> frozenUntil.getOrDefault(entry.getKey(), 0L) <= now);
        frozenUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        lifeUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        strengthUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        enduranceUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        unquenchableFireUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        drowningUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        psychicDisabledItems.entrySet().removeIf(entry -> entry.getValue().untilMs <= now);

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            if (unquenchableFireUntil.getOrDefault(id, 0L) > now) {
                // Fire is topped up to at least 60 ticks on every tick while the timer runs, so
                // water or extinguishing only puts it out until the next tick.
                player.setFireTicks(Math.max(player.getFireTicks(), 60));
            }
            if (drowningUntil.getOrDefault(id, 0L) > now) {
                player.setRemainingAir(0);
                // Air is drained every tick, but bubbles appear only when the player's age in
                // ticks is a multiple of 10, which is twice a second.
                if (player.getTicksLived() % 10 == 0) {
                    player.getWorld().spawnParticle(
                        Particle.BUBBLE,
                        player.getLocation().add(0.0D, 1.0D, 0.0D),
                        10,
                        0.3D,
                        0.4D,
                        0.3D,
                        0.01D
                    );
                }
            }
        }

        // removeIf returns true only if some invisibility ended this tick. Only then is the
        // all-pairs refresh run, because it touches every pair of online players.
        boolean changed = trueInvisibleUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (changed) {
            refreshTrueInvisibility();
        }
    }

    /**
     * Visits every ordered pair of distinct online players, which is n×(n−1) checks. A player is
     * hidden from all others while their deadline is ahead and shown otherwise. Hiding is keyed by
     * this plugin, so showPlayer here only undoes this plugin's own hides.
     */
    private void refreshTrueInvisibility() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (viewer.equals(target)) {
                    continue;
                }
                if (trueInvisibleUntil.getOrDefault(target.getUniqueId(), 0L) > System.currentTimeMillis()) {
                    viewer.hidePlayer(this, target);
                } else {
                    viewer.showPlayer(this, target);
                }
            }
        }
    }

    /**
     * Resolves a direct player or the player who shot a projectile. Anything else returns null,
     * and callers then ignore the hit.
     */
    private Player attackingPlayer(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * A hit counts as shield-blocked only if the victim is blocking, holds a shield in either
     * hand, and the attack comes from the front half of where they look.
     */
    private boolean isShieldBlock(Player player, Entity directDamager, Player attacker) {
        if (!player.isBlocking()) {
            return false;
        }
        if (player.getInventory().getItemInMainHand().getType() != Material.SHIELD
            && player.getInventory().getItemInOffHand().getType() != Material.SHIELD) {
            return false;
        }

        Vector attackDirection;
        // A moving projectile's direction is the reverse of its velocity, which points back toward
        // where it came from. Still projectiles fall back to the shooter's position.
        if (directDamager instanceof Projectile projectile && projectile.getVelocity().lengthSquared() > 0.01D) {
            attackDirection = projectile.getVelocity().clone().multiply(-1.0D);
        } else {
            Entity source = directDamager instanceof Projectile ? attacker : directDamager;
            attackDirection = source.getLocation().toVector().subtract(player.getLocation().toVector());
        }
        // An attacker within about 0.1 blocks has no usable direction, and the hit is treated as
        // blocked.
        if (attackDirection.lengthSquared() <= 0.01D) {
            return true;
        }

        Vector look = player.getLocation().getDirection().normalize();
        // A positive dot product means the attack lies within 90 degrees of the look direction,
        // pitch included. Facing +X with the attacker at +X gives 1 (blocked), and with the
        // attacker behind gives −1 (not blocked).
        return look.dot(attackDirection.normalize()) > 0.0D;
    }

    private void applyMaceDamageCap(Player attacker, EntityDamageByEntityEvent event) {
        // Only the attacker's main hand is checked, at the moment the damage happens.
        if (attacker.getInventory().getItemInMainHand().getType() != Material.MACE) {
            return;
        }

        // The cap is in damage points (half-hearts). A value of 0 or less means off, and damage at
        // or below the cap is left unchanged.
        double cap = getConfig().getDouble("mace.max-damage", -1.0D);
        if (cap <= 0.0D || event.getDamage() <= cap) {
            return;
        }
        event.setDamage(cap);
    }

    private void sendMaceCap(CommandSender sender) {
        double cap = getConfig().getDouble("mace.max-damage", -1.0D);
        if (cap <= 0.0D) {
            sender.sendMessage(ChatColor.YELLOW + "Mace damage cap is currently off.");
        } else {
            // Converts the stored half-hearts back to hearts, so 20.0 is shown as 10.
            sender.sendMessage(ChatColor.YELLOW + "Mace damage cap is " + formatHearts(cap / 2.0D) + " hearts.");
        }
    }

    private String formatHearts(double hearts) {
        // Whole values print without decimals (10.0 prints as "10"). Others get one decimal with
        // the root locale, so 7.5 prints as "7.5" and never with a comma.
        if (hearts == Math.rint(hearts)) {
            return Integer.toString((int) hearts);
        }
        return String.format(Locale.ROOT, "%.1f", hearts);
    }

    private boolean createKit(Player player, String kitName) {
        // Refuses to overwrite an existing kit, and points the player to the edit command instead.
        if (kitExists(kitName)) {
            player.sendMessage(ChatColor.RED + "That kit already exists. Use /defects kit edit " + kitName + " to change it.");
            return true;
        }

        // The owner fields are set before saveKitItems, whose saveConfig writes them to disk along
        // with the items.
        getConfig().set(kitPath(kitName) + ".owner", player.getUniqueId().toString());
        getConfig().set(kitPath(kitName) + ".owner-name", player.getName());
        // getStorageContents is the main inventory and hotbar without armor or offhand. Those
        // stacks are copied, and the player keeps their items.
        SaveKitResult result = saveKitItems(kitName, player.getInventory().getStorageContents());
        player.sendMessage(ChatColor.GREEN + "Created kit " + kitName + " from your inventory. Use /defect kit edit " + kitName + " to open the item area.");
        if (result.skipped > 0) {
            player.sendMessage(ChatColor.YELLOW + "Skipped " + result.skipped + " disallowed item stacks.");
        }
        return true;
    }

    private boolean openKitEditor(Player player, String kitName) {
        if (!kitExists(kitName)) {
            player.sendMessage(ChatColor.RED + "That kit does not exist. Use /defects kit create " + kitName + " first.");
            return true;
        }
        if (!canModifyKit(player, kitName)) {
            player.sendMessage(ChatColor.RED + "Only the kit owner or an admin can edit that kit.");
            return true;
        }

        // The 54-slot chest is filled by slot index, so items reappear where they were saved.
        // editingKits is set so onKitEditorClose saves this kit when the chest closes.
        Inventory editor = Bukkit.createInventory(null, 54, ChatColor.DARK_GREEN + "Kit Area: " + kitName);
        ItemStack[] items = loadKitItems(kitName);
        for (int index = 0; index < Math.min(editor.getSize(), items.length); index++) {
            editor.setItem(index, items[index]);
        }
        editingKits.put(player.getUniqueId(), kitName);
        player.openInventory(editor);
        return true;
    }

    private boolean openAllowedKitItemsEditor(Player player) {
        if (!isKitAdmin(player)) {
            player.sendMessage(ChatColor.RED + "You do not have permission to edit allowed kit items.");
            return true;
        }

        // Uses the same layout as the kit editor. editingAllowedKitItems makes the close handler
        // store the contents as the allowed list.
        Inventory editor = Bukkit.createInventory(null, 54, ChatColor.DARK_GREEN + "Allowed Kit Items");
        ItemStack[] items = loadAllowedKitItems();
        for (int index = 0; index < Math.min(editor.getSize(), items.length); index++) {
            editor.setItem(index, items[index]);
        }
        editingAllowedKitItems.add(player.getUniqueId());
        player.openInventory(editor);
        return true;
    }

    private boolean openAllowedKitItemsViewer(Player player) {
        List<ItemStack> items = compactAllowedKitItems();
        if (items.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "No kit list items have been added yet.");
            return true;
        }

        // Up to four rows of seven items, centered inside a one-slot border.
        int rows = Math.min(4, Math.max(1, (int) Math.ceil(items.size() / 7.0D)));
        Inventory viewer = Bukkit.createInventory(null, (rows + 2) * 9, ChatColor.DARK_GREEN + "Kit Items");
        fillKitListBorder(viewer);

        int itemIndex = 0;
        for (int row = 0; row < rows && itemIndex < items.size(); row++) {
            // Each row takes up to 7 items, and the last row takes the remainder.
            int rowItems = Math.min(7, items.size() - itemIndex);
            // Centers a short row between the border columns. With 3 items the offset is (7−3)/2 =
            // 2, so they go in columns 3–5, and in the first item row that is slots 12–14.
            int rowStart = 1 + Math.max(0, (7 - rowItems) / 2);
            for (int column = 0; column < rowItems; column++) {
                viewer.setItem((row + 1) * 9 + rowStart + column, items.get(itemIndex));
                itemIndex++;
            }
        }
        // The flag is set before opening so onKitListClick already handles the first click.
        viewingAllowedKitItems.add(player.getUniqueId());
        player.openInventory(viewer);
        return true;
    }

    private boolean clearAllowedKitItems(Player player) {
        if (!isKitAdmin(player)) {
            player.sendMessage(ChatColor.RED + "You do not have permission to edit allowed kit items.");
            return true;
        }

        // An empty list disables filtering entirely, because isAllowedKitItem allows everything
        // when no entry is present.
        getConfig().set("kit-settings.allowed-items", List.of());
        saveConfig();
        player.sendMessage(ChatColor.GREEN + "Cleared allowed kit items. Kits can now save any item.");
        return true;
    }

    private boolean removeAllowedKitItem(Player player, String materialName) {
        if (!isKitAdmin(player)) {
            player.sendMessage(ChatColor.RED + "You do not have permission to edit allowed kit items.");
            return true;
        }

        // matchMaterial accepts forms such as diamond_sword or DIAMOND_SWORD, and returns null for
        // unknown names.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            player.sendMessage(ChatColor.RED + "Unknown item type: " + materialName);
            return true;
        }

        ItemStack[] saved = loadAllowedKitItems();
        List<ItemStack> updated = new ArrayList<>();
        int removed = 0;
        // Matching stacks become null rather than being removed, so the remaining entries keep
        // their slot positions in the editor.
        for (ItemStack item : saved) {
            if (item == null || item.getType() == Material.AIR) {
                updated.add(null);
                continue;
            }
            if (item.getType() == material) {
                removed++;
                updated.add(null);
            } else {
                updated.add(item.clone());
            }
        }

        getConfig().set("kit-settings.allowed-items", updated);
        saveConfig();
        player.sendMessage(ChatColor.GREEN + "Removed " + removed + " " + material.name().toLowerCase(Locale.ROOT) + " entries from allowed kit items.");
        return true;
    }

    /**
     * Claiming has no owner check. Each non-empty stored stack is copied to the player, and the
     * count reported is stacks, not items.
     */
    private boolean claimKit(Player player, String kitName) {
        if (!kitExists(kitName)) {
            player.sendMessage(ChatColor.RED + "That kit does not exist.");
            return true;
        }

        int given = 0;
        for (ItemStack item : loadKitItems(kitName)) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            given++;
            for (ItemStack leftover : player.getInventory().addItem(item.clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        player.sendMessage(ChatColor.GREEN + "Claimed kit " + kitName + " with " + given + " item stacks.");
        return true;
    }

    private boolean deleteKit(Player player, String kitName) {
        if (!kitExists(kitName)) {
            player.sendMessage(ChatColor.RED + "That kit does not exist.");
            return true;
        }
        if (!canModifyKit(player, kitName)) {
            player.sendMessage(ChatColor.RED + "Only the kit owner or an admin can delete that kit.");
            return true;
        }
        // Setting the section to null removes the items and both owner fields together.
        getConfig().set(kitPath(kitName), null);
        saveConfig();
        player.sendMessage(ChatColor.GREEN + "Deleted kit " + kitName + ".");
        return true;
    }

    private boolean kitExists(String kitName) {
        // A kit exists only while its config section does. The name is assumed to be already
        // normalized.
        return getConfig().isConfigurationSection(kitPath(kitName));
    }

    private boolean canModifyKit(Player player, String kitName) {
        // Admins can modify any kit. Otherwise the stored owner UUID must match, and a missing
        // owner reads as an empty string that never matches.
        return isKitAdmin(player) || player.getUniqueId().toString().equals(getConfig().getString(kitPath(kitName) + ".owner", ""));
    }

    private String kitPath(String kitName) {
        return "kits." + kitName;
    }

    private String normalizeKitName(String input) {
        String name = input.toLowerCase(Locale.ROOT);
        // Allows 1–24 lowercase letters, digits, _ or -. Because dots are excluded, a name can
        // never create a nested config path under kits.
        if (!name.matches("[a-z0-9_-]{1,24}")) {
            return null;
        }
        return name;
    }

    private List<String> kitNames() {
        if (!getConfig().isConfigurationSection("kits")) {
            return List.of();
        }
        // Only top-level keys are read, one per kit.
        return new ArrayList<>(getConfig().getConfigurationSection("kits").getKeys(false));
    }

    private ItemStack[] loadKitItems(String kitName) {
        List<?> raw = getConfig().getList(kitPath(kitName) + ".items", List.of());
        // Always at least 54 long so the editor loop can fill all slots. Entries that are not
        // ItemStacks, including stored nulls, stay null.
        ItemStack[] items = new ItemStack[Math.max(54, raw.size())];
        for (int index = 0; index < raw.size(); index++) {
            if (raw.get(index) instanceof ItemStack item) {
                items[index] = item;
            }
        }
        return items;
    }

    /**
     * Writes one entry per input slot, with null for empty or disallowed slots, so positions
     * survive a reload. Cloning keeps later changes to the live stacks out of the saved kit.
     */
    private SaveKitResult saveKitItems(String kitName, ItemStack[] contents) {
        List<ItemStack> saved = new ArrayList<>();
        int skipped = 0;
        for (ItemStack item : contents) {
            if (item == null || item.getType() == Material.AIR) {
                saved.add(null);
                continue;
            }
            if (!isAllowedKitItem(item)) {
                saved.add(null);
                skipped++;
                continue;
            }
            saved.add(item.clone());
        }
        getConfig().set(kitPath(kitName) + ".items", saved);
        saveConfig();
        return new SaveKitResult(skipped);
    }

    /**
     * Reads the allowed list the same way loadKitItems reads a kit, padded to at least 54 slots
     * with positions kept.
     */
    private ItemStack[] loadAllowedKitItems() {
        List<?> raw = getConfig().getList("kit-settings.allowed-items", List.of());
        ItemStack[] items = new ItemStack[Math.max(54, raw.size())];
        for (int index = 0; index < raw.size(); index++) {
            if (raw.get(index) instanceof ItemStack item) {
                items[index] = item;
            }
        }
        return items;
    }

    /**
     * Empty slots are dropped and copies are sorted by category and then by material name, so the
     * viewer order does not depend on editor slot positions. Duplicate materials are kept.
     */
    private List<ItemStack> compactAllowedKitItems() {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : loadAllowedKitItems()) {
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }
        items.sort((left, right) -> {
            int category = Integer.compare(kitListCategory(left.getType()), kitListCategory(right.getType()));
            if (category != 0) {
                return category;
            }
            return left.getType().name().compareTo(right.getType().name());
        });
        return items;
    }

    /**
     * The first matching test wins. Matching uses suffixes and substrings of the material name, so
     * any name containing CHICKEN, for example, lands in bucket 4. Blocks not caught earlier are
     * bucket 5, and everything else is 6.
     */
    private int kitListCategory(Material material) {
        String name = material.name();
        if (name.endsWith("_SWORD") || name.equals("MACE") || name.equals("BOW") || name.equals("CROSSBOW") || name.equals("TRIDENT")) {
            return 0;
        }
        if (name.endsWith("_AXE") || name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")) {
            return 1;
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") || name.equals("SHIELD")) {
            return 2;
        }
        if (name.contains("POTION") || name.equals("WIND_CHARGE") || name.equals("ENDER_PEARL") || name.equals("FIREWORK_ROCKET") || name.equals("TOTEM_OF_UNDYING")) {
            return 3;
        }
        if (name.contains("APPLE") || name.contains("CARROT") || name.contains("BREAD") || name.contains("BEEF") || name.contains("PORKCHOP") || name.contains("CHICKEN") || name.contains("MUTTON") || name.contains("COD") || name.contains("SALMON")) {
            return 4;
        }
        if (material.isBlock()) {
            return 5;
        }
        return 6;
    }

    /**
     * Stores every slot of the closed editor with null placeholders, so the next edit shows items
     * where they were left.
     */
    private void saveAllowedKitItems(ItemStack[] contents) {
        List<ItemStack> saved = new ArrayList<>();
        for (ItemStack item : contents) {
            saved.add(item == null || item.getType() == Material.AIR ? null : item.clone());
        }
        getConfig().set("kit-settings.allowed-items", saved);
        saveConfig();
    }

    // An empty allowed list permits every item.
    private boolean isAllowedKitItem(ItemStack item) {
        boolean hasWhitelist = false;
        for (ItemStack allowed : loadAllowedKitItems()) {
            if (allowed == null || allowed.getType() == Material.AIR) {
                continue;
            }
            hasWhitelist = true;
            if (allowed.getType() == item.getType()) {
                return true;
            }
        }
        return !hasWhitelist;
    }

    private List<String> completeKitCommand(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("create", "edit", "claim", "list", "kits", "delete"));
            // The items option is suggested only to kit admins, because only they can change the
            // allowed list.
            if (isKitAdmin(sender)) {
                options.add("items");
            }
            return matching(args[0], options);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("items") || args[0].equalsIgnoreCase("list")) && isKitAdmin(sender)) {
            return matching(args[1], List.of("add", "clear", "remove"));
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("items") || args[0].equalsIgnoreCase("list")) && args[1].equalsIgnoreCase("remove") && isKitAdmin(sender)) {
            return matching(args[2], allowedKitMaterialNames());
        }
        // Actions that take an existing kit name (edit, claim, delete and their aliases) get
        // kit-name suggestions. create is excluded because it needs a new name.
        if (args.length == 2 && !args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("items") && !args[0].equalsIgnoreCase("list") && !args[0].equalsIgnoreCase("kits")) {
            return matching(args[1], kitNames());
        }
        return List.of();
    }

    private List<String> allowedKitMaterialNames() {
        List<String> names = new ArrayList<>();
        for (ItemStack item : loadAllowedKitItems()) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Names are lowercased to match how removeAllowedKitItem's argument is typed. A
            // material listed twice appears twice.
            names.add(item.getType().name().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    private ItemStack createKitListBorderItem() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The single-space name hides the pane's label, and it is also the mark
            // isKitListBorder checks for.
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    private void fillKitListBorder(Inventory viewer) {
        for (int slot = 0; slot < viewer.getSize(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            // Fills the top and bottom rows and the first and last columns. For a 36-slot chest
            // that is rows 0 and 3 plus columns 0 and 8 of rows 1 and 2.
            if (row == 0 || row == viewer.getSize() / 9 - 1 || column == 0 || column == 8) {
                viewer.setItem(slot, kitListBorderItem.clone());
            }
        }
    }

    private boolean isKitListBorder(ItemStack item) {
        // A gray pane counts as border only if it carries that exact one-space name. A plain gray
        // pane from the allowed list is still handed out.
        return item.getType() == Material.GRAY_STAINED_GLASS_PANE
            && item.hasItemMeta()
            && " ".equals(item.getItemMeta().getDisplayName());
    }

    private boolean isKitAdmin(CommandSender sender) {
        // Any of op, defects.kit.admin or defects.admin grants kit administration.
        return sender.isOp() || sender.hasPermission("defects.kit.admin") || sender.hasPermission("defects.admin");
    }

    private String[] slice(String[] args, int start) {
        // A start at or past the end gives an empty array. For example, slice of {ability, set}
        // from index 2 is {}.
        String[] sliced = new String[Math.max(0, args.length - start)];
        if (sliced.length > 0) {
            System.arraycopy(args, start, sliced, 0, sliced.length);
        }
        return sliced;
    }

    private Defect getDefect(Player player) {
        // A player with no stored defect gets a random one in memory only. Its hit counter is not
        // reset, and config is not written until saveDefects runs on disable.
        return playerDefects.computeIfAbsent(player.getUniqueId(), ignored -> randomDefectExcept(null));
    }

    private void setDefect(Player player, Defect defect) {
        UUID id = player.getUniqueId();
        playerDefects.put(id, defect);
        hitCounters.put(id, 0);
        // Saves the file on every change, so a crash does not lose a reroll or a set.
        getConfig().set("players." + id, defect.id);
        saveConfig();
    }

    private void loadDefects() {
        if (!getConfig().isConfigurationSection("players")) {
            return;
        }
        for (String key : getConfig().getConfigurationSection("players").getKeys(false)) {
            // Entries whose stored id no longer names a defect are skipped.
            Defect defect = Defect.fromInput(getConfig().getString("players." + key, ""));
            if (defect == null) {
                continue;
            }
            try {
                // Keys that are not valid UUID strings throw IllegalArgumentException and are
                // skipped as well.
                playerDefects.put(UUID.fromString(key), defect);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void saveDefects() {
        for (Map.Entry<UUID, Defect> entry : playerDefects.entrySet()) {
            getConfig().set("players." + entry.getKey(), entry.getValue().id);
        }
        saveConfig();
    }

    /**
     * Draws until the result differs from excluded. With 12 defects each draw succeeds with
     * probability 11/12, so this takes about 1.09 draws on average. null means no exclusion.
     */
    private Defect randomDefectExcept(Defect excluded) {
        Defect[] defects = Defect.values();
        if (excluded == null || defects.length <= 1) {
            return defects[ThreadLocalRandom.current().nextInt(defects.length)];
        }
        Defect next;
        do {
            next = defects[ThreadLocalRandom.current().nextInt(defects.length)];
        } while (next == excluded);
        return next;
    }

    private void announce(Player player, Defect defect, String action) {
        player.sendMessage(defect.coloredName() + ChatColor.GRAY + " defect " + action + ".");
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8F, 1.3F);
    }

    private void sendDefectAbility(CommandSender sender, Player target) {
        Defect defect = getDefect(target);
        sender.sendMessage(ChatColor.LIGHT_PURPLE + target.getName() + "'s ability: " + defect.coloredName());
    }

    /**
     * Case-insensitive prefix match that keeps each option's original casing. An empty token
     * matches every option.
     */
    private List<String> matching(String token, List<String> options) {
        String lower = token.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    private List<String> defectNames() {
        List<String> names = new ArrayList<>();
        for (Defect defect : Defect.values()) {
            names.add(defect.id);
        }
        return names;
    }

    /**
     * Each constant holds the id used in config and commands, the chat color for its name, and the
     * hits needed before it fires.
     */
    private enum Defect {
        FIRE("fire", ChatColor.RED, 15),
        LIGHTNING("lightning", ChatColor.YELLOW, 10),
        LIFE("life", ChatColor.GREEN, 20),
        ICE("ice", ChatColor.AQUA, 20),
        SPEED("speed", ChatColor.WHITE, 15),
        INVISIBILITY("invisibility", ChatColor.DARK_GRAY, 18),
        PSYCHIC("psychic", ChatColor.LIGHT_PURPLE, 15),
        WATER("water", ChatColor.BLUE, 15),
        STRENGTH("strength", ChatColor.DARK_RED, 15),
        ENDURANCE("endurance", ChatColor.GOLD, 15),
        WEALTH("wealth", ChatColor.GREEN, 15),
        WIND("wind", ChatColor.WHITE, 10);

        private final String id;
        private final ChatColor color;
        private final int requiredHits;

        Defect(String id, ChatColor color, int requiredHits) {
            this.id = id;
            this.color = color;
            this.requiredHits = requiredHits;
        }

        private String coloredName() {
            // Capitalizes the first letter after the color code, so invisibility is shown as
            // Invisibility.
            return color + id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
        }

        private static Defect fromInput(String input) {
            // The input is lowercased and stripped of underscores and hyphens, then compared with
            // both the id and the constant name treated the same way. Returns null when nothing
            // matches.
            String normalized = input.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
            for (Defect defect : values()) {
                if (defect.id.replace("_", "").equals(normalized) || defect.name().toLowerCase(Locale.ROOT).replace("_", "").equals(normalized)) {
                    return defect;
                }
            }
            return null;
        }
    }

    /**
     * Reports how many stacks saveKitItems left out for not being on the allowed list.
     */
    private static final class SaveKitResult {
        private final int skipped;

        private SaveKitResult(int skipped) {
            this.skipped = skipped;
        }
    }

    /**
     * Pairs a disabled material with the epoch-millisecond time at which it becomes usable again.
     */
    private static final class DisabledItem {
        private final Material material;
        private final long untilMs;

        private DisabledItem(Material material, long untilMs) {
            this.material = material;
            this.untilMs = untilMs;
        }
    }

    /**
     * The material is stored alongside the durability so restoreArmorDurability can tell whether
     * the same kind of armor is still in the slot.
     */
    private static final class ArmorDurabilitySnapshot {
        private final Material type;
        private final int damage;

        private ArmorDurabilitySnapshot(Material type, int damage) {
            this.type = type;
            this.damage = damage;
        }
    }
}
